/*
 * Runs the stored, pending and permanent fault-code reads in that order through one recording
 * wrapper, then a PCM read when the VIN prefix and protocol match. Each attempt adds one Check
 * holding its codes, a cleaned reply sample and a short note. Report merges these checks into a
 * code list, a completeness verdict and log lines.
 */
package com.syrotor.partner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class DtcDiagnosticSweep {
    static Report read(ElmProtocol.Commands commands, int protocol, String vin) {
        var recorded = new RecordingCommands(commands);
        var checks = new ArrayList<Check>();
        // check returns false only on an unexpected exception, which ends the sweep; an
        // unconfirmed reply is recorded and the next mode still runs.
        if (!check(checks, recorded, "Mode 03", "03", source -> ElmProtocol.readConnected(source, protocol)))
            return new Report(checks);
        if (!check(checks, recorded, "Mode 07", "07", source -> ElmProtocol.readPendingConnected(source, protocol)))
            return new Report(checks);
        if (!check(checks, recorded, "Mode 0A", "0A", source -> ElmProtocol.readPermanentConnected(source, protocol)))
            return new Report(checks);
        // A thrown error here becomes an unconfirmed Check, so the Report is still returned.
        if (vin != null && vin.startsWith("WF0") && (protocol == 6 || protocol == 8)) {
            try {
                var ford = FordPcmDtcReader.read(recorded, protocol);
                checks.add(new Check("Ford PCM 19 02 FF", ford.complete(), ford.codes(), recorded.reply("1902FF"), ford.message()));
            } catch (Exception error) {
                checks.add(new Check("Ford PCM 19 02 FF", false, List.of(), recorded.reply("1902FF"), note(error)));
            }
        }
        return new Report(checks);
    }

    /**
     * The mode string picks which recorded reply is attached; a mode never sent gets the default
     * text from RecordingCommands.
     */
    private static boolean check(List<Check> checks, RecordingCommands commands, String method, String mode, Reader reader) {
        try {
            var codes = reader.read(commands);
            checks.add(new Check(method, true, List.copyOf(codes), commands.reply(mode), "bestätigt"));
            return true;
        } catch (ElmProtocol.UnverifiedDiagnosisException e) {
            checks.add(new Check(method, false, List.of(), commands.reply(mode), "Fahrzeugantwort nicht bestätigt"));
            return true;
        } catch (Exception error) {
            checks.add(new Check(method, false, List.of(), commands.reply(mode), note(error)));
            return false;
        }
    }

    private static String sample(String value) {
        if (value == null || value.isBlank()) return "leer";
        // Characters outside digits, capitals, '?', space and '>' become spaces, and line breaks
        // turn into " | ". For example, "43 01\r\n>" becomes "43 01 | >". The result is capped at
        // 450 characters.
        var clean = value.toUpperCase(java.util.Locale.ROOT).replaceAll("[^0-9A-Z? >\\r\\n]", " ").replaceAll("[\\r\\n]+", " | ").replaceAll(" +", " ").trim();
        return clean.substring(0, Math.min(450, clean.length()));
    }

    private static String note(Exception error) {
        var value = error.getMessage();
        if (value == null) return error.getClass().getSimpleName();
        value = value.replaceAll("[\\r\\n\\t]+", " ").trim();
        // Tabs and line breaks are flattened so the note stays on one log line; only the message
        // is cut to 80 characters, not the class name.
        return error.getClass().getSimpleName() + ": " + value.substring(0, Math.min(80, value.length()));
    }

    private interface Reader { List<String> read(ElmProtocol.Commands commands) throws Exception; }
    record Report(List<Check> checks) {
        List<String> codes() {
            var all = new LinkedHashSet<String>();
            // A LinkedHashSet drops codes reported by several modes while keeping first-seen
            // order.
            for (var check : checks) all.addAll(check.codes());
            return new ArrayList<>(all);
        }
        /**
         * An empty sweep never counts as complete.
         */
        boolean complete() { return !checks.isEmpty() && checks.stream().allMatch(Check::confirmed); }
        List<String> events() {
            var events = new ArrayList<String>();
            for (var check : checks) {
                events.add("Lesetest " + check.method() + " · " + (check.confirmed() ? check.codes().size() + " Codes" : "unvollständig") + " · " + check.note());
                var reply = check.response();
                // Splits the reply sample into numbered 90-character parts: a 200-character reply
                // gives parts 1 to 3, the last holding 20 characters.
                for (int offset = 0; offset < reply.length(); offset += 90) events.add("Lesetest " + check.method() + " Antwort " + (offset / 90 + 1) + " · " + reply.substring(offset, Math.min(offset + 90, reply.length())));
            }
            return events;
        }
    }
    record Check(String method, boolean confirmed, List<String> codes, String response, String note) {}
    // Passes commands through and keeps a short sample of the replies to the diagnostic requests.
    private static final class RecordingCommands implements ElmProtocol.Commands {
        private final ElmProtocol.Commands delegate;
        private final Map<String, String> replies = new LinkedHashMap<>();
        RecordingCommands(ElmProtocol.Commands delegate) { this.delegate = delegate; }
        @Override public String command(String command) throws Exception {
            var reply = delegate.command(command);
            // Only exact command strings are sampled, and a repeated command overwrites the
            // earlier sample.
            if (List.of("03", "07", "0A", "1902FF").contains(command)) replies.put(command, sample(reply));
            return reply;
        }
        String reply(String command) { return replies.getOrDefault(command, "keine Antwort"); }
    }
}
