/*
 * Reads a fixed set of extended OBD mode 01 PIDs and turns each reply into one text row. Only PIDs
 * the vehicle lists as supported are queried. describe decodes the secondary O₂ trim PIDs and the
 * intake air temperature PID and shows every other reply as raw hex only.
 */
package com.syrotor.partner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ExtendedObdMeasurements {
    private static final Map<Integer, String> NAMES = Map.of(
            0x55, "Kurzzeitkorrektur Sekundär-O₂ Bank 1/3",
            0x56, "Langzeitkorrektur Sekundär-O₂ Bank 1/3",
            0x57, "Kurzzeitkorrektur Sekundär-O₂ Bank 2/4",
            0x58, "Langzeitkorrektur Sekundär-O₂ Bank 2/4",
            0x68, "Ansauglufttemperatur-Sensoren",
            0x6D, "Kraftstoffdruckregelung",
            0x70, "Ladedruckregelung",
            0x87, "Saugrohr-Absolutdruck-Sensoren");
    /**
     * Key set of the name table; minimumBytes accepts only these PIDs and always asks for at least
     * one data byte.
     */
    static final Set<Integer> PIDS = NAMES.keySet();

    static int minimumBytes(int pid) {
        if (!PIDS.contains(pid)) throw new IllegalArgumentException("PID nicht freigegeben");
        return 1;
    }

    static List<String> read(ElmProtocol.Commands io, Set<Integer> advertised) {
        List<String> rows = new ArrayList<>();
        // Explicit list fixes the row order, since Map.of iteration order is unspecified.
        for (int pid : List.of(0x55, 0x56, 0x57, 0x58, 0x68, 0x6D, 0x70, 0x87)) {
            if (!advertised.contains(pid)) continue;
            String label = String.format(Locale.ROOT, "PID %02X · %s", pid, NAMES.get(pid));
            try {
                byte[] data = ElmLive.payloadAll(io.command(String.format(Locale.ROOT, "01%02X", pid)), pid);
                rows.add(label + "\n" + describe(pid, data));
            } catch (Exception ignored) {
                rows.add(label + "\nAntwort nicht verfügbar");
            }
        }
        return rows;
    }

    static String describe(int pid, byte[] data) throws IOException {
        // Replies must have 1 to 64 data bytes; anything else is rejected before decoding.
        if (data.length == 0 || data.length > 64) throw new IOException("Ungültige Antwortlänge");
        String raw = hex(data);
        // Each byte is a trim: raw * 100 / 128 - 100, so 0x80 gives 0,00 % and 0x00 gives -100,00
        // %. 0xFF means not available. Locale.GERMAN prints a decimal comma.
        if (pid >= 0x55 && pid <= 0x58 && (data.length == 1 || data.length == 2)) {
            // 0x55/0x56 cover banks 1 and 3, 0x57/0x58 banks 2 and 4; bank = i * 2 + first.
            int first = pid <= 0x56 ? 1 : 2;
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                if (i > 0) result.append(" · ");
                int value = data[i] & 0xFF;
                result.append("Bank ").append(i * 2 + first).append(": ")
                        .append(value == 0xFF ? "nicht verfügbar"
                                : String.format(Locale.GERMAN, "%.2f %%", value * 100D / 128D - 100D));
            }
            return result + " · Rohdaten " + raw;
        }
        // Byte 0 is a bitmask of present sensors (bit i for sensors[i]); byte i + 1 holds that
        // sensor's temperature with a 40 offset, e.g. 0x5A gives 50 °C.
        if (pid == 0x68 && data.length == 7) {
            String[] sensors = {"B1S1", "B1S2", "B1S3", "B2S1", "B2S2", "B2S3"};
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < sensors.length; i++)
                if ((data[0] & 0xFF & (1 << i)) != 0) {
                    if (result.length() > 0) result.append(" · ");
                    result.append(sensors[i]).append(' ').append((data[i + 1] & 0xFF) - 40).append(" °C");
                }
            return (result.length() == 0 ? "Keine Temperaturkanäle gemeldet" : result.toString())
                    + " · Rohdaten " + raw;
        }
        return "Nicht dekodiert (" + data.length + " Datenbytes) · Rohdaten " + raw;
    }

    private static String hex(byte[] data) {
        StringBuilder value = new StringBuilder();
        for (byte item : data) {
            if (value.length() > 0) value.append(' ');
            value.append(String.format(Locale.ROOT, "%02X", item & 0xFF));
        }
        return value.toString();
    }
}
