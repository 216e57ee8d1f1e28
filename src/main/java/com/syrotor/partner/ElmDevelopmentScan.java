/*
 * Runs a resumable, read-only diagnostic scan through an ELM-style adapter and streams each
 * request and its parsed reply to a Sink. run() confirms the expected VIN and zero speed, finds
 * responding ECUs from the 0100 reply, then does a standard pass of adapter info and OBD services
 * before an optional deep sweep of services 21 and 22 per ECU. Scan requests go through query,
 * which enforces the time limit, cancellation, periodic vehicle rechecks and a 100 ms pause. Each
 * recorded entry carries the Cursor a later run can resume from. The target, physicalHeader and
 * cursor fields are shared addressing state, and functional addressing is restored in run's
 * finally block.
 */
package com.syrotor.partner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

final class ElmDevelopmentScan {
    /**
     * Budget for one run: 30 × 60,000 = 1,800,000 ms, measured from started with the injected
     * clock before each query.
     */
    static final long MAX_RUN_MS = 30L * 60_000L;
    private final ElmProtocol.Commands io; private final int protocol; private final String vin; private final String selectedEcu;
    private final Set<Integer> advertised; private final boolean deep; private final Sink sink; private final LongSupplier clock;
    private final ElmProtocol.Pause pause; private final BooleanSupplier channelOpen;
    /**
     * queries counts requests sent through query and triggers a vehicle recheck every 32;
     * longMessages records whether ATAL was accepted, so ATNL is sent on restore.
     */
    private long started; private int queries; private boolean longMessages;
    private Exception restoreFailure;
    /**
     * cursor points past the last entry the sink accepted; target labels entries and filters
     * negative replies in describe; physicalHeader is reapplied after verifyVehicle switches to
     * functional addressing.
     */
    private Cursor cursor; private String target = "functional"; private String physicalHeader;
    private final List<String> expectedTargets;
    /**
     * context is called once with the final target list, entry for each recorded exchange with the
     * Cursor to resume from, and cancelled before each query.
     */
    interface Sink { void context(List<String> targets) throws Exception; void entry(Entry entry, Cursor next) throws Exception; boolean cancelled() throws Exception; }
    /**
     * standardComplete skips the standard pass on resume; targetIndex, service (21 or 22) and
     * nextId locate the next deep-scan request.
     */
    record Cursor(boolean standardComplete, int targetIndex, int service, int nextId) {
        static Cursor initial() { return new Cursor(false, 0, 21, 0); }
    }
    record Decoded(String ecu, String name, String unit, double value) {}
    record Entry(String request, String target, long atMs, long durationMs, String status, String response, Integer negativeCode, List<Decoded> decoded) {}
    record Result(String status, String message, Cursor cursor) {}

