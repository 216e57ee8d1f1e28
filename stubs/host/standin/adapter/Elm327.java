/*
 * Stand-in for an ELM327 v1.5 OBD adapter: the AT commands the app sends and the framing of the
 * car's answers as the adapter prints them: echo, line feeds, spaces and headers as set, ISO-TP
 * frames with their PCI byte on CAN (headers on) or the adapter's numbered lines (headers off),
 * "SEARCHING..." on an automatic protocol search, and one '>' prompt per reply. A trailing digit
 * after a request (010C1) is the count of answers to wait for. The engine control unit answers to
 * the functional header (7DF, 18DB33F1) and its own (7E0, 18DA10F1) as 7E8 or 18DAF110.
 * One instance per connection; the Vehicle behind it is shared.
 */
package standin.adapter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class Elm327 {
    private static final String[] PROTOCOLS = {"AUTO", "SAE J1850 PWM", "SAE J1850 VPW", "ISO 9141-2",
            "ISO 14230-4 (KWP 5BAUD)", "ISO 14230-4 (KWP FAST)", "ISO 15765-4 (CAN 11/500)",
            "ISO 15765-4 (CAN 29/500)", "ISO 15765-4 (CAN 11/250)", "ISO 15765-4 (CAN 29/250)"};
    private final Vehicle car;
    private final StringBuilder typed = new StringBuilder();
    private boolean echo, linefeeds, spaces, headers, found;
    private int protocol;
    private String header, last = "";

    public Elm327(Vehicle car) {
        this.car = car;
        reset();
    }

    private void reset() {
        echo = linefeeds = spaces = true;
        headers = found = false;
        protocol = 0;
        header = null;
    }

    /** Takes bytes as they arrive and returns the adapter's output for each command ended by CR. */
    public synchronized byte[] receive(byte[] data) {
        var out = new StringBuilder();
        for (byte item : data) {
            if (item == '\r') { out.append(reply(typed.toString())); typed.setLength(0); }
            else if (item >= ' ') typed.append((char) item);
        }
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private String reply(String raw) {
        String command = raw.replace(" ", "").toUpperCase(Locale.ROOT);
        // A bare CR repeats the last command.
        if (command.isEmpty()) command = last;
        last = command;
        String end = linefeeds ? "\r\n" : "\r";
        var out = new StringBuilder(echo ? raw + end : "");
        for (String line : lines(command)) out.append(line).append(end);
        return out.append(end).append('>').toString();
    }

    private List<String> lines(String command) {
        if (command.startsWith("AT")) return List.of(at(command.substring(2)));
        if (!command.matches("(?:[0-9A-F]{2})+[1-9A-F]?")) return List.of("?");
        return obd(command.substring(0, command.length() & ~1));
    }

    private String at(String command) {
        switch (command) {
            case "Z", "WS" -> { reset(); return "ELM327 v1.5"; }
            case "I" -> { return "ELM327 v1.5"; }
            case "@1" -> { return "OBDII to RS232 Interpreter"; }
            case "DP" -> { return (protocol == 0 && active() > 0 ? "AUTO, " : "") + PROTOCOLS[active()]; }
            case "DPN" -> { return (protocol == 0 ? "A" : "") + active(); }
            case "RV" -> { return String.format(Locale.ROOT, "%.1fV", car.battery()); }
            default -> { }
        }
        if (command.matches("[ELSH][01]")) {
            boolean on = command.charAt(1) == '1';
            switch (command.charAt(0)) {
                case 'E' -> echo = on;
                case 'L' -> linefeeds = on;
                case 'S' -> spaces = on;
                default -> headers = on;
            }
            return "OK";
        }
        if (command.matches("[ST]P[0-9]")) {
            protocol = command.charAt(2) - '0';
            found = false;
            return "OK";
        }
        if (command.matches("SH(?:[0-9A-F]{3}|[0-9A-F]{6}|[0-9A-F]{8})")) {
            header = command.length() == 8 ? "18" + command.substring(2) : command.substring(2);
            return "OK";
        }
        return command.matches("CAF[01]|AL|NL|PC|AT[0-2]|ST[0-9A-F]{2}") ? "OK" : "?";
    }

    private int active() {
        return protocol != 0 ? protocol : found ? car.protocol : 0;
    }

    private List<String> obd(String command) {
        List<String> out = new ArrayList<>();
        if (protocol == 0 && !found) out.add("SEARCHING...");
        int selected = protocol == 0 ? car.protocol : protocol;
        if (selected != car.protocol) {
            // A CAN car keeps silent at the same bit rate and jams a wrong one.
            out.add(selected >= 6 && car.protocol >= 6
                    ? (selected - 6) / 2 == (car.protocol - 6) / 2 ? "NO DATA" : "CAN ERROR"
                    : "UNABLE TO CONNECT");
            return out;
        }
        found = true;
        boolean can = selected >= 6, extended = selected == 7 || selected == 9;
        String to = header != null ? header : extended ? "18DB33F1" : "7DF";
        List<byte[]> answers = !can || to.equals(extended ? "18DB33F1" : "7DF") || to.equals(extended ? "18DA10F1" : "7E0")
                ? car.answer(Vehicle.hex(command), can) : List.of();
        if (answers.isEmpty()) out.add("NO DATA");
        for (byte[] message : answers) out.addAll(can ? canLines(message, extended) : List.of(legacyLine(message)));
        return out;
    }

    /** J1850 and K-line: the data, or with headers on 48 6B 10, the data and the checksum. */
    private String legacyLine(byte[] message) {
        if (!headers) return hex(message);
        byte[] frame = new byte[message.length + 4];
        frame[0] = 0x48;
        frame[1] = 0x6B;
        frame[2] = 0x10;
        System.arraycopy(message, 0, frame, 3, message.length);
        int sum = 0;
        for (byte item : frame) sum += item & 255;
        frame[frame.length - 1] = (byte) sum;
        return hex(frame);
    }

    private List<String> canLines(byte[] message, boolean extended) {
        List<String> lines = new ArrayList<>();
        if (!headers && message.length <= 7) return List.of(hex(message));
        if (!headers) {
            // Headers off: the length, then the frames' data numbered 0:, 1:, ... F:, 0:, ...
            lines.add(String.format(Locale.ROOT, "%03X", message.length));
            for (int at = 0, index = 0; at < message.length; at += index++ == 0 ? 6 : 7)
                lines.add(Integer.toHexString(index & 15).toUpperCase(Locale.ROOT) + ":" + (spaces ? " " : "")
                        + hex(Arrays.copyOfRange(message, at, Math.min(message.length, at + (index == 0 ? 6 : 7)))));
            return lines;
        }
        String id = extended ? (spaces ? "18 DA F1 10" : "18DAF110") : "7E8";
        // Headers on: every frame as it passes the bus, eight bytes padded with 00.
        for (int at = 0, index = 0; at < message.length || index == 0; index++) {
            byte[] frame = new byte[8];
            int start;
            if (message.length <= 7) { frame[0] = (byte) message.length; start = 1; }
            else if (index == 0) { frame[0] = (byte) (0x10 | message.length >> 8); frame[1] = (byte) message.length; start = 2; }
            else { frame[0] = (byte) (0x20 | index & 15); start = 1; }
            int take = Math.min(8 - start, message.length - at);
            System.arraycopy(message, at, frame, start, take);
            at += take;
            lines.add(id + (spaces ? " " : "") + hex(frame));
        }
        return lines;
    }

    private String hex(byte[] data) {
        var out = new StringBuilder();
        for (byte item : data) {
            if (spaces && out.length() > 0) out.append(' ');
            out.append(String.format(Locale.ROOT, "%02X", item & 255));
        }
        return out.toString();
    }
}
