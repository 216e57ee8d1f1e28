package com.syrotor.partner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Preference key that marks the first connection of one adapter with one vehicle. */
final class FirstVehicleProfile {
    private FirstVehicleProfile() {}

    /**
     * The vehicle part is a SHA-256 digest, so no VIN can be read from the key. The prefix keeps
     * the key out of GaugeProfile.includes(), so dashboard profiles neither copy nor delete it.
     */
    static String key(String adapterAddress, String vinOrAccessId) {
        if (adapterAddress == null || adapterAddress.isBlank()
                || vinOrAccessId == null || vinOrAccessId.isBlank()) return null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(vinOrAccessId.trim().getBytes(StandardCharsets.UTF_8));
            StringBuilder vehicle = new StringBuilder();
            for (int i = 0; i < 12; i++) vehicle.append(String.format(Locale.ROOT, "%02x", digest[i]));
            return "first_vehicle_profile_" + adapterAddress.trim().toUpperCase(Locale.ROOT) + "_" + vehicle;
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
