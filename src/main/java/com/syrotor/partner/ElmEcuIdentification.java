/*
 * Reads the part number that the engine control unit reports under request 22F187. It first
 * switches the 29-bit CAN header, checks that the engine unit is the only responder, then sends
 * the request. The header is always restored in a finally block. The reply is then reassembled
 * from ISO-TP frames, checked for the positive-response prefix and validated as ASCII text.
 */
package com.syrotor.partner;

import java.util.ArrayList;

/**
 * Reads the marked engine control unit's part number over direct ELM OBD CAN.
 */
final class ElmEcuIdentification {
    private ElmEcuIdentification() {}

    static String readEnginePartNumber(ElmProtocol.Commands commands, ElmLive.Session session) throws Exception {
        // Any other protocol or selected unit returns null without sending a command.
        if (session.protocol() != 7 || !"18DAF110".equals(session.selectedEcu())) return null;
        Exception readError = null;
        try {
            requireOk(commands.command("ATSH18DA10F1"));
            var responses = ElmLive.canResponses(commands.command("0100"), 0, 4, 7);
            // The part number must come from the engine control unit itself.
            if (responses.size() != 1 || !responses.containsKey("18DAF110")) return null;
            return parsePartNumber(commands.command("22F187"));
        } catch (Exception error) {
            readError = error;
            return null;
        } finally {
            try {
                requireOk(commands.command("ATSH18DB33F1"));
            } catch (Exception restoreError) {
                if (readError != null) restoreError.addSuppressed(readError);
                throw restoreError;
            }
        }
    }

    private static void requireOk(String response) throws java.io.IOException {
        // The (?s) flag lets a standalone OK anywhere in a multi-line reply pass.
        if (response == null || !response.toUpperCase(java.util.Locale.ROOT).matches("(?s).*\\bOK\\b.*"))
            throw new java.io.IOException("29-Bit-CAN-Header konnte nicht gesetzt oder wiederhergestellt werden.");
    }

    static String parsePartNumber(String value) throws java.io.IOException {
        // Rejects oversized input and any adapter error marker before parsing, so a reply
        // containing "?" anywhere fails.
        if (value == null || value.length() > 16_384 || value.toUpperCase(java.util.Locale.ROOT).matches("(?s).*(NO DATA|ERROR|STOPPED|UNABLE|BUS BUSY|\\?).*"))
            throw new java.io.IOException("Keine gültige UDS-Antwort.");
        var payload = new ArrayList<Integer>();
        int expected = -1, nextSequence = 1;
        for (var line : value.toUpperCase(java.util.Locale.ROOT).replace(">", "").split("[\\r\\n]+")) {
            line = line.trim();
            if (line.isEmpty() || line.equals("22F187") || line.equals("SEARCHING...")) continue;
            var tokens = line.split("\\s+");
            // The header comes either as one token "18DAF110" or as four tokens "18 DA F1 10"; a
            // line in the second form must join to that same ID.
            int offset = tokens[0].equals("18DAF110") ? 1 : 4;
            if (offset == 4)
                if (tokens.length < 4 || !String.join("", java.util.Arrays.copyOfRange(tokens, 0, 4)).equals("18DAF110"))
                    throw new java.io.IOException("UDS-Antwort stammt nicht vom Motorsteuergerät.");
            if (tokens.length <= offset) throw new java.io.IOException("Leere UDS-Antwort.");
            var bytes = new ArrayList<Integer>();
            for (int index = offset; index < tokens.length; index++) {
                if (!tokens[index].matches("[0-9A-F]{2}")) throw new java.io.IOException("Ungültiger UDS-Frame.");
                bytes.add(Integer.parseInt(tokens[index], 16));
            }
            // ISO-TP: single frame, first frame, then consecutive frames.
            int control = bytes.get(0);
            if ((control & 0xF0) == 0 && expected < 0) {
                expected = control & 0xF;
                // A single frame's low nibble is its length: it must cover the three-byte response
                // prefix plus data and fit in the frame.
                if (expected < 4 || expected > 7 || bytes.size() < expected + 1) throw new java.io.IOException("Unvollständige UDS-Antwort.");
                payload.addAll(bytes.subList(1, expected + 1));
            } else if ((control & 0xF0) == 0x10 && expected < 0) {
                if (bytes.size() < 3) throw new java.io.IOException("Unvollständige UDS-Antwort.");
                // The first frame carries a 12-bit length: "10 0E" gives 14, so its six remaining
                // bytes start the payload and two consecutive frames follow.
                expected = ((control & 0xF) << 8) | bytes.get(1);
                if (expected < 8 || expected > 64) throw new java.io.IOException("Ungültige UDS-Länge.");
                payload.addAll(bytes.subList(2, bytes.size()));
            } else if ((control & 0xF0) == 0x20 && expected > 0 && payload.size() < expected) {
                if ((control & 0xF) != nextSequence) throw new java.io.IOException("Falsche UDS-Framefolge.");
                // Sequence numbers run 1 to 15 and then wrap to 0.
                nextSequence = (nextSequence + 1) & 0xF;
                payload.addAll(bytes.subList(1, bytes.size()));
            } else {
                throw new java.io.IOException("Widersprüchliche UDS-Antwort.");
            }
        }
        // A frame after the payload is full, or any frame after a single frame, is caught above as
        // contradictory.
        if (expected < 4 || payload.size() < expected) throw new java.io.IOException("Unvollständige UDS-Antwort.");
        // Drops padding bytes that the last consecutive frame may carry beyond the declared
        // length.
        payload = new ArrayList<>(payload.subList(0, expected));
        if (payload.get(0) != 0x62 || payload.get(1) != 0xF1 || payload.get(2) != 0x87) throw new java.io.IOException("UDS-Teilenummer wurde nicht bestätigt.");
        var bytes = new byte[payload.size() - 3];
        for (int index = 0; index < bytes.length; index++) bytes[index] = (byte) payload.get(index + 3).intValue();
        var text = new String(bytes, java.nio.charset.StandardCharsets.US_ASCII).replace("\0", "").trim();
        // The text left after removing NUL characters and trimming must be 5 to 32 characters from
        // this set.
        if (!text.matches("[A-Z0-9._/-]{5,32}")) throw new java.io.IOException("Ungültige Steuergeräteteilenummer.");
        return text;
    }
}
