/*
 * Queries the powertrain module through the adapter and turns its reply into a deduplicated list
 * of fault codes. read switches the request header to 7E0, sends 1902FF and passes the reply to
 * parse, then switches the header back to 7DF. parse checks the protocol and reply, takes the 7E8
 * frames from ElmLive.canMessages and decodes each four-byte record. Read or validation failures
 * give an incomplete Result with a message instead of an exception; a failed header restore is the
 * one case that throws.
 */
package com.syrotor.partner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** Reads the enhanced fault store from the Ford PCM. */
final class FordPcmDtcReader {
    static Result read(ElmProtocol.Commands io, int protocol) throws Exception {
        var target = io.command("ATSH7E0");
        if (target == null || !target.toUpperCase(Locale.ROOT).contains("OK") ) return Result.incomplete("Ford-PCM-Adresse vom Adapter nicht bestätigt.");
        Result result;
        // The finally block restores the header even when the query or parse throws; an
        // unconfirmed restore throws an IOException that replaces any result or exception from
        // this try.
        try { result = parse(io.command("1902FF"), protocol); }
        finally {
            var restored = io.command("ATSH7DF");
            if (restored == null || !restored.toUpperCase(Locale.ROOT).contains("OK")) throw new IOException("Ford-PCM-Abfrage: OBD-Adresse nicht wiederhergestellt. Adapter neu verbinden.");
        }
        return result;
    }

    static Result parse(String response, int protocol) {
        if (protocol != 6 && protocol != 8) return Result.incomplete("Ford-PCM-Abfrage für dieses Protokoll nicht freigegeben.");
        if (response == null || response.length() > 16_384) return Result.incomplete("Ford-PCM-Antwort fehlt oder ist zu lang.");
        var normalized = response.toUpperCase(Locale.ROOT);
        if (normalized.contains("NO DATA") || normalized.contains("?") || normalized.contains("ERROR")) return Result.incomplete("Ford-PCM hat die erweiterte Fehlerabfrage nicht bestätigt.");
        try {
            var ecu = ElmLive.canMessages(response, protocol).get("7E8");
            if (ecu == null || ecu.isEmpty()) return Result.incomplete("Keine Ford-PCM-Antwort von 7E8.");
            var codes = new LinkedHashSet<String>();
            for (var payload : ecu) {
                // A negative response ends the whole read, so no partial code list is returned.
                if (payload.matches("7F19(?:11|12|31)")) return Result.incomplete("Ford-PCM unterstützt diese Fehlerabfrage nicht.");
                // Positive 0x19 reply with status mask that may be followed by up
                // to 50 fixed records; malformed tails are rejected (fail closed).
                if (!payload.matches("5902[0-9A-F]{2}(?:[0-9A-F]{8}){0,50}")) return Result.incomplete("Ford-PCM-Antwort unvollständig oder ungültig.");
                // Records start after the six-character prefix and take eight hex characters each,
                // so the regex above keeps every substring in bounds.
                for (int index = 6; index < payload.length(); index += 8) {
                    int b0 = Integer.parseInt(payload.substring(index, index + 2), 16);
                    int b1 = Integer.parseInt(payload.substring(index + 2, index + 4), 16);
                    int failure = Integer.parseInt(payload.substring(index + 4, index + 6), 16);
                    int status = Integer.parseInt(payload.substring(index + 6, index + 8), 16);
                    if (b0 == 0 && b1 == 0 && failure == 0) continue; // no active fault record
                    if (status == 0) return Result.incomplete("Ford-PCM-Fehlerstatus fehlt.");
                    // The top two bits of the first byte pick the letter, the next two a digit,
                    // then the low nibble and the second byte: b0=0xC1, b1=0x23 gives "U0123". The
                    // set drops repeats across frames and keeps first-seen order.
                    codes.add("PCBU".charAt(b0 >> 6) + String.format(Locale.ROOT, "%d%X%02X",
                            (b0 >> 4) & 3, b0 & 0xf, b1));
                }
            }
            return new Result(true, new ArrayList<>(codes), "Ford-PCM: " + codes.size() + " Fehlercodes gelesen.");
        } catch (IOException | RuntimeException unreadable) {
            return Result.incomplete("Ford-PCM-Antwort unvollständig oder ungültig.");
        }
    }

    record Result(boolean complete, List<String> codes, String message) {
        static Result incomplete(String message) { return new Result(false, Collections.emptyList(), message); }
    }
}
