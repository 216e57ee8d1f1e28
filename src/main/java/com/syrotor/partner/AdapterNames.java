package com.syrotor.partner;

import android.bluetooth.BluetoothClass;

import java.util.Locale;

/** Name and address rules for Bluetooth devices shown in the adapter search. */
final class AdapterNames {
    // Name fragments of common ELM327-type adapters, compared in upper case.
    private static final String[] LIKELY = {
            "ELM327", "ELM 327", "OBD", "V-LINK", "VLINK", "VGATE", "ICAR", "KONNWEI", "VEEPEAK"
    };

    private AdapterNames() {
    }

    static boolean likely(String name) {
        if (name == null) return false;
        String upper = name.toUpperCase(Locale.ROOT);
        for (String fragment : LIKELY) {
            if (upper.contains(fragment)) return true;
        }
        return false;
    }

    /**
     * The remembered adapter and likely names are always listed. Other devices are listed unless
     * their class marks them as audio, phone or computer; class 0 means unknown and is listed.
     */
    static boolean visibleCandidate(String name, int majorDeviceClass, String address, String rememberedAddress) {
        if (address != null && !address.isEmpty() && address.equals(rememberedAddress)) return true;
        if (likely(name)) return true;
        return majorDeviceClass != BluetoothClass.Device.Major.AUDIO_VIDEO
                && majorDeviceClass != BluetoothClass.Device.Major.PHONE
                && majorDeviceClass != BluetoothClass.Device.Major.COMPUTER;
    }

    static String compact(String name) {
        String value = name == null ? "" : name.trim().replaceAll("\\s+", " ");
        return value.isEmpty() ? "Unbenanntes Gerät" : value;
    }

    /** The last two bytes of the MAC address, e.g. "AA:BB", to tell adapters of equal name apart. */
    static String suffix(String address) {
        return address.length() > 5 ? address.substring(address.length() - 5) : address;
    }
}
