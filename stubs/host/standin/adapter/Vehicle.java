/*
 * Stand-in for the car behind the OBD adapter: its engine control unit answers OBD-II requests
 * from a small data file (a properties file, see vehicle.properties beside this one):
 *   vin=WF0XXXGCDX8J12345    17 characters, read with 09 02
 *   protocol=6               ELM protocol number the car speaks: 1..5 J1850/K-line, 6..9 CAN
 *   engineRunning=false      false: RPM (0C) and speed (0D) read 0 whatever the file gives
 *   pid.0C=0B B8             a supported mode 01 PID with its raw data bytes; the support
 *                            bitmaps 00, 20, ... and the MIL byte of 01 are computed
 *   stored=P0133 P0420       confirmed codes (03); pending=... (07); permanent=... (0A)
 *   pcm=P1450                optional: codes of a Ford PCM (UDS 19 02); without it 19 is refused
 *   partNumber=8V21-12A650   optional: engine part number (UDS 22 F187); without it 22 is refused
 *   battery=12.6             optional: voltage at the OBD socket (ATRV); else PID 42, else 12.4
 * 04 really empties the stored, pending and PCM codes; nothing else is refused for a running
 * engine or a moving car.
 */
package standin.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class Vehicle {
    final String vin;
    final int protocol;
    private final boolean engineRunning;
    private final Map<Integer, byte[]> pids = new TreeMap<>();
    private final List<String> stored, pending, permanent, pcm;
    private final String partNumber, battery;

    private Vehicle(Properties data) {
        vin = data.getProperty("vin");
        protocol = Integer.parseInt(data.getProperty("protocol", "6"));
        engineRunning = Boolean.parseBoolean(data.getProperty("engineRunning"));
        for (String key : data.stringPropertyNames())
            if (key.startsWith("pid.")) pids.put(Integer.parseInt(key.substring(4), 16), hex(data.getProperty(key)));
        stored = codes(data.getProperty("stored", ""));
        pending = codes(data.getProperty("pending", ""));
        permanent = codes(data.getProperty("permanent", ""));
        pcm = data.containsKey("pcm") ? codes(data.getProperty("pcm")) : null;
        partNumber = data.getProperty("partNumber");
        battery = data.getProperty("battery");
    }

    public static Vehicle load(Path file) throws IOException {
        Properties data = new Properties();
        try (Reader in = Files.newBufferedReader(file)) { data.load(in); }
        return new Vehicle(data);
    }

    double battery() {
        byte[] volts = pids.get(0x42);
        return battery != null ? Double.parseDouble(battery)
                : volts != null ? ((volts[0] & 255) * 256 + (volts[1] & 255)) / 1000.0 : 12.4;
    }

    /** The engine control unit's reply messages to one request; none when it stays silent. */
    synchronized List<byte[]> answer(byte[] request, boolean can) {
        int service = request[0] & 255;
        var out = new ByteArrayOutputStream();
        if (service == 0x01 && request.length >= 2 && request.length <= (can ? 7 : 2)) {
            out.write(0x41);
            for (int index = 1; index < request.length; index++) {
                byte[] data = pid(request[index] & 255);
                if (data != null) { out.write(request[index]); out.writeBytes(data); }
            }
            return out.size() > 1 ? List.of(out.toByteArray()) : List.of();
        }
        if (request.length == 1 && service == 0x03) return codes(0x43, stored, can);
        if (request.length == 1 && service == 0x07) return codes(0x47, pending, can);
        if (request.length == 1 && service == 0x0A) return codes(0x4A, permanent, can);
        if (request.length == 1 && service == 0x04) {
            stored.clear();
            pending.clear();
            if (pcm != null) pcm.clear();
            // Distance and time since clearing start again, as do the counters with the MIL on.
            for (int pid : new int[] {0x21, 0x30, 0x31, 0x4D, 0x4E}) pids.computeIfPresent(pid, (key, old) -> new byte[old.length]);
            return List.of(new byte[] {0x44});
        }
        if (service == 0x09 && request.length == 2 && request[1] == 0x00) return List.of(new byte[] {0x49, 0, 0x40, 0, 0, 0});
        if (service == 0x09 && request.length == 2 && request[1] == 0x02) {
            byte[] text = vin.getBytes(StandardCharsets.US_ASCII);
            if (can) { out.writeBytes(new byte[] {0x49, 0x02, 0x01}); out.writeBytes(text); return List.of(out.toByteArray()); }
            // J1850 and K-line send the VIN in five numbered messages of four bytes, led by three zeros.
            byte[] padded = new byte[20];
            System.arraycopy(text, 0, padded, 3, 17);
            List<byte[]> messages = new ArrayList<>();
            for (int part = 1; part <= 5; part++) {
                byte[] message = {0x49, 0x02, (byte) part, 0, 0, 0, 0};
                System.arraycopy(padded, (part - 1) * 4, message, 3, 4);
                messages.add(message);
            }
            return messages;
        }
        // Only CAN engine units speak UDS; other OBD services and PIDs they lack get no answer.
        if (!can || service <= 0x0A) return List.of();
        if (service == 0x19 && pcm == null) return List.of(new byte[] {0x7F, 0x19, 0x11});
        if (service == 0x19 && (request.length != 3 || request[1] != 0x02)) return List.of(new byte[] {0x7F, 0x19, 0x12});
        if (service == 0x19) {
            out.writeBytes(new byte[] {0x59, 0x02, (byte) 0xFF});
            // Each record: two code bytes, failure type 00, status 08 (confirmed).
            for (String code : (request[2] & 0x08) != 0 ? pcm : List.<String>of()) { code(out, code); out.writeBytes(new byte[] {0, 0x08}); }
            return List.of(out.toByteArray());
        }
        if (service == 0x22 && partNumber != null && Arrays.equals(request, new byte[] {0x22, (byte) 0xF1, (byte) 0x87})) {
            out.writeBytes(new byte[] {0x62, (byte) 0xF1, (byte) 0x87});
            out.writeBytes(partNumber.getBytes(StandardCharsets.US_ASCII));
            return List.of(out.toByteArray());
        }
        return List.of(new byte[] {0x7F, (byte) service, (byte) (service == 0x22 && partNumber != null ? 0x31 : 0x11)});
    }

    private byte[] pid(int pid) {
        if (pid % 0x20 == 0) {
            if (pid > 0 && !supported(pid)) return null;
            byte[] bits = new byte[4];
            for (int offset = 1; offset <= 0x20; offset++)
                if (supported(pid + offset)) bits[(offset - 1) / 8] |= (byte) (0x80 >> ((offset - 1) % 8));
            return bits;
        }
        if (pid == 0x01) {
            // Byte A: MIL (bit 7) and the number of confirmed codes; B to D as the file gives them.
            byte[] status = pids.getOrDefault(0x01, new byte[4]).clone();
            status[0] = (byte) ((stored.isEmpty() ? 0 : 0x80) | Math.min(stored.size(), 0x7F));
            return status;
        }
        byte[] data = pids.get(pid);
        return data != null && !engineRunning && (pid == 0x0C || pid == 0x0D) ? new byte[data.length] : data;
    }

    private boolean supported(int pid) {
        return pid % 0x20 == 0 ? pids.keySet().stream().anyMatch(known -> known > pid) : pid == 0x01 || pids.containsKey(pid);
    }

    /** CAN: one message with the count; J1850 and K-line: three codes a message, zero-padded. */
    private static List<byte[]> codes(int mode, List<String> codes, boolean can) {
        List<byte[]> messages = new ArrayList<>();
        for (int first = 0; first == 0 || first < codes.size(); first += 3) {
            var out = new ByteArrayOutputStream();
            out.write(mode);
            if (can) { out.write(codes.size()); codes.forEach(code -> code(out, code)); return List.of(out.toByteArray()); }
            for (int index = first; index < first + 3; index++)
                if (index < codes.size()) code(out, codes.get(index)); else out.writeBytes(new byte[2]);
            messages.add(out.toByteArray());
        }
        return messages;
    }

    /** "P0133" becomes 01 33: the letter in the top two bits, then four hex digits. */
    private static void code(ByteArrayOutputStream out, String code) {
        int digits = Integer.parseInt(code.substring(1), 16);
        out.write("PCBU".indexOf(code.charAt(0)) << 6 | digits >> 8);
        out.write(digits & 255);
    }

    private static List<String> codes(String list) {
        return new ArrayList<>(list.isBlank() ? List.of() : Arrays.asList(list.trim().split("[\\s,]+")));
    }

    static byte[] hex(String text) {
        String digits = text.replaceAll("\\s", "");
        byte[] data = new byte[digits.length() / 2];
        for (int index = 0; index < data.length; index++) data[index] = (byte) Integer.parseInt(digits.substring(index * 2, index * 2 + 2), 16);
        return data;
    }
}
