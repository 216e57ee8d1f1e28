/*
 * Combines the five Result fields with the usual multiply-by-31 scheme; tier and message may be
 * null, hashing to zero.
 */
package com.syrotor.partner;

import java.util.Objects;

public final class ResultHash {
  public static int hash(boolean definitive, boolean administrator, boolean developmentCapture, Object tier, Object message) {
    int result = Boolean.hashCode(definitive);
    result = 31 * result + Boolean.hashCode(administrator);
    result = 31 * result + Boolean.hashCode(developmentCapture);
    result = 31 * result + Objects.hashCode(tier);
    return 31 * result + Objects.hashCode(message);
  }
}
