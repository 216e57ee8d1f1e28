/*
 * Hashes failures, lastSuccessAt and issue into one int, multiplying by 31 between fields; a null
 * issue adds zero.
 */
package com.syrotor.partner;

import java.util.Objects;

public final class LoggerTelemetry$UploadHealth$$ExternalSyntheticRecord0 {
    public static int m(int failures, long lastSuccessAt, Object issue) {
        int result = failures;
        result = 31 * result + Long.hashCode(lastSuccessAt);
        return 31 * result + Objects.hashCode(issue);
    }
}