    ElmDevelopmentScan(ElmProtocol.Commands io, int protocol, String vin, String selectedEcu, Set<Integer> advertised, boolean deep,
                       Cursor cursor, List<String> expectedTargets, Sink sink, LongSupplier clock, ElmProtocol.Pause pause,
                       BooleanSupplier channelOpen) {
        this.io = io; this.protocol = protocol; this.vin = vin; this.selectedEcu = selectedEcu; this.advertised = advertised;
        this.deep = deep; this.cursor = cursor; this.expectedTargets = expectedTargets; this.sink = sink; this.clock = clock;
        this.pause = pause; this.channelOpen = channelOpen;
    }
    /**
     * Allow-list that readEntry checks before a request reaches the adapter: listed AT commands
     * and headers plus listed read requests, e.g. 010D passes while 04 is rejected.
     */
    static boolean allowed(String c) { return c != null && c.matches("(?:AT(?:I|@1|@2|DP|DPN|RV|H1|AL|NL|SH(?:7E[0-7]|18DA[0-9A-F]{2}F1|7DF|18DB33F1))|(?:01|06|09|21)[0-9A-F]{2}|02[0-9A-F]{2}00|22[0-9A-F]{4}|03|07|0A|0500)"); }
    Result run() {
        started = clock.getAsLong();
        Result outcome;
        // Any exception below becomes a paused result with the current cursor, so the caller can
        // resume after the last recorded entry.
        try {
            if (protocol >= 6) { setting("ATH1"); setting("ATSH" + functionalHeader()); }
            verifyVehicle();
            Entry supports = query("0100", cursor); List<String> targets = new ArrayList<>();
            // Only CAN replies give per-ECU keys; sources that header cannot map are dropped.
            if (protocol >= 6) payloads(supports.response(), protocol).keySet().stream().filter(id -> header(id) != null).forEach(targets::add);
            if (targets.isEmpty() && selectedEcu != null && header(selectedEcu) != null) targets.add(selectedEcu);
            if (targets.isEmpty()) targets.add("functional");
            // The stable sort puts the selected ECU first and keeps the rest in reply order, which
            // fixes what targetIndex refers to.
            targets.sort(Comparator.comparingInt(id -> Objects.equals(id, selectedEcu) ? 0 : 1));
            if (targets.size() > 8) throw new IOException("Mehr als acht OBD-Antwortquellen. Scan pausiert.");
            // On resume the list must equal the one the saved cursor indexes into; otherwise
            // targetIndex would name a different ECU.
            if (!expectedTargets.isEmpty() && !expectedTargets.equals(targets)) throw new IOException("Steuergeräte haben sich geändert. Neuen Scan starten.");
            sink.context(List.copyOf(targets));
            longMessages = query("ATAL", cursor).response().toUpperCase(Locale.ROOT).contains("OK");
            // The standard pass hands the unchanged cursor to every query, so an interrupted pass
            // restarts from the beginning; only the assignment below marks it complete.
            if (!cursor.standardComplete()) {
                for (String c : List.of("ATI", "AT@1", "AT@2", "ATDP", "ATDPN", "ATRV")) query(c, cursor);
                supportedService(1); for (String c : List.of("03", "07", "0A")) query(c, cursor); supportedService(2); supportedService(9);
                // Non-CAN protocols get 0500 instead of the service 06 support pages.
                if (protocol >= 6) supportedService(6); else query("0500", cursor);
                cursor = new Cursor(true, 0, 21, 0);
            }
            // Deep scan: service 21 (one-byte ids) then service 22 (two-byte DIDs) per target; 0x11 = service not supported
            if (deep) for (int ti = cursor.targetIndex(); ti < targets.size(); ti++) {
                target = targets.get(ti); physicalHeader = header(target); if (physicalHeader != null) setting("ATSH"+physicalHeader);
                // Only the resumed target starts at the saved service; later targets start at 21.
                for (int sv = ti == cursor.targetIndex() ? cursor.service() : 21; sv <= 22; sv++) {
                    // nextId applies only to the exact target and service the cursor was saved at.
                    int firstId = ti == cursor.targetIndex() && sv == cursor.service() ? cursor.nextId() : 0; boolean stop = false;
                    // Six fixed DIDs are probed first; a 0x11 negative reply on any of them skips
                    // the whole 22 range for this target. Probes use the current cursor, so a
                    // resume repeats them.
                    if (sv == 22) { for (int did : new int[]{61840, 61831, 61836, 61833, 61824, 61841}) if (Objects.equals(query(String.format(Locale.ROOT,"22%04X", did), cursor).negativeCode(), 0x11)) { stop = true; break; } }
                    int max = sv == 21 ? 0xFF : 0xFFFF;
                    for (int id = firstId; !stop && id <= max; id++) {
                        // Resume point after this request: id+1, or at the end the next service or
                        // target, e.g. id 0xFF in 21 gives (true, ti, 22, 0) and id 0xFFFF in 22
                        // gives (true, ti+1, 21, 0).
                        Cursor next = id < max ? new Cursor(true,ti,sv,id+1) : sv == 21 ? new Cursor(true,ti,22,0) : new Cursor(true,ti+1,21,0);
                        String req = sv == 21 ? String.format(Locale.ROOT,"21%02X",id) : String.format(Locale.ROOT,"22%04X",id);
                        Entry result = query(req, next); if (Objects.equals(result.negativeCode(), 0x11)) stop = true;
                    }
                    // Needed because an early stop leaves cursor at the stopped id; this moves it
                    // to the next service or target.
                    cursor = sv == 21 ? new Cursor(true, ti, 22, 0) : new Cursor(true, ti+1, 21, 0);
                }
            }
            outcome = new Result("completed", "Erfasste Leseabfragen abgeschlossen. Nicht unterstützte Dienste sind im Bericht erkennbar.", cursor);
        } catch (Exception ex) { outcome = new Result("paused", Objects.toString(ex.getMessage(), ex.getClass().getSimpleName()), cursor); }
        // Restore functional addressing and normal message length on the adapter
        finally { if (channelOpen.getAsBoolean()) try { if (protocol >= 6) setting("ATSH" + functionalHeader()); if (longMessages) setting("ATNL"); } catch (Exception ex) { restoreFailure = ex; } }
        // A failed restore overrides both completed and paused outcomes.
        if (restoreFailure != null) return new Result("failed", "OBD-Adressierung konnte nicht wiederhergestellt werden.", cursor);
        return outcome;
    }
    /**
     * Walks support pages 00, 20 … E0 for one mode (mode 2 appends frame 00, e.g. 020C00), then
     * queries each supported PID that is not a page id, in ascending order. Mode 1 merges in
     * advertised PIDs of the page's range. The walk stops unless the next page id is supported or,
     * for mode 1, an advertised PID lies beyond this page; e.g. if 0100 shows only 01–1F, 0120 is
     * never sent.
     */
    private void supportedService(int mode) throws Exception {
        for (int base = 0; base <= 0xE0; base += 0x20) {
            final int page = base;
            String id = String.format(Locale.ROOT,"%02X%02X%s", mode, base, mode == 2 ? "00" : "");
            Set<Integer> found = supported(query(id, cursor).response(), mode, base, protocol); if (mode == 1) advertised.stream().filter(pid -> pid > page && pid <= page + 0x20).forEach(found::add);
            for (int pid : found) if (pid % 0x20 != 0) query(String.format(Locale.ROOT,"%02X%02X%s", mode, pid, mode == 2 ? "00" : ""), cursor);
            if (!found.contains(base + 0x20) && !(mode == 1 && advertised.stream().anyMatch(pid -> pid > page + 0x20))) break;
        }
    }
    /**
     * Throws once the budget is spent or the sink cancels, rechecks the vehicle before requests
     * 32, 64 and so on, then waits 100 ms. The counter rises only after a successful send;
     * verifyVehicle's own requests aren't counted.
     */
    private Entry query(String request, Cursor next) throws Exception {
        if (clock.getAsLong() - started >= MAX_RUN_MS) throw new IOException("30-Minuten-Abschnitt beendet. Im Backend fortsetzen.");
        if (sink.cancelled()) throw new IOException("Datenerfassung abgebrochen.");
        if (queries > 0 && queries % 32 == 0) verifyVehicle(); pause.waitFor(100); Entry entry = send(request,next); queries++; return entry;
    }
    /**
     * cursor advances only after the sink accepts the entry, so it never passes an unrecorded
     * exchange.
     */
    private Entry send(String request, Cursor next) throws Exception { Entry entry = readEntry(request); sink.entry(entry,next); cursor = next; return entry; }
    /**
     * On a transport failure a transport_error entry is recorded at the current cursor before
     * rethrowing, ending run as paused; duration is clamped to 0–60,000 ms.
     */
    private Entry readEntry(String request) throws Exception {
        if (!allowed(request)) throw new IOException("Leseabfrage nicht freigegeben."); long start = clock.getAsLong(); String raw;
        try { raw = io.command(request); } catch (Exception ex) { sink.entry(new Entry(request, target, System.currentTimeMillis(), Math.min(60_000, Math.max(0, clock.getAsLong()-start)), "transport_error", Objects.toString(ex.getMessage(),"Transportfehler"), null, List.of()), cursor); throw ex; }
        return describe(request, target, raw, protocol, Math.min(60_000, Math.max(0, clock.getAsLong()-start)));
    }
    /**
     * Configuration replies are not recorded; any reply without OK aborts the scan.
     */
    private void setting(String command) throws Exception { String response = io.command(command); if (response == null || !response.toUpperCase(Locale.ROOT).contains("OK")) throw new IOException("Adapter lehnt " + command + " ab."); }
    // Confirms the same vehicle (VIN) is connected and standing still (speed 0) before continuing
    private void verifyVehicle() throws Exception {
        // Target and physical header are restored only when both checks pass.
        String previous = target; target = "functional"; if (protocol >= 6) setting("ATSH" + functionalHeader());
        // The VIN reply is compared before recording, so a mismatching reply never reaches the
        // sink.
        Entry vinEntry = readEntry("0902"); if (!vin.equals(ElmProtocol.parseVin(vinEntry.response(), protocol))) throw new IOException("VIN stimmt nicht mehr mit dem Scanauftrag überein.");
        // Sent with the unchanged cursor, so the resume position stays put; on CAN only the
        // selected ECU's reply counts.
        sink.entry(vinEntry, cursor); Entry speed = send("010D", cursor); String selected = protocol >= 6 ? ElmLive.canResponses(speed.response(), 0x0D, 1, protocol).get(selectedEcu) : speed.response();
        if (selected == null || ElmLive.payload(selected, 0x0D, 1)[0] != 0) throw new IOException("Datenerfassung nur bei bestätigtem Fahrzeugstillstand."); target = previous; if (physicalHeader != null) setting("ATSH" + physicalHeader);
    }
    /**
     * Protocols 7 and 9 use the 18DB33F1 functional header, all others 7DF.
     */
    private String functionalHeader() { return protocol == 7 || protocol == 9 ? "18DB33F1" : "7DF"; }
    /**
     * Maps a responder id to its physical request header: 7E8–7EF become 7E0–7E7 (7EA − 8 = 7E2),
     * 18DAF1xx becomes 18DAxxF1; anything else, including functional, gives null.
     */
    static String header(String ecu) { if (ecu != null && ecu.matches("7E[8-9A-F]")) return String.format(Locale.ROOT,"%03X", Integer.parseInt(ecu,16)-8); if (ecu != null && ecu.matches("18DAF1[0-9A-F]{2}")) return "18DA"+ecu.substring(6)+"F1"; return null; }
    /**
     * Groups payloads by source. CAN goes to ElmLive.canMessages, with a parse error giving an
     * empty map. Otherwise even-length hex lines of four or more digits starting with a response
     * byte go under legacy, or under their six-digit header when the byte follows it, e.g.
     * 486B104100BE3FB813 gives key 486B10 and payload 4100BE3FB813.
     */
    static Map<String, List<String>> payloads(String raw, int protocol) {
        if (raw == null) return Map.of(); if (protocol >= 6) try { return ElmLive.canMessages(raw, protocol); } catch (IOException ignored) { return Map.of(); }
        Map<String,List<String>> out = new LinkedHashMap<>();
        for (String line : raw.toUpperCase(Locale.ROOT).replace(">","").split("[\\r\\n]+")) { String value = line.replaceAll("\\s",""); if (!value.matches("[0-9A-F]{4,}") || value.length() % 2 != 0) continue; if (value.matches("^(?:4[1235679A]|61|62|7F).*")) out.computeIfAbsent("legacy", ignored -> new ArrayList<>()).add(value); else if (value.length() > 6 && value.substring(6).matches("^(?:4[1235679A]|61|62|7F).*")) out.computeIfAbsent(value.substring(0,6), ignored -> new ArrayList<>()).add(value.substring(6)); }
        return out;
    }
    /**
     * After the echoed prefix (e.g. 4120, or 420000 for mode 2) eight hex digits form a mask whose
     * top bit means base+1 and bottom bit base+32; mask 80000001 on base 20 gives 21 and 40. All
     * sources are merged.
     */
    static Set<Integer> supported(String raw, int mode, int base, int protocol) {
        Set<Integer> out = new TreeSet<>(); String prefix = String.format(Locale.ROOT,"%02X%02X%s", mode+0x40, base, mode == 2 ? "00" : "");
        for (List<String> messages : payloads(raw, protocol).values()) for (String value : messages) if (value.startsWith(prefix) && value.length() >= prefix.length()+8) { long mask = Long.parseLong(value.substring(prefix.length(), prefix.length()+8),16); for (int i=0;i<32;i++) if ((mask & 1L<<(31-i)) != 0) out.add(base+i+1); }
        return out;
    }
    /**
     * Order matters: AT replies are only adapter_error or response, then NO DATA, then adapter
     * error words, then payloads. Text is capped at 16,384 characters; status stays unparsed if
     * nothing matches.
     */
    static Entry describe(String request, String target, String raw, int protocol, long duration) {
        String response = Objects.toString(raw,""); if (response.length() > 16_384) response = response.substring(0,16_384); String status = "unparsed"; Integer negative = null; List<Decoded> values = new ArrayList<>();
        String upper = response.toUpperCase(Locale.ROOT);
        if (request.startsWith("AT") && (upper.contains("?") || upper.contains("ERROR"))) status = "adapter_error";
        else if (request.startsWith("AT")) status = "response";
        else if (!request.startsWith("AT") && upper.contains("NO DATA")) status = "no_data";
        else if (!request.startsWith("AT") && upper.matches("(?s).*(ERROR|STOPPED|UNABLE|BUFFER FULL|BUS BUSY|\\?).*")) status = "adapter_error";
        else {
            // Positive prefix is service + 0x40 plus the remaining request bytes, e.g. 010D
            // expects 410D and 21A0 expects 61A0.
            int service = Integer.parseInt(request.substring(0,2),16); String positive = String.format(Locale.ROOT,"%02X",service+0x40)+(request.length()>2?request.substring(2):"");
            // A 7F reply for this service counts only under functional addressing or from the
            // source named by target; its code is kept even when status is already response.
            for (Map.Entry<String, List<String>> item : payloads(response, protocol).entrySet()) for (String value : item.getValue()) if (value.startsWith(positive)) { status="response";
                // Four-character service 01 requests are decoded per source with each
                // SuiteMeasurements definition for the PID; failures and non-finite values are
                // dropped without changing status.
                if (service == 1 && request.length() == 4) for (SuiteMeasurements.Value definition : SuiteMeasurements.VALUES) if (definition.pid() == Integer.parseInt(request.substring(2),16)) try { byte[] data = ElmLive.payload(value,definition.pid(),definition.bytes()); int[] numbers = new int[data.length]; for (int i = 0; i < data.length; i++) numbers[i] = data[i] & 0xff; double decoded = definition.decoder().decode(numbers); if (Double.isFinite(decoded)) values.add(new Decoded(item.getKey(),definition.name(),definition.unit(),decoded)); } catch (Exception ignored) {} }
            else if (value.startsWith(String.format(Locale.ROOT,"7F%02X",service)) && value.length() >= 6 && (target.equals("functional") || target.equals(item.getKey()))) { negative=Integer.parseInt(value.substring(4,6),16); if (!status.equals("response")) status="negative"; }
        }
        // The timestamp is wall-clock time while duration comes from the injected clock.
        return new Entry(request,target,System.currentTimeMillis(),duration,status,response,negative,List.copyOf(values));
    }
}
