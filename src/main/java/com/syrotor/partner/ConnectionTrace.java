/*
 * Keeps the 50 most recent connection events, each passed through LoggerTelemetry.safe, until
 * finish takes a snapshot and clears them. After finish, record ignores new events.
 */
package com.syrotor.partner;

import java.util.ArrayDeque;
import java.util.List;

final class ConnectionTrace {
  private final ArrayDeque<String> events = new ArrayDeque<>();
  private boolean active = true;

  synchronized void record(String event) {
    if (!active) return;
    // When the buffer is full the oldest entry is dropped, so the 51st event evicts the first.
    if (events.size() == 50) events.removeFirst();
    events.addLast(LoggerTelemetry.safe(event));
  }

  synchronized List<String> finish() {
    active = false;
    List<String> copy = List.copyOf(events);
    events.clear();
    return copy;
  }
}
