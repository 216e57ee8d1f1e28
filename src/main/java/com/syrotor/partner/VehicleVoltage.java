/*
 * Caches the latest vehicle supply voltage and limits how often it is re-read. A caller gets a
 * token from beginRead, obtains a value through read or parseAdapter, and returns it through
 * accept with that token. reset raises the generation so results from reads begun earlier are
 * dropped. All instance state is guarded by the object's monitor.
 */
package com.syrotor.partner;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VehicleVoltage {

    static final int PID = 0x42;

    static final long REFRESH_MS = 5_000;

    static final long STALE_MS = 15_000;

    private static final Pattern ADAPTER_REPLY = Pattern.compile(
        "(?i)^\\s*(?:ATRV\\s*)?([0-9]{1,2}(?:\\.[0-9]{1,3})?)\\s*V\\s*>?\\s*$"
    );

    private long generation;

    private boolean attempted;

    private long lastAttemptAt;

    private Double voltage;

    private long sampledAt;

    synchronized void reset() {

        // attempted and voltage are cleared, so the next beginRead proceeds at once.
        generation += 1;
        attempted = false;
        voltage = null;
    }

    /**
     * Returns -1 if an attempt or a stored sample is under 5000 ms old. For example, after an
     * attempt at 10000, a call at 14000 gets -1 and a call at 15000 gets the generation.
     */
    synchronized long beginRead(long now) {

        if (
            (attempted && now - lastAttemptAt < REFRESH_MS) ||
            (voltage != null && now - sampledAt < REFRESH_MS)
        ) return -1;

        attempted = true;
        lastAttemptAt = now;
        return generation;
    }

    synchronized void accept(long readGeneration, double value, long now) {

        // Drops results from a read begun before the last reset, and values outside 7–32 V.
        if (readGeneration != generation || !valid(value)) {
            return;
        }

        voltage = value;
        sampledAt = now;
    }

    synchronized void observe(double value, long now) {

        accept(generation, value, now);
    }

    synchronized String display(long now) {

        // A sampledAt later than now hides the value; the German locale shows 12.34 as "12,3 V".
        return voltage != null &&
            now >= sampledAt &&
            now - sampledAt <= STALE_MS
            ? String.format(Locale.GERMAN, "%.1f V", voltage)
            : "— V";
    }

    static double read(ElmLive.Session session) throws Exception {

        if (!session.advertisedPids().contains(PID)) {
            throw new IOException(
                "Fahrzeugspannung vom Steuergerät nicht verfügbar"
            );
        }

        SuiteMeasurements.Value definition = java
            .util.Arrays
            .stream(SuiteMeasurements.VALUES)
            .filter(candidate -> candidate.pid() == PID)
            .findFirst()
            .get();

        // A batch result is preferred; a direct ElmLive read happens only when none is given.
        Double fromBatch = session.batchReader() != null
            ? session.batchReader().auxiliary(definition)
            : null;

        double value = fromBatch != null
            ? fromBatch
            : ElmLive.read(session.commands(), definition);

        if (!valid(value)) throw new IOException("Ungültige Fahrzeugspannung");
        return value;
    }

    static double parseAdapter(String text) throws IOException {

        // Matches for example "ATRV 12.6V>" or "12.6 v"; null becomes empty and fails.
        Matcher matcher = ADAPTER_REPLY.matcher(text == null ? "" : text);

        if (!matcher.matches()) throw new IOException("Keine gültige Adapterspannung");

        double value = Double.parseDouble(matcher.group(1));
        if (!valid(value)) throw new IOException("Ungültige Adapterspannung");

        return value;
    }

    private static boolean valid(double value) {

        return Double.isFinite(value) && value >= 7 && value <= 32;
    }
}
