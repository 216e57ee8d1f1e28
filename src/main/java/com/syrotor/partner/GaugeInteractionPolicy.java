/*
 * Gauges are editable only in configuration mode, when verified, and with the exact entitlement
 * "pro".
 */
package com.syrotor.partner;

final class GaugeInteractionPolicy {
    static boolean canEdit(boolean configuration, boolean verified, String entitlement) {
        return configuration && verified && "pro".equals(entitlement);
    }
}
