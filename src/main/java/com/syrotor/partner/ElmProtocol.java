/*
 * Drives an ELM327-style OBD adapter through a caller-supplied Commands callback. initialize runs
 * the AT setup sequence, then searches for a protocol number 1–9 whose vehicle answers 0100 with
 * 41 00. The read methods take that protocol number, send one request each and parse the raw text
 * into trouble codes, a VIN, the MIL state or an odometer value, throwing IOException when a reply
 * is incomplete or contradictory. ALLOWED and allowedReadCommand define which request strings
 * count as permitted reads, and privateAddress is a separate check for private IPv4 literals.
 */
package com.syrotor.partner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ElmProtocol {
    /**
     * Order tried after ATSP0 auto-detection fails: CAN protocols 6–9 first, then 3, 4 and 5, then
     * 1 and 2.
     */
    private static final List<Integer> FALLBACK_PROTOCOLS = List.of(6, 7, 8, 9, 3, 4, 5, 1, 2);

    /**
     * Sends one command string and returns the adapter's raw text reply, which the parsers split
     * on CR/LF and strip of '>' prompts.
     */
    interface Commands { String command(String c) throws Exception; }
    /**
     * Delay hook; initialize(elm) passes Thread::sleep, and the other overloads let the caller
     * supply it.
     */
    interface Pause { void waitFor(long milliseconds) throws InterruptedException; }

    /**
     * Thrown by initialize only when quickVehicleProbe is true and the preferred protocol, if any,
     * did not answer, before any automatic search.
     */
    static final class QuickVehicleProbeFailedException extends IOException {
        QuickVehicleProbeFailedException() { super("Kurze Fahrzeugprobe ohne Antwort."); }
    }

    /**
     * Wraps a parse failure of a mode 03, 07 or 0A reply, adding a cleaned reply sample to the
     * message and keeping the original as cause.
     */
    static final class UnverifiedDiagnosisException extends IOException {
        UnverifiedDiagnosisException(String message, IOException cause) { super(message, cause); }
    }

    /**
     * Exact command strings that count as allowed reads, built once in insertion order and then
     * made unmodifiable.
     */
    static final Set<String> ALLOWED;
    static {
        Set<String> commands = new LinkedHashSet<>(List.of("ATZ", "ATE0", "ATL0", "ATS1", "ATH0", "ATH1", "ATSP0", "ATCAF1",
                "ATAT1", "ATST32", "ATSTC8", "ATSTFF", "ATDPN", "ATRV", "STI", "ATSH18DA10F1", "ATSH18DB33F1",
                "22F187",
                "03", "07", "0A", "1902FF", "0902", "0101", "01A6"));
        // ATSP1 to ATSP9 for explicit protocol selection.
        for (int p = 1; p <= 9; p++) commands.add("ATSP" + p);
        commands.addAll(List.of("ATSH7E0", "ATSH7DF", "ATAL", "ATNL"));
        // Every entry of each SuiteLivePolicy profile is added verbatim.
        for (String[] profile : SuiteLivePolicy.PROFILES) commands.addAll(Arrays.asList(profile));
        // Supported-PID requests 0100, 0120, … 01E0: the step is 0x20 from 0x00 to 0xE0, so eight
        // commands.
        for (int p = 0x00; p <= 0xE0; p += 0x20) commands.add(String.format(Locale.ROOT, "01%02X", p));
        for (SuiteMeasurements.Value value : SuiteMeasurements.VALUES) {
            String command = String.format(Locale.ROOT, "01%02X", value.pid());
            // Values of at most 4 bytes also get a variant with a trailing "1", e.g. PID 0x0C
            // yields both "010C" and "010C1".
            commands.add(command); if (value.bytes() <= 4) commands.add(command + "1");
        }
        for (int pid : ExtendedObdMeasurements.PIDS) {
            commands.add(String.format(Locale.ROOT, "01%02X", pid));
        }
        ALLOWED = Collections.unmodifiableSet(commands);
    }

    /**
     * Accepts an exact ALLOWED entry or a multi-PID mode 01 request of 2 to 6 uppercase hex PIDs,
     * each known from SuiteMeasurements.VALUES and none repeated. Example: "010C0D" passes when
     * 0x0C and 0x0D are known, while "010C0C" fails on the duplicate.
     */
    static boolean allowedReadCommand(String command) {
        if (ALLOWED.contains(command)) return true;
        // A single-PID request must already be in ALLOWED, since this pattern needs at least two
        // PIDs; lowercase hex never matches.
        if (command == null || !command.matches("01(?:[0-9A-F]{2}){2,6}")) return false;
        Set<Integer> known = new HashSet<>(); Set<Integer> requested = new HashSet<>();
        for (SuiteMeasurements.Value value : SuiteMeasurements.VALUES) known.add(value.pid());
        // Walks the PID pairs after the "01" prefix; requested.add returns false on a repeat,
        // which rejects duplicates.
        for (int index = 2; index < command.length(); index += 2) {
            int pid = Integer.parseInt(command.substring(index, index + 2), 16);
            if (!known.contains(pid) || !requested.add(pid)) return false;
        }
        return true;
    }

    /**
     * Defaults: a real Thread.sleep pause, no preferred protocol and the full search.
     */
    static int initialize(Commands elm) throws Exception {
        return initialize(elm, Thread::sleep, null, false);
    }

    static int initialize(Commands elm, Pause pause) throws Exception {
        return initialize(elm, pause, null, false);
    }

    static int initialize(Commands elm, Pause pause, Integer preferredProtocol) throws Exception {
        return initialize(elm, pause, preferredProtocol, false);
    }

    /**
     * Returns the first protocol 1–9 that answers 0100 with 41 00. The search runs in this order:
     * the preferred protocol; then, if 6 was preferred, a detour through 5, 3, 4 and STI; then
     * ATSP0 auto-search read back through ATDPN; then each FALLBACK_PROTOCOLS entry not yet tried.
     * Throws IOException if nothing answers.
     */
    static int initialize(Commands elm, Pause pause, Integer preferredProtocol,
                          boolean quickVehicleProbe) throws Exception {
        // Setup commands run in order, and the first bad reply aborts: ATZ must contain an ELM327
        // banner, the others a whole-word OK.
        for (String command : List.of("ATZ", "ATE0", "ATL0", "ATS1", "ATH0", "ATCAF1", "ATSTFF")) {
            String response = elm.command(command).toUpperCase(Locale.ROOT);
            boolean ok = command.equals("ATZ") ? response.contains("ELM327")
                    : response.matches("(?s).*\\bOK\\b.*");
            if (!ok) throw new IOException("Adapter antwortet nicht als ELM327.");
        }
        // A preferredProtocol outside 1..9 is ignored. The quick probe makes one 0100 attempt;
        // otherwise two attempts are made with a 400 ms pause between them.
        if (preferredProtocol != null && preferredProtocol >= 1 && preferredProtocol <= 9) {
            if (selectionAccepted(elm.command("ATSP" + preferredProtocol))
                    && vehicleResponds(elm, pause, quickVehicleProbe ? 1 : 2)) {
                return preferredProtocol;
            }
        }
        // In quick mode no search follows a failed preferred attempt.
        if (quickVehicleProbe) throw new QuickVehicleProbeFailedException();
        boolean fastInitAttempted = false, pairedProtocolAttempted = false;
        // When 6 was preferred but failed, protocol 5 and then 3 and 4 get one probe each. The
        // flags make the fallback loop skip them later, and the STI reply is ignored.
        if (Objects.equals(preferredProtocol, 6)) {
            fastInitAttempted = true;
            // The ATSP5 reply is checked inline with the same null-safe whole-word OK test as
            // selectionAccepted.
            String selection = elm.command("ATSP5");
            if (selection != null && selection.toUpperCase(Locale.ROOT)
                    .matches("(?s).*\\bOK\\b.*") && vehicleResponds(elm, pause, 1)) return 5;
            pairedProtocolAttempted = true;
            for (int protocol : List.of(3, 4)) {
                if (selectionAccepted(elm.command("ATSP" + protocol)) && vehicleResponds(elm, pause, 1)) {
                    return protocol;
                }
            }
            elm.command("STI");
        }
        // Auto-search gets up to three probes. The ATDPN reply loses whitespace, '>' and one
        // leading 'A', e.g. "A6\r>" becomes "6".
        if (selectionAccepted(elm.command("ATSP0")) && vehicleResponds(elm, pause, 3)) {
            String active = elm.command("ATDPN").replaceAll("[\\s>]", "").replaceFirst("^A", "");
            // Anything other than a single digit 1–9 falls through to the fixed list instead of
            // failing.
            if (active.matches("[1-9]")) return Integer.parseInt(active);
        }
        for (int protocol : FALLBACK_PROTOCOLS) {
            // The preferred protocol was already probed above, so it is skipped here.
            if (Objects.equals(protocol, preferredProtocol)) continue;
            if (protocol == 5 && fastInitAttempted) continue;
            if ((protocol == 3 || protocol == 4) && pairedProtocolAttempted) continue;
            if (selectionAccepted(elm.command("ATSP" + protocol)) && vehicleResponds(elm, pause, 1)) {
                return protocol;
            }
        }
        throw new IOException("Keine Fahrzeugantwort nach automatischer Suche und EOBD-Protokollprüfung.");
    }

    /**
     * Sends 0100 up to attempts times and succeeds on any reply containing 41 00, case-insensitive
     * with optional whitespace. Pauses grow as 400 ms, 800 ms, and none follows the last attempt,
     * so three attempts wait 1200 ms in total.
     */
    private static boolean vehicleResponds(Commands elm, Pause pause, int attempts) throws Exception {
        for (int attempt = 0; attempt < attempts; attempt++) {
            if (elm.command("0100").matches("(?is).*41\\s*00.*")) return true;
            if (attempt + 1 < attempts) pause.waitFor((attempt + 1) * 400L);
        }
        return false;
    }

    /**
     * Null-safe test for OK as a whole word, in any case.
     */
    private static boolean selectionAccepted(String response) {
        return response != null && response.toUpperCase(Locale.ROOT).matches("(?s).*\\bOK\\b.*");
    }

    /**
     * Runs the full initialize, then reads mode 03 on the protocol it found.
     */
    static List<String> read(Commands elm) throws Exception { return readConnected(elm, initialize(elm)); }

    /**
     * On CAN protocols 6–9, headers are switched on with ATH1 because the CAN parser expects each
     * line to start with a sender id. Parse failures are rethrown as UnverifiedDiagnosisException
     * with a reply sample.
     */
    static List<String> readConnected(Commands elm, int protocol) throws Exception {
        if (protocol >= 6 && !elm.command("ATH1").contains("OK")) throw new IOException("CAN-Ausgabe nicht verfügbar.");
        String response = elm.command("03");
        try { return parse(response, protocol); }
        catch (IOException ex) { throw new UnverifiedDiagnosisException(ex.getMessage() + " · Mode 03: " + responseSample(response), ex); }
    }

    /**
     * Same flow as readConnected, but for mode 07, whose positive reply byte is 0x47.
     */
    static List<String> readPendingConnected(Commands elm, int protocol) throws Exception {
        if (protocol >= 6 && !elm.command("ATH1").contains("OK")) throw new IOException("CAN-Ausgabe nicht verfügbar.");
        String response = elm.command("07");
        try { return parseDtcs(response, protocol, "07", 0x47); }
        catch (IOException ex) { throw new UnverifiedDiagnosisException(ex.getMessage() + " · Mode 07: " + responseSample(response), ex); }
    }

    /**
     * Same flow for mode 0A, whose positive reply byte is 0x4A.
     */
    static List<String> readPermanentConnected(Commands elm, int protocol) throws Exception {
        if (protocol >= 6 && !elm.command("ATH1").contains("OK")) throw new IOException("CAN-Ausgabe nicht verfügbar.");
        String response = elm.command("0A");
        try { return parseDtcs(response, protocol, "0A", 0x4A); }
        catch (IOException ex) { throw new UnverifiedDiagnosisException(ex.getMessage() + " · Mode 0A: " + responseSample(response), ex); }
    }

    /**
     * Returns "leer" for null. Otherwise the reply is uppercased, every character other than A–Z,
     * 0–9, '?' and space becomes a space, runs of spaces collapse, and the result is cut to 80
     * characters.
     */
    private static String responseSample(String response) {
        if (response == null) return "leer";
        String text = response.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9? ]", " ").replaceAll(" +", " ").trim();
        return text.substring(0, Math.min(80, text.length()));
    }

    /**
     * Returns null for no reply, a reply over 4096 characters or no 41 01 xx match; otherwise the
     * top bit of the first data byte. Example: 41 01 83 gives 0x83 & 0x80, so true.
     */
    static Boolean readMil(Commands elm) throws Exception {
        String response = elm.command("0101");
        if (response == null || response.length() > 4096) return null;
        Matcher match = Pattern.compile("(?i)41\\s*01\\s*([0-9a-f]{2})").matcher(response);
        return match.find() ? (Integer.parseInt(match.group(1), 16) & 0x80) != 0 : null;
    }

    /**
     * Reads PID A6 as 4 bytes. On CAN, every responding sender must report identical bytes or an
     * IOException is thrown; other protocols take the payload directly.
     */
    static Integer readOdometer(Commands elm, int protocol) throws Exception {
        String response = elm.command("01A6");
        byte[] value = null;
        if (protocol >= 6) {
            SortedMap<String, String> messages = ElmLive.canResponses(response, 0xA6, 4, protocol);
            if (messages.isEmpty()) throw new IOException("Kilometerstand wird nicht gemeldet.");
            for (String message : messages.values()) {
                byte[] current = ElmLive.payload(message, 0xA6, 4);
                if (value != null && !Arrays.equals(value, current)) throw new IOException("Widersprüchliche Kilometerstände.");
                value = current;
            }
        } else value = ElmLive.payload(response, 0xA6, 4);
        // Odometer is reported in tenths of a kilometre, big-endian
        long tenths = 0;
        // Shifting into a long keeps a top byte of 0x80 or more positive. Example: 00 01 86 A0
        // gives 100000 tenths, which is 10000 km.
        for (byte item : value) tenths = (tenths << 8) | (item & 0xff);
        // Rounds half up, e.g. 12345 tenths becomes 1234.5 and then 1235 km.
        long kilometres = Math.round(tenths / 10.0);
        // The largest 4-byte value, 4294967295 tenths, is about 429 million km, so it is rejected
        // by this bound.
        if (kilometres < 0 || kilometres > 10_000_000) throw new IOException("Kilometerstand außerhalb des zulässigen Bereichs.");
        return (int) kilometres;
    }

    /**
     * Like readConnected, but failures stay plain IOException and are extended with the
     * describeVinResponse summary.
     */
    static String readVin(Commands elm, int protocol) throws Exception {
        if (protocol >= 6 && !elm.command("ATH1").contains("OK")) throw new IOException("CAN-Ausgabe für VIN nicht verfügbar.");
        String response = elm.command("0902");
        try { return parseVin(response, protocol); }
        catch (IOException ex) { throw new IOException(ex.getMessage() + " · " + describeVinResponse(response, protocol), ex); }
    }

    /**
     * Summarises a VIN reply without parsing it. Adapter error text is reported first, checked as
     * NO DATA, then UNABLE TO CONNECT, then CAN ERROR. Otherwise it counts non-empty lines and hex
     * byte pairs, notes whether 49 02 or 7F 09 appears, and for protocols 7 and 9 whether a 29-bit
     * header was seen.
     */
    static String describeVinResponse(String response, int protocol) {
        if (response == null) return "VIN-Antwort: leer";
        String upper = response.toUpperCase(Locale.ROOT), marker = "";
        String clean = upper.replace(">", "").trim();
        if (clean.isEmpty()) return "VIN-Antwort: leer";
        if (clean.contains("NO DATA")) return "VIN-Antwort: NO DATA";
        if (clean.contains("UNABLE TO CONNECT")) return "VIN-Antwort: keine Verbindung";
        if (clean.contains("CAN ERROR")) return "VIN-Antwort: CAN ERROR";
        int lines = 0, hexBytes = 0; boolean prefixed = false, negative = false, extendedAddress = false;
        for (String line : clean.split("[\\r\\n]+")) {
            line = line.trim(); if (line.isEmpty() || line.equals("0902") || line.equals("SEARCHING...")) continue;
            lines++; String hex = line.replaceAll("[^0-9A-F]", ""); hexBytes += hex.length() / 2;
            prefixed |= hex.contains("4902"); negative |= hex.contains("7F09");
            // A header counts as eight packed hex digits or four space-separated bytes at the
            // start of the line.
            extendedAddress |= line.matches("^(?:[0-9A-F]{8}|[0-9A-F]{2}(?:\\s+[0-9A-F]{2}){3})(?:\\s+.*)?$");
        }
        String payload = prefixed ? "49 02 vorhanden" : (negative ? "negative 7F 09 Antwort" : "keine 49 02 Nutzlast");
        if (protocol == 7 || protocol == 9) marker = extendedAddress ? ", 29-Bit-Header erkannt" : ", 29-Bit-Header nicht erkannt";
        return "VIN-Antwort: " + lines + " Zeile(n), " + hexBytes + " Hex-Byte(s), " + payload + marker;
    }

    /**
     * Reassembles mode 09 PID 02 replies into a 17-character VIN. It rejects an out-of-range
     * protocol, null, more than 16384 characters, adapter error text or '?'. CAN replies are
     * decoded as ISO-TP frames per sender id; other protocols keep each line that starts with 49
     * 02.
     */
    static String parseVin(String response, int protocol) throws IOException {
        if (protocol < 1 || protocol > 9 || response == null || response.length() > 16_384
                || response.toUpperCase(Locale.ROOT).matches("(?s).*(NO DATA|ERROR|STOPPED|UNABLE|BUS BUSY|\\?).*")) throw invalid();
        List<List<Integer>> messages = new ArrayList<>();
        if (protocol >= 6) {
            Map<String, List<Integer>> pending = new LinkedHashMap<>();
            Map<String, Integer> lengths = new HashMap<>(), next = new HashMap<>();
            for (String line : response.toUpperCase(Locale.ROOT).replace(">", "").split("[\\r\\n]+")) {
                line = line.trim(); if (line.isEmpty() || line.equals("0902") || line.equals("SEARCHING...")) continue;
                List<String> parts = new ArrayList<>(Arrays.asList(line.split("\\s+")));
                String id = parts.remove(0);
                // On protocols 7 and 9 the header may arrive as four separate bytes, e.g. "18 DA
                // F1 10 …" joined into id "18DAF110". That needs at least four more tokens: three
                // header bytes and data.
                boolean extended = protocol == 7 || protocol == 9;
                if (extended && id.matches("[0-9A-F]{2}")) {
                    if (parts.size() < 4) throw invalid();
                    for (int index = 0; index < 3; index++) id += parts.remove(0);
                }
                // The id must be 3 hex digits for 11-bit or 8 for 29-bit headers, and every
                // remaining token must be one hex byte.
                if (!id.matches(extended ? "[0-9A-F]{8}" : "[0-9A-F]{3}") || parts.isEmpty()
                        || parts.stream().anyMatch(part -> !part.matches("[0-9A-F]{2}"))) throw invalid();
                List<Integer> data = bytes(String.join("", parts));
                // ISO-TP frame type: 0 single, 1 first, 2 consecutive
                int type = data.get(0) >> 4;
                // In a single frame the low nibble is the length, at least 3 for 49 02 plus the
                // sequence byte. Example: 04 49 02 01 41 gives [49, 02, 01, 41].
                if (type == 0) {
                    int length = data.get(0) & 0x0f;
                    if (length < 3 || data.size() < length + 1) throw invalid();
                    messages.add(new ArrayList<>(data.subList(1, length + 1)));
                } else if (type == 1) {
                    if (data.size() < 4 || pending.containsKey(id)) throw invalid();
                    int length = ((data.get(0) & 0x0f) << 8) | data.get(1);
                    if (length < 8 || length > 64) throw invalid();
                    lengths.put(id, length); next.put(id, 1); pending.put(id, new ArrayList<>(data.subList(2, data.size())));
                } else if (type == 2) {
                    // Consecutive indexes must arrive in order, wrapping 15 to 0 through & 0x0f.
                    // Once the buffer is complete it is cut to the declared length, which drops
                    // padding.
                    if (!pending.containsKey(id) || (data.get(0) & 0x0f) != next.get(id)) throw invalid();
                    List<Integer> buffer = pending.get(id); buffer.addAll(data.subList(1, data.size()));
                    next.put(id, (next.get(id) + 1) & 0x0f);
                    if (buffer.size() >= lengths.get(id)) { messages.add(new ArrayList<>(buffer.subList(0, lengths.get(id)))); pending.remove(id); }
                }
            }
            // Any sender left with an unfinished multi-frame message fails the whole parse.
            if (!pending.isEmpty()) throw invalid();
        } else {
            for (String line : response.toUpperCase(Locale.ROOT).replace(">", "").split("[\\r\\n]+")) {
                // Whitespace is removed, and bytes() throws on any line that is not pure hex.
                String hex = line.replaceAll("\\s", ""); if (hex.isEmpty() || hex.equals("0902") || hex.equals("SEARCHING...")) continue;
                List<Integer> data = bytes(hex); if (data.size() >= 4 && data.get(0) == 0x49 && data.get(1) == 0x02) messages.add(data);
            }
        }
        // Messages are keyed by their sequence byte and sorted ascending; a repeated sequence
        // replaces the earlier one, and zero bytes are dropped as padding.
        TreeMap<Integer, String> parts = new TreeMap<>();
        for (List<Integer> message : messages) {
            if (message.size() < 4 || message.get(0) != 0x49 || message.get(1) != 0x02) continue;
            int sequence = message.get(2); StringBuilder value = new StringBuilder();
            for (int index = 3; index < message.size(); index++) if (message.get(index) != 0) value.append((char) message.get(index).intValue());
            parts.put(sequence, value.toString());
        }
        // Characters outside the VIN alphabet (no I, O or Q) are removed, and exactly 17 must
        // remain.
        String vin = String.join("", parts.values()).replaceAll("[^A-HJ-NPR-Z0-9]", "");
        if (!vin.matches("[A-HJ-NPR-Z0-9]{17}")) throw new IOException("VIN wurde vom Fahrzeug nicht eindeutig gemeldet.");
        return vin;
    }

    static List<String> parse(String response, int protocol) throws IOException {
        return parseDtcs(response, protocol, "03", 0x43);
    }

    /**
     * Shared by modes 03, 07 and 0A. command is the echo line to skip, and expectedMode is the
     * positive reply byte. Returns the distinct codes in first-seen order.
     */
    private static List<String> parseDtcs(String response, int protocol, String command, int expectedMode) throws IOException {
        if (protocol < 1 || protocol > 9 || response == null || response.length() > 16_384
                || response.toUpperCase(Locale.ROOT).matches(
                "(?s).*(NO DATA|ERROR|STOPPED|UNABLE|BUS BUSY|\\?).*")) throw invalid();
        boolean can = protocol >= 6; List<List<Integer>> messages = new ArrayList<>();
        Map<String, List<Integer>> pending = new HashMap<>(); Map<String, Integer> lengths = new HashMap<>(), next = new HashMap<>();
        for (String raw : response.toUpperCase(Locale.ROOT).replace(">", "").split("[\\r\\n]+")) {
            String line = raw.trim(); if (line.isEmpty() || line.equals(command) || line.equals("SEARCHING...")) continue;
            // On non-CAN protocols each line is one complete message.
            if (!can) { messages.add(bytes(line.replaceAll("\\s", ""))); continue; }
            List<String> parts = new ArrayList<>(Arrays.asList(line.split("\\s+")));
            String id = parts.remove(0);
            boolean extended = protocol == 7 || protocol == 9;
            if (extended && id.matches("[0-9A-F]{2}")) {
                if (parts.size() < 4) throw invalid();
                for (int i = 0; i < 3; i++) id += parts.remove(0);
            }
            if (!id.matches(extended ? "[0-9A-F]{8}" : "[0-9A-F]{3}") || parts.isEmpty()
                    || parts.stream().anyMatch(part -> !part.matches("[0-9A-F]{2}"))) throw invalid();
            List<Integer> data = bytes(String.join("", parts)); int type = data.get(0) >> 4;
            if (type == 0) {
                int length = data.get(0) & 0x0f;
                // A single frame needs at least the mode and count bytes and may not interleave
                // with a pending multi-frame from the same id.
                if (length < 2 || data.size() < length + 1 || pending.containsKey(id)) throw invalid();
                messages.add(new ArrayList<>(data.subList(1, length + 1)));
            } else if (type == 1) {
                if (data.size() < 3 || pending.containsKey(id)) throw invalid(); int length = ((data.get(0) & 0x0f) << 8) | data.get(1);
                // First-frame lengths are limited to 8–102 bytes.
                if (length < 8 || length > 102) throw invalid();
                lengths.put(id, length); next.put(id, 1); pending.put(id, new ArrayList<>(data.subList(2, data.size())));
            } else if (type == 2) {
                if (!pending.containsKey(id) || (data.get(0) & 0x0f) != next.get(id)) throw invalid();
                List<Integer> buffer = pending.get(id); buffer.addAll(data.subList(1, data.size()));
                next.put(id, (next.get(id) + 1) & 0x0f); if (buffer.size() >= lengths.get(id)) {
                    messages.add(new ArrayList<>(buffer.subList(0, lengths.get(id)))); pending.remove(id);
                }
            } else throw invalid();
        }
        // Also fails when nothing usable arrived, e.g. a reply made only of echo lines.
        if (!pending.isEmpty() || messages.isEmpty()) throw invalid();
        Set<String> codes = new LinkedHashSet<>();
        for (List<Integer> data : messages) {
            // A CAN message is the mode byte, a count byte and pairs. A non-CAN message is the
            // mode byte followed by whole pairs without a count, so its length minus 1 must be
            // even.
            if (data.size() < (can ? 2 : 3) || data.get(0) != expectedMode || (!can && ((data.size() - 1) % 2) != 0)) throw invalid();
            int pairs = can ? data.get(1) : ((data.size() - 1) / 2); int start = can ? 2 : 1;
            // Allows at most 50 pairs per message and requires enough bytes for the declared
            // count.
            if (pairs > 50 || data.size() < start + (pairs * 2)) throw invalid();
            for (int index = start; index < start + (pairs * 2); index += 2) {
                // A 00 00 pair is padding and is skipped.
                int first = data.get(index), second = data.get(index + 1); if (first == 0 && second == 0) continue;
                // The top two bits pick P, C, B or U, the next two give the first digit, and the
                // low nibble and the second byte give the rest. Example: 01 33 gives P0133, and C1
                // 23 gives U0123.
                codes.add("PCBU".charAt(first >> 6) + String.format(Locale.ROOT, "%d%X%02X", (first >> 4) & 3, first & 0x0f, second));
            }
        }
        // Codes are de-duplicated across all messages, and more than 50 in total are rejected.
        if (codes.size() > 50) throw invalid(); return new ArrayList<>(codes);
    }

    /**
     * Turns one or more uppercase hex pairs into values 0–255; an empty, odd-length or lowercase
     * string throws.
     */
    private static List<Integer> bytes(String hex) throws IOException {
        if (!hex.matches("(?:[0-9A-F]{2})+")) throw invalid();
        List<Integer> data = new ArrayList<>();
        for (int index = 0; index < hex.length(); index += 2) data.add(Integer.parseInt(hex.substring(index, index + 2), 16));
        return data;
    }

    /**
     * One generic error for every structural failure; callers add context to the message.
     */
    private static IOException invalid() {
        return new IOException("Unvollständige oder ungültige Fahrzeugantwort. Kein fehlerfreies Fahrzeug bestätigt.");
    }

    static boolean privateAddress(String host) {
        if (!host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false;
        int[] p = Arrays.stream(host.split("\\.")).mapToInt(Integer::parseInt).toArray();
        for (int item : p) if (item > 255) return false;
        return p[3] > 0 && p[3] < 255 && (p[0] == 10 || (p[0] == 192 && p[1] == 168)
                || (p[0] == 172 && p[1] >= 16 && p[1] <= 31));
    }
}
