package com.syrotor.partner;

import java.net.URI;

final class PortalLinkPolicy {
    private PortalLinkPolicy() {}

    /** Whether the candidate is exactly the portal's logger-connect link. */
    static boolean loggerLink(String origin, String candidate) {
        // This is an exact string match, so a trailing slash, a query or a case difference does
        // not match, and null gives false.
        return (origin + "/mobile-app/logger/connect").equals(candidate);
    }

    /** Whether the candidate is exactly the native gauge configuration link. */
    static boolean nativeGaugeConfigurationLink(String candidate) {
        return "syrotor://logger/configure".equals(candidate);
    }

    /**
     * The new-vehicle page on the same origin, prefilled with the VIN.
     * Null for anything but a plausible seventeen-character VIN.
     */
    static String ownVehicleSuggestion(String origin, String vin) {
        // The pattern takes uppercase letters only and excludes I, O and Q.
        return vin != null && vin.matches("[A-HJ-NPR-Z0-9]{17}")
                ? origin + "/customer-app/vehicles/new?mobile_app=1&vin=" + vin
                : null;
    }

    /** The native logger-connect route; no query, fragment, user info or port allowed. */
    static boolean nativeLoggerLink(String candidate) {
        try {
            URI uri = new URI(candidate);
            // A port of -1 means the link names no port.
            return "syrotor".equals(uri.getScheme()) && "logger".equals(uri.getHost())
                    && "/connect".equals(uri.getPath()) && uri.getQuery() == null
                    && uri.getFragment() == null && uri.getUserInfo() == null
                    && uri.getPort() == -1;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Without a link, launches open the mobile app page tagged with the version code. */
    static String launchDestination(String origin, String candidate, int versionCode) {
        return candidate == null
                ? origin + "/mobile-app?android_version=" + versionCode
                : destination(origin, candidate);
    }

    /** Return only from the exact Customer App diagnostics endpoint. */
    static String diagnosticsReturn(String origin, String candidate) {
        // destination returns the fallback or an ASCII-encoded form, so anything it changed is
        // rejected here.
        String allowed = destination(origin, candidate);
        if (!allowed.equals(candidate)) return null;
        try {
            java.net.URI uri = new java.net.URI(allowed);
            if (uri.getQuery() != null || uri.getFragment() != null) return null;
            // Example: ".../customer-app/<uuid>/diagnostics/connect" returns origin +
            // "/customer-app/<uuid>/diagnostics". The result is built on origin, not on the
            // candidate's host.
            return uri.getPath().matches("/customer-app/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-"
                    + "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}/diagnostics/connect")
                    ? origin + uri.getPath().replaceFirst("/connect$", "") : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * This never returns null. Any parse failure, a non-https scheme, another host, user info or a
     * port other than 443 gives origin + "/mobile-app". Hosts are compared ignoring case.
     */
    static String destination(String origin, String candidate) {
        String fallback = origin + "/mobile-app";
        if (candidate == null) return fallback;
        try {
            URI expected = new URI(origin);
            URI actual = new URI(candidate);
            if (!"https".equalsIgnoreCase(actual.getScheme())
                    || actual.getHost() == null
                    || !expected.getHost().equalsIgnoreCase(actual.getHost())
                    || actual.getUserInfo() != null
                    || !(actual.getPort() == -1 || actual.getPort() == 443)) {
                return fallback;
            }
            return actual.toASCIIString();
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
