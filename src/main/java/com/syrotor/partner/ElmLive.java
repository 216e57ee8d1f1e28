/*
 * Connects to an ELM327-style OBD adapter, finds which mode 01 PIDs the vehicle supports, and
 * turns raw adapter text into per-ECU CAN messages and decoded values. connect first initializes
 * the protocol through ElmProtocol. On CAN protocols (6 and above) it switches headers on, picks
 * one answering ECU, and wraps the command channel in a reader that keeps only that ECU's replies.
 * It then reads the support bitmaps through that reader, sends the timing profile, and may switch
 * to fast single-frame requests. The returned Session bundles the reader and the measurements,
 * plus a BatchReader for multi-PID requests on CAN. The parsing helpers throw IOException on
 * malformed or conflicting text instead of returning partial data.
 */
package com.syrotor.partner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class ElmLive {
    /**
     * Convenience overload with no preferred protocol and fast start off.
     */
    static Session connect(ElmProtocol.Commands io) throws Exception {
        return connect(io, null);
    }

    static Session connect(ElmProtocol.Commands io, Integer preferredProtocol) throws Exception {
        return connect(io, preferredProtocol, false);
    }

    static Session connect(ElmProtocol.Commands io, Integer preferredProtocol, boolean fastStart) throws Exception {
        int protocol = ElmProtocol.initialize(
                io,
                milliseconds -> Thread.sleep(milliseconds),
                preferredProtocol,
                fastStart);
        ElmProtocol.Commands reader = io;
        String selectedEcu = null;
        // Only CAN protocols carry an ECU header per line, so ECU selection, filtering and the
        // batch reader exist only here; older protocols use io unchanged and selectedEcu stays
        // null.
        if (protocol >= 6) {
            // Headers must be on, because canMessages takes the first word of each line as the ECU
            // id and skips lines without one.
            if (!io.command("ATH1").contains("OK")) {
                throw new IOException("CAN-Ausgabe nicht verfügbar");
            }
            SortedMap<String, String> responses = canResponses(io.command("0100"), 0, 4, protocol);
            if (responses.isEmpty()) {
                throw new IOException("Kein OBD-Steuergerät antwortet");
            }
            // On the 29-bit protocols 7 and 9 the ISO physical ECU is preferred if it answered;
            // otherwise the smallest id in the sorted map wins, e.g. replies from 7E8 and 7E9
            // select 7E8.
            if (protocol == 7 || protocol == 9) {
                selectedEcu = ISO_PHYSICAL_ECU;
                if (!responses.containsKey(selectedEcu)) {
                    selectedEcu = responses.firstKey();
                }
            } else {
                selectedEcu = responses.firstKey();
            }
            reader = canReader(io, selectedEcu, protocol, false);
        }
        // Support discovery goes through the filtered reader, so on CAN only the selected ECU's
        // bitmaps count.
        Support support = supported(reader);
        for (String command : SuiteLoggerContract.ELM_TIMING_PROFILE) {
            io.command(command);
        }
        if (selectedEcu != null) {
            String ecu = selectedEcu;
            // The probe must fit in one CAN frame (at most 4 data bytes); if no supported
            // measurement does, the normal reader stays.
            SuiteMeasurements.Value probe = support.measurements().stream()
                    .filter(value -> value.bytes() <= 4)
                    .findFirst()
                    .orElse(null);
            if (probe != null) {
                String request = String.format(Locale.ROOT, "01%02X", probe.pid());
                // The trailing 1 is the ELM327 response-count digit, so the adapter returns after
                // one reply instead of waiting out its timeout.
                String raw = io.command(request + "1");
                try {
                    // The fast reader replaces the normal one only if the selected ECU itself
                    // answered the probe with a valid, consistent reply.
                    if (canResponses(raw, probe.pid(), probe.bytes(), protocol).containsKey(ecu)) {
                        reader = canReader(io, ecu, protocol, true);
                    }
                } catch (IOException ignored) {
                    // Ohne gültige Schnellantwort bleibt der normale Leser aktiv.
                }
            }
        }
        return new Session(
                reader,
                support.measurements(),
                protocol,
                support.advertisedPids(),
                selectedEcu,
                selectedEcu == null ? null : new BatchReader(io, protocol, selectedEcu));
    }

    /**
     * The returned reader accepts commands of the form "01XX". For each one it works out the
     * expected data length and returns the selected ECU's reply line, e.g. "410C1AF8". If the fast
     * form fails once for a PID, that PID is sent in the normal form from then on.
     */
    private static ElmProtocol.Commands canReader(ElmProtocol.Commands io,
                                                  String ecu,
                                                  int protocol,
                                                  boolean fastRequests) {
        // Shared by every call of the returned reader; once a PID is added it is never removed, so
        // its fast form is never tried again.
        Set<Integer> fastFailures = ConcurrentHashMap.newKeySet();
        boolean initiallyFast = fastRequests;
        return command -> {
            // The PID is the hex after the mode digits, e.g. "010C" gives 12.
            int pid = Integer.parseInt(command.substring(2), 16);
            // Support PIDs (multiples of 32, e.g. "0120") return a 4-byte bitmap. Other PIDs take
            // their length from SuiteMeasurements, or else from ExtendedObdMeasurements.
            int expected = pid % 32 == 0
                    ? 4
                    : Arrays.stream(SuiteMeasurements.VALUES)
                    .filter(value -> value.pid() == pid)
                    .mapToInt(SuiteMeasurements.Value::bytes)
                    .findFirst()
                    .orElseGet(() -> ExtendedObdMeasurements.minimumBytes(pid));
            // Only known suite values of at most 4 bytes are treated as single-frame candidates
            // for the fast path; extended PIDs never use it.
            boolean singleFrame = expected <= 4 && Arrays.stream(SuiteMeasurements.VALUES)
                    .anyMatch(value -> value.pid() == pid);
            if (initiallyFast && singleFrame && !fastFailures.contains(pid)) {
                String selected = selectedCanResponse(io, command + "1", pid, expected, protocol, ecu);
                if (selected != null) {
                    return selected;
                }
                fastFailures.add(pid);
            }
            String safe = selectedCanResponse(io, command, pid, expected, protocol, ecu);
            if (safe == null) {
                throw new IOException("Das ausgewählte OBD-Steuergerät antwortet nicht");
            }
            return safe;
        };
    }

    /**
     * Sends the request and extracts the reply for one ECU. If that fails and the channel supports
     * it, it sends one reliable retry. It returns null when neither attempt yields a matching
     * reply.
     */
    private static String selectedCanResponse(ElmProtocol.Commands io,
                                              String request,
                                              int pid,
                                              int expected,
                                              int protocol,
                                              String ecu) throws Exception {
        String raw = io.command(request);
        String selected = decodedCanResponse(raw, pid, expected, protocol, ecu);
        if (selected != null) {
            return selected;
        }
        if (io instanceof LiveTimingCommands timing) {
            raw = timing.retryReliable(request);
            if (raw != null) {
                return decodedCanResponse(raw, pid, expected, protocol, ecu);
            }
        }
        return null;
    }

    /**
     * Turns a parse failure into null, so callers treat a malformed reply the same as a missing
     * one.
     */
    private static String decodedCanResponse(String raw,
                                             int pid,
                                             int expected,
                                             int protocol,
                                             String ecu) {
        try {
            SortedMap<String, String> responses = canResponses(raw, pid, expected, protocol);
            return responses.get(ecu);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Builds a map from ECU id to the full hex message that starts with 41 and the PID. Messages
     * for other PIDs are ignored. The same ECU may repeat its answer only if it is identical; a
     * different repeat throws.
     */
    static SortedMap<String, String> canResponses(String response, int pid, int expected, int protocol)
            throws IOException {
        SortedMap<String, String> result = new TreeMap<>();
        for (Map.Entry<String, List<String>> entry : canMessages(response, protocol).entrySet()) {
            for (String data : entry.getValue()) {
                if (!data.startsWith(String.format(Locale.ROOT, "41%02X", pid))) {
                    continue;
                }
                // The return value is discarded; the call only checks that the message is hex and
                // holds at least the expected bytes, and throws if not.
                payload(data, pid, expected);
                String previous = result.put(entry.getKey(), data);
                if (previous != null && !previous.equals(data)) {
                    throw new IOException("Widersprüchliche CAN-Antwort");
                }
            }
        }
        return result;
    }

    /**
     * Reassembles ISO-TP style frames into complete messages per ECU id, sorted by id. Any adapter
     * error text anywhere in the reply (including a bare "?") rejects the whole reply. A
     * multi-frame message still open at the end also rejects it.
     */
    static Map<String, List<String>> canMessages(String response, int protocol) throws IOException {
        if (response == null
                || response.length() > 16_384
                || response.toUpperCase(Locale.ROOT).matches("(?s).*(NO DATA|ERROR|STOPPED|UNABLE|BUS BUSY|BUFFER FULL|\\?).*")) {
            throw new IOException("Ungültige CAN-Antwort");
        }
        boolean extended = protocol == 7 || protocol == 9;
        Map<String, List<String>> messages = new HashMap<>();
        Map<String, Integer> expectedLengths = new HashMap<>();
        Map<String, Integer> nextIndices = new HashMap<>();
        Map<String, List<String>> result = new TreeMap<>();
        for (String line : response.toUpperCase(Locale.ROOT).replace(">", "").split("[\\r\\n]+")) {
            List<String> words = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
            if (words.size() < 2) {
                continue;
            }
            String ecu = words.remove(0);
            // On 29-bit protocols the header may appear as four spaced bytes, e.g. "18 DA F1 10",
            // which are joined into "18DAF110".
            if (extended && ecu.matches("[0-9A-F]{2}") && words.size() >= 4) {
                for (int i = 0; i < 3; i++) {
                    ecu = ecu + words.remove(0);
                }
            }
            // Lines whose first word is not a header of the right width, such as status text, are
            // skipped rather than rejected.
            if (!ecu.matches(extended ? "[0-9A-F]{8}" : "[0-9A-F]{3}")) {
                continue;
            }
            if (words.size() < 3 || words.stream().anyMatch(part -> !part.matches("[0-9A-F]{2}"))) {
                throw new IOException("Ungültige CAN-Antwort");
            }
            int pci = Integer.parseInt(words.get(0), 16);
            String complete;
            // A first byte of 0x41 means the line has no PCI byte and already starts with the mode
            // 01 reply, so all of its bytes are taken.
            if (pci == 0x41) {
                complete = String.join("", words);
            } else if ((pci & 0xF0) == 0) {
                // Single frame: the low nibble is the length, e.g. "7E8 06 41 00 BE 3F A8 13 00"
                // yields "4100BE3FA813" and drops the padding.
                int length = pci & 0xF;
                if (length < 2 || length > 7 || words.size() < length + 1) {
                    throw new IOException("Unvollständige CAN-Antwort");
                }
                complete = String.join("", words.subList(1, length + 1));
            } else if ((pci & 0xF0) == 0x10) {
                // A second first frame from an ECU whose message is still open is rejected.
                if (words.size() < 3 || messages.containsKey(ecu)) {
                    throw new IOException("Ungültige CAN-Folge");
                }
                // First frame: a 12-bit length from the low nibble and the next byte, e.g. "10 0A"
                // means 10 bytes. The bytes after the length byte start the buffer, and the next
                // consecutive frame must carry index 1.
                int length = ((pci & 0xF) << 8) | Integer.parseInt(words.get(1), 16);
                if (length < 8 || length > 64) {
                    throw new IOException("Ungültige CAN-Antwortlänge");
                }
                expectedLengths.put(ecu, length);
                nextIndices.put(ecu, 1);
                messages.put(ecu, new ArrayList<>(words.subList(2, words.size())));
                continue;
            } else if ((pci & 0xF0) == 0x20) {
                List<String> data = messages.get(ecu);
                // Consecutive frames must arrive in order. The index wraps from 15 to 0 through
                // the & 0xF below.
                if (data == null || (pci & 0xF) != nextIndices.get(ecu)) {
                    throw new IOException("Ungültige CAN-Folge");
                }
                data.addAll(words.subList(1, words.size()));
                nextIndices.put(ecu, (nextIndices.get(ecu) + 1) & 0xF);
                if (data.size() < expectedLengths.get(ecu)) {
                    continue;
                }
                // Once enough bytes have arrived, the message is cut to the announced length,
                // dropping padding, and the ECU's buffer is closed.
                complete = String.join("", data.subList(0, expectedLengths.get(ecu)));
                messages.remove(ecu);
            } else {
                // Other PCI types, such as flow control frames, are ignored.
                continue;
            }
            result.computeIfAbsent(ecu, ignored -> new ArrayList<>()).add(complete);
        }
        if (!messages.isEmpty()) {
            throw new IOException("Unvollständige CAN-Antwort");
        }
        return result;
    }

    /**
     * Decodes a combined reply such as "410C1AF80D32". After the 41, it alternates PID byte and
     * data bytes, with lengths taken from the requested values. With 0x0C at 2 bytes and 0x0D at 1
     * byte, offset 2 reads 0C and 1AF8, offset 8 reads 0D and 32, and stops at 12.
     */
    static Map<Integer, Double> decodeBatch(String message, List<SuiteMeasurements.Value> values)
            throws IOException {
        if (message == null
                || !message.matches("[0-9A-F]{4,128}")
                || message.length() % 2 != 0
                || !message.startsWith("41")) {
            throw new IOException("Ungültige Mehrfachantwort");
        }
        Map<Integer, SuiteMeasurements.Value> expected = new HashMap<>();
        for (SuiteMeasurements.Value value : values) {
            expected.put(value.pid(), value);
        }
        Map<Integer, Double> result = new HashMap<>();
        int offset = 2;
        while (offset < message.length()) {
            int pid = Integer.parseInt(message.substring(offset, offset + 2), 16);
            SuiteMeasurements.Value value = expected.get(pid);
            // A PID that was not requested, appears twice, or runs past the end rejects the whole
            // reply.
            if (value == null || result.containsKey(pid) || offset + 2 + value.bytes() * 2 > message.length()) {
                throw new IOException("Unvollständige oder widersprüchliche Mehrfachantwort");
            }
            int end = offset + 2 + value.bytes() * 2;
            int[] bytes = new int[value.bytes()];
            for (int i = 0; i < bytes.length; i++) {
                int start = offset + 2 + i * 2;
                bytes[i] = Integer.parseInt(message.substring(start, start + 2), 16);
            }
            result.put(pid, value.decoder().decode(bytes));
            offset = end;
        }
        // Every requested value must be present, so a reply missing any one of them yields no
        // result at all.
        if (result.size() != values.size()) {
            throw new IOException("Mehrfachantwort ohne alle angeforderten Messwerte");
        }
        return result;
    }

    /**
     * Like payload, but it returns every byte after the 41 and PID marker, up to 64 bytes. Lines
     * from several ECUs must carry the same bytes, and lines that do not start with the marker
     * once whitespace is removed are ignored.
     */
    static byte[] payloadAll(String response, int pid) throws IOException {
        if (response == null || response.length() > 16_384) {
            throw new IOException("Ungültige Antwortlänge");
        }
        String marker = String.format(Locale.ROOT, "41%02X", pid);
        byte[] result = null;
        for (String line : response.replace(">", "").split("[\\r\\n]+")) {
            String compact = line.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
            if (!compact.startsWith(marker)) {
                continue;
            }
            if (!compact.matches("[0-9A-F]+") || compact.length() <= 4 || compact.length() % 2 != 0
                    || compact.length() > 132) {
                throw new IOException("Ungültiger Messwert");
            }
            byte[] bytes = new byte[(compact.length() - 4) / 2];
            for (int i = 0; i < bytes.length; i++) {
                int start = 4 + i * 2;
                bytes[i] = (byte) Integer.parseInt(compact.substring(start, start + 2), 16);
            }
            if (result != null && !Arrays.equals(result, bytes)) {
                throw new IOException("Mehrere Steuergeräte melden unterschiedliche Werte");
            }
            result = bytes;
        }
        if (result == null) {
            throw new IOException("Kein Messwert vom Fahrzeug");
        }
        return result;
    }

    /**
     * Returns exactly the expected number of bytes after the marker; extra bytes are ignored and
     * fewer throw. Matching lines that differ in those bytes are rejected as conflicting ECUs.
     */
    static byte[] payload(String response, int pid, int expected) throws IOException {
        if (response.length() > 16_384) {
            throw new IOException("Ungültige Antwortlänge");
        }
        String marker = String.format(Locale.ROOT, "41%02X", pid);
        byte[] result = null;
        for (String line : response.replace(">", "").split("[\\r\\n]+")) {
            String compact = line.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
            if (!compact.startsWith(marker)) {
                continue;
            }
            if (!compact.matches("[0-9A-F]+") || compact.length() < expected * 2 + 4
                    || compact.length() % 2 != 0) {
                throw new IOException("Unvollständiger Messwert");
            }
            byte[] bytes = new byte[expected];
            for (int i = 0; i < expected; i++) {
                int offset = 4 + i * 2;
                bytes[i] = (byte) Integer.parseInt(compact.substring(offset, offset + 2), 16);
            }
            if (result != null && !Arrays.equals(result, bytes)) {
                throw new IOException("Mehrere Steuergeräte melden unterschiedliche Werte");
            }
            result = bytes;
        }
        if (result == null) {
            throw new IOException("Kein Messwert vom Fahrzeug");
        }
        return result;
    }

    /**
     * Initializes with defaults and lists the supported measurements without any CAN ECU
     * selection.
     */
    static List<SuiteMeasurements.Value> discover(ElmProtocol.Commands io) throws Exception {
        ElmProtocol.initialize(io);
        return supported(io).measurements();
    }

    private static Support supported(ElmProtocol.Commands io) throws Exception {
        Set<Integer> pids = new HashSet<>();
        // Reads the 0100 bitmap and then each further range only if its range PID (0x20, 0x40, and
        // so on) was flagged in the previous map, stopping after 0xE0.
        for (int support = 0; support <= 0xE0 && (support == 0 || pids.contains(support)); support += 0x20) {
            byte[] bits = payload(io.command(String.format(Locale.ROOT, "01%02X", support)), support, 4);
            for (int pid = 1; pid <= 0x20; pid++) {
                // The PID at offset n sits in byte (n-1)/8 at bit 7-((n-1)%8). For PID 0x0C that
                // is byte 1, mask 0x10.
                if ((bits[(pid - 1) / 8] & (1 << (7 - ((pid - 1) % 8)))) != 0) {
                    pids.add(support + pid);
                }
            }
        }
        LinkedHashSet<Integer> advertised = new LinkedHashSet<>(pids);
        // Range PIDs only announce further bitmaps, so they are left out of the advertised set.
        advertised.removeIf(pid -> pid % 0x20 == 0);
        List<SuiteMeasurements.Value> result = new ArrayList<>();
        // Measurements keep the order of SuiteMeasurements.VALUES, not the order in which they
        // were found.
        for (SuiteMeasurements.Value value : SuiteMeasurements.VALUES) {
            if (pids.contains(value.pid())) {
                result.add(value);
            }
        }
        return new Support(List.copyOf(result), Collections.unmodifiableSet(advertised));
    }

    /**
     * A single unfiltered read of one value. Signed bytes become 0 to 255 before decoding, e.g.
     * byte -1 becomes 255.
     */
    static double read(ElmProtocol.Commands io, SuiteMeasurements.Value value) throws Exception {
        byte[] bytes = payload(
                io.command(String.format(Locale.ROOT, "01%02X", value.pid())),
                value.pid(),
                value.bytes());
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            values[i] = bytes[i] & 0xFF;
        }
        return value.decoder().decode(values);
    }

    /**
     * Preferred ECU header on protocols 7 and 9 when it answers the first query.
     */
    private static final String ISO_PHYSICAL_ECU = "18DAF110";

    private record Support(List<SuiteMeasurements.Value> measurements, Set<Integer> advertisedPids) {
    }

    record Session(ElmProtocol.Commands commands,
                   List<SuiteMeasurements.Value> measurements,
                   int protocol,
                   Set<Integer> advertisedPids,
                   String selectedEcu,
                   BatchReader batchReader) {
        /**
         * Builds a session without a batch reader.
         */
        Session(ElmProtocol.Commands commands,
                List<SuiteMeasurements.Value> measurements,
                int protocol,
                Set<Integer> advertisedPids,
                String selectedEcu) {
            this(commands, measurements, protocol, advertisedPids, selectedEcu, null);
        }
    }

    /**
     * Sends several PIDs in one request on CAN protocols. It uses the optimizer when one exists
     * and every value qualifies. After failures it first narrows groups to single-frame size and
     * then disables itself for good.
     */
    static final class BatchReader {
        private final ElmProtocol.Commands io;
        private final int protocol;
        private final String selectedEcu;
        private final ElmLiveOptimizer optimizer;
        /**
         * Once false it is never set true again, so every later batch read returns null.
         */
        private boolean enabled = true;
        /**
         * Set at most once, after a rejected batch that a single frame could not hold.
         */
        private boolean shortFramesOnly;

        BatchReader(ElmProtocol.Commands io, int protocol, String selectedEcu) {
            this.io = io;
            this.protocol = protocol;
            this.selectedEcu = selectedEcu;
            // The optimizer exists only when the channel offers live timing and a physical header
            // is known for this protocol and ECU.
            optimizer = io instanceof LiveTimingCommands timing
                    && LiveTimingCommands.physicalHeader(protocol, selectedEcu) != null
                    ? new ElmLiveOptimizer(timing, protocol, selectedEcu)
                    : null;
        }

        boolean enabled() {
            return enabled;
        }

        boolean optimized(List<SuiteMeasurements.Value> values) {
            return enabled && optimizer != null && optimizer.enabled()
                    && values.stream().allMatch(ElmLiveOptimizer::eligible);
        }

        String optimizationSummary() {
            return optimizer == null ? "" : optimizer.summary();
        }

        Double auxiliary(SuiteMeasurements.Value value) throws Exception {
            return enabled && optimizer != null ? optimizer.auxiliary(value) : null;
        }

        /**
         * Returns how many values from start to request together, at most 6. With the optimizer it
         * counts consecutive eligible values. In short-frame mode it packs values into 7 data
         * bytes. Starting from 1 for the 41 byte, each value adds its PID byte plus its data, so
         * sizes 2, 1, 2 give 4, then 6, then 9, which is too many, so the answer is 2.
         */
        int groupSize(List<SuiteMeasurements.Value> values, int start) {
            if (!enabled || protocol < 6 || protocol > 9 || start >= values.size()) {
                return 1;
            }
            int requested = Math.min(6, values.size() - start);
            if (optimizer != null) {
                if (!ElmLiveOptimizer.eligible(values.get(start))) {
                    return 1;
                }
                int size = 0;
                for (int offset = start; offset < start + requested
                        && ElmLiveOptimizer.eligible(values.get(offset)); offset++) {
                    size++;
                }
                return Math.max(1, size);
            }
            if (!shortFramesOnly) {
                return requested;
            }
            int data = 1;
            int size = 0;
            for (int offset = start; offset < start + requested; offset++) {
                int next = values.get(offset).bytes() + 1;
                if (data + next > 7) {
                    break;
                }
                data += next;
                size++;
            }
            return Math.max(1, size);
        }

        Map<Integer, Double> read(List<SuiteMeasurements.Value> values) throws Exception {
            if (optimized(values)) {
                Map<Integer, Double> result = optimizer.read(values);
                // A failed optimized read turns off the whole batch reader, including the plain
                // batch path.
                if (result == null) {
                    enabled = false;
                }
                return result;
            }
            // Plain batches need 2 to 6 values; the request is "01" followed by each PID, e.g.
            // "010C0D".
            if (!enabled || protocol < 6 || protocol > 9 || values.size() < 2 || values.size() > 6) {
                return null;
            }
            StringBuilder request = new StringBuilder("01");
            for (SuiteMeasurements.Value value : values) {
                request.append(String.format(Locale.ROOT, "%02X", value.pid()));
            }
            if (!ElmProtocol.allowedReadCommand(request.toString())) {
                return null;
            }
            String raw = io.command(request.toString());
            try {
                return decodeSelectedBatch(raw, values);
            } catch (IOException ignored) {
                if (io instanceof LiveTimingCommands timing) {
                    String retry = timing.retryReliable(request.toString());
                    if (retry != null) {
                        try {
                            return decodeSelectedBatch(retry, values);
                        } catch (IOException secondRejection) {
                            // Eine zweite Ablehnung wird wie die erste behandelt.
                        }
                    }
                }
                // A failed batch first switches to short-frame groups if more than two values were
                // sent and they would not fit in one frame; otherwise, batching is disabled.
                int shortSize = shortFrameGroupSize(values);
                if (!shortFramesOnly && values.size() > 2 && values.size() > shortSize) {
                    shortFramesOnly = true;
                } else {
                    enabled = false;
                }
                return null;
            }
        }

        /**
         * Exactly one message from the selected ECU is accepted; none or several reject the reply.
         */
        private Map<Integer, Double> decodeSelectedBatch(String raw, List<SuiteMeasurements.Value> values)
                throws IOException {
            List<String> messages = canMessages(raw, protocol).get(selectedEcu);
            if (messages == null || messages.size() != 1) {
                throw new IOException("Keine eindeutige CAN-Mehrfachantwort");
            }
            return decodeBatch(messages.get(0), values);
        }

        /**
         * Counts how many leading values fit in one frame with the same packing as groupSize. This
         * can be 0 if the first value alone is too long.
         */
        private static int shortFrameGroupSize(List<SuiteMeasurements.Value> values) {
            int data = 1;
            int size = 0;
            for (SuiteMeasurements.Value value : values) {
                if (data + 1 + value.bytes() > 7) {
                    break;
                }
                data += value.bytes() + 1;
                size++;
            }
            return size;
        }
    }
}
