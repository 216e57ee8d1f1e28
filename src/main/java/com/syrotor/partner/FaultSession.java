/*
 * Gates the clearing of stored fault codes behind a complete read. read collects the standard
 * codes and, for a VIN starting with "WF0" on protocol 6 or 8, the Ford PCM codes too, and only
 * then sets the eligible flag. readPending can enable clearing when pending codes exist. A
 * diagnostic sweep or any clear attempt resets the flags, so clear always needs a fresh read
 * first. clear checks that the vehicle is standing with the engine off, sends the command with
 * headers off, checks the mode 04 acknowledgement and reads the codes again.
 */
package com.syrotor.partner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

final class FaultSession {
    private final ElmProtocol.Commands io;
    private final ElmProtocol.Commands live;
    private final int protocol;
    private final ClearCommand clear;
    private final String vin;
    private final boolean fordPcmRequired;
    private boolean eligible;
    private boolean storedRead;
    /**
     * Starts as complete with no codes; read replaces it so that completeness depends on whether a
     * PCM read is required.
     */
    private FordPcmDtcReader.Result pcm = new FordPcmDtcReader.Result(true, List.of(), "");
    private List<String> standardCodes = List.of();

    FaultSession(ElmProtocol.Commands io, ElmProtocol.Commands live, int protocol, ClearCommand clear) {
        this(io, live, protocol, clear, null);
    }

    FaultSession(ElmProtocol.Commands io, ElmProtocol.Commands live, int protocol, ClearCommand clear, String vin) {
        this.io = io;
        this.live = live;
        this.protocol = protocol;
        this.clear = clear;
        this.vin = vin;
        fordPcmRequired = vin != null && vin.startsWith("WF0")
                && (protocol == 6 || protocol == 8);
    }

    List<String> read() throws Exception {
        // The flags reset before any I/O, so a read that throws leaves clearing disabled.
        eligible = storedRead = false;
        pcm = new FordPcmDtcReader.Result(!fordPcmRequired, List.of(), "");
        standardCodes = List.of();
        List<String> codes = ElmProtocol.readConnected(io, protocol);
        standardCodes = List.copyOf(codes);
        if (fordPcmRequired) pcm = FordPcmDtcReader.read(io, protocol);
        storedRead = true;
        // Only standard stored codes make clearing possible here; PCM codes alone do not.
        eligible = complete() && !codes.isEmpty();
        // Standard codes come first, and PCM codes already among them are dropped.
        LinkedHashSet<String> combined = new LinkedHashSet<>(codes);
        combined.addAll(pcm.codes());
        return new ArrayList<>(combined);
    }

    boolean complete() {
        return storedRead && pcm.complete();
    }

    boolean fordPcmRequired() {
        return fordPcmRequired;
    }

    List<String> standardCodes() {
        return standardCodes;
    }

    FordPcmDtcReader.Result pcm() {
        return pcm;
    }

    DtcDiagnosticSweep.Report readDiagnosticSweep() {
        // A sweep invalidates the earlier read; read must run again before clearing.
        eligible = storedRead = false;
        return DtcDiagnosticSweep.read(io, protocol, vin);
    }

    List<String> readPending() throws Exception {
        if (!storedRead) throw new IOException("Gespeicherte Fehler zuerst lesen.");
        var codes = ElmProtocol.readPendingConnected(io, protocol);
        // Non-empty pending codes can enable clearing, but an empty pending list never revokes
        // eligibility set by read.
        eligible = complete() && (eligible || !codes.isEmpty());
        return codes;
    }

    boolean canClear() {
        return eligible;
    }

    List<String> clear(boolean confirmed) throws Exception {
        if (!confirmed || !eligible || !complete())
            throw new IOException("Fehler zuerst vollständig lesen und Löschen bestätigen.");
        // Eligibility is consumed before the attempt, so any failure below also requires a new
        // read.
        eligible = storedRead = false;
        if (io instanceof LiveTimingCommands timing) timing.preferFast(false);
        byte[] rpm = ElmLive.payload(live.command("010C"), 0x0C, 2);
        byte[] speed = ElmLive.payload(live.command("010D"), 0x0D, 1);
        // RPM (2 bytes) and speed (1 byte) must both be zero, read through the live channel.
        if (rpm[0] != 0 || rpm[1] != 0 || speed[0] != 0)
            throw new IOException("Zum Löschen muss das Fahrzeug stehen und der Motor aus sein. Zündung eingeschaltet lassen.");
        if (!io.command("ATH0").contains("OK")) throw new IOException("Löschen nicht vorbereitet.");
        try {
            verifyAcknowledgement(clear.send());
        } finally {
            // Headers are switched back on for protocol 6 and above even if sending or checking
            // the clear fails.
            if (protocol >= 6) io.command("ATH1");
        }
        return read();
    }

    /**
     * Accepts only lines of "44" followed by zero or more "00" pairs, e.g. "44 00". The echoed
     * "04", blank lines and "SEARCHING..." are skipped, and at least one acknowledging line is
     * required.
     */
    static void verifyAcknowledgement(String response) throws IOException {
        if (response.length() > 16_384) throw new IOException("Ungültige Löschantwort.");
        boolean acknowledged = false;
        for (String line : response.toUpperCase(Locale.ROOT).replace(">", "").split("[\\r\\n]+")) {
            String compact = line.replaceAll("\\s", "");
            if (compact.isEmpty() || compact.equals("04") || compact.equals("SEARCHING...")) continue;
            if (!compact.matches("44(?:00)*"))
                throw new IOException("Löschen wurde nicht eindeutig bestätigt. Fehler erneut lesen.");
            acknowledged = true;
        }
        if (!acknowledged)
            throw new IOException("Keine Löschbestätigung. Fehler erneut lesen.");
    }

    interface ClearCommand {
        String send() throws Exception;
    }
}
