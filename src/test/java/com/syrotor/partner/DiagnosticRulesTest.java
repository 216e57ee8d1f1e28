/*
 * Checks the pure rules the diagnosis screens depend on, without Android. PortalLinkPolicy decides
 * which incoming links stay on the portal origin. ElmProtocol turns raw adapter replies into
 * trouble codes or a VIN, and throws on anything unproven. FaultSession, driven by the scripted
 * Car below, allows clearing only after a complete read on a standing engine. DtcCatalogCrypto
 * refuses catalogs and entries it cannot verify.
 */
package com.syrotor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules the diagnosis jobs rest on; plain JUnit, no Android. */
public class DiagnosticRulesTest {
    static final String PORTAL = BuildConfig.PORTAL_ORIGIN;
    static final String UUID = "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d";

    @Test public void portalLinksAreKeptOnThePortalOrigin() {
        String connect = PORTAL + "/customer-app/" + UUID + "/diagnostics/connect";
        // A connect link for a well-formed UUID maps to its diagnostics page. Writing the default
        // port as ":443" still counts as the same origin.
        assertEquals(PORTAL + "/customer-app/" + UUID + "/diagnostics", PortalLinkPolicy.diagnosticsReturn(PORTAL, connect));
        assertEquals(PORTAL + "/customer-app/" + UUID + "/diagnostics",
                PortalLinkPolicy.diagnosticsReturn(PORTAL, connect.replace(".example/", ".example:443/")));
        // Each refused variant differs from the accepted link in one respect: null, a query, a
        // fragment, a trailing slash, plain http, another port, user info, another host, a
        // non-UUID segment, or a path that is already the diagnostics page.
        for (String refused : new String[] { null, connect + "?x=1", connect + "#codes", connect + "/",
                connect.replace("https:", "http:"), connect.replace(".example/", ".example:8443/"),
                connect.replace("https://", "https://user@"), connect.replace("files.", "evil."),
                PORTAL + "/customer-app/not-a-uuid/diagnostics/connect", PORTAL + "/customer-app/" + UUID + "/diagnostics" })
            assertNull(refused, PortalLinkPolicy.diagnosticsReturn(PORTAL, refused));
        // A foreign or unparsable destination falls back to the portal's /mobile-app page. A
        // same-origin link written in upper case passes through unchanged.
        assertEquals(PORTAL + "/mobile-app", PortalLinkPolicy.destination(PORTAL, "https://evil.example/customer-app"));
        assertEquals(PORTAL + "/mobile-app", PortalLinkPolicy.destination(PORTAL, "not a link"));
        assertEquals(PORTAL.toUpperCase() + "/x?a=1", PortalLinkPolicy.destination(PORTAL, PORTAL.toUpperCase() + "/x?a=1"));
        // With no requested link, the launch page carries the given number as android_version. A
        // foreign link drops back to the bare page without it.
        assertEquals(PORTAL + "/mobile-app?android_version=132", PortalLinkPolicy.launchDestination(PORTAL, null, 132));
        assertEquals(PORTAL + "/mobile-app", PortalLinkPolicy.launchDestination(PORTAL, "https://evil.example/", 132));
        // Only the exact logger connect path qualifies; a trailing slash or null does not.
        assertTrue(PortalLinkPolicy.loggerLink(PORTAL, PORTAL + "/mobile-app/logger/connect"));
        assertFalse(PortalLinkPolicy.loggerLink(PORTAL, PORTAL + "/mobile-app/logger/connect/"));
        assertFalse(PortalLinkPolicy.loggerLink(PORTAL, null));
        // A VIN containing the letter O, or written in lower case, yields no suggestion.
        assertNull(PortalLinkPolicy.ownVehicleSuggestion(PORTAL, "WF0XXXGCDX8J1234O"));
        assertNull(PortalLinkPolicy.ownVehicleSuggestion(PORTAL, "wf0xxxgcdx8j12345"));
    }

    @Test public void troubleCodesAreDecodedFromCanAndOlderBuses() throws IOException {
        // Headerless replies hold code pairs after the mode byte 43. The top two bits of each
        // pair's first byte select P, C, B or U, so 52 34 gives C1234 and 81 23 gives B0123. Zero
        // pairs are padding and are dropped.
        assertEquals(List.of("P0133", "C1234", "B0123", "U0123"),
                ElmProtocol.parse("43 01 33 52 34 81 23\r43 C1 23 00 00 00 00\r\r>", 3));
        // The reply is a CAN multi-frame message. In "10 0A" the 10 marks the first frame and 0A
        // is the length, ten bytes: 43, then the count 04, then four code pairs. The next frame
        // continues with sequence 21, and its trailing zeros are padding.
        assertEquals(List.of("P0133", "P0420", "P0171", "U0123"),
                ElmProtocol.parse("7E8 10 0A 43 04 01 33 04 20\r7E8 21 01 71 C1 23 00 00 00\r>", 6));
        // Codes of several control units merge; a count of zero is a confirmed empty store.
        assertEquals(List.of("P0133"), ElmProtocol.parse("7E8 04 43 01 01 33\r7E9 04 43 01 01 33\r", 6));
        // Here the announced count is 00, so the store is confirmed empty; the parser returns an
        // empty list rather than throwing.
        assertEquals(List.of(), ElmProtocol.parse("7E8 02 43 00\r>", 6));
    }

    @Test public void adapterErrorsAndBrokenFramesAreNeverAFaultFreeCar() {
        // Each of these must throw instead of returning an empty list. Adapter error texts and
        // empty replies count, and so do the malformed frames marked below.
        for (String reply : new String[] { "NO DATA\r>", "CAN ERROR\r>", "?\r>", "BUS BUSY", "STOPPED", "", ">",
                "7E8 10 0A 43 04 01 33 04 20\r7E8 22 01 71 C1 23 00 00 00\r>", // a frame missing
                "7E8 10 0A 43 04 01 33 04 20\r>", // unfinished
                "7E8 06 47 02 01 33 04 20\r>", // the answer to another mode
                "7E8 06 43 03 01 33 04 20\r>" }) // more codes announced than sent
            assertThrows(reply, IOException.class, () -> ElmProtocol.parse(reply, 6));
        // When every command except ATH1 answers NO DATA, the connected read raises the dedicated
        // unverified exception rather than reporting a fault-free car.
        assertThrows(ElmProtocol.UnverifiedDiagnosisException.class,
                () -> ElmProtocol.readConnected(command -> command.equals("ATH1") ? "OK" : "NO DATA", 6));
    }

    @Test public void vinIsAssembledFromItsFrames() throws IOException {
        // The first frame announces 0x14 = 20 bytes: 49 02 01 followed by the 17 VIN characters
        // spread over three frames. The second argument is 6 for headed CAN replies and 3 for
        // headerless ones.
        assertEquals("WF0XXXGCDX8J12345", ElmProtocol.parseVin(
                "7E8 10 14 49 02 01 57 46 30\r7E8 21 58 58 58 47 43 44 58\r7E8 22 38 4A 31 32 33 34 35\r>", 6));
        assertEquals("WF0XXXGCDX8J12345", ElmProtocol.parseVin("49 02 01 00 00 00 57\r49 02 02 46 30 58 58\r"
                + "49 02 03 58 47 43 44\r49 02 04 58 38 4A 31\r49 02 05 32 33 34 35\r", 3));
        // An error text, a lone first frame, a skipped sequence number and only two of five
        // older-bus lines must all throw.
        for (String reply : new String[] { "NO DATA", "7E8 10 14 49 02 01 57 46 30\r>",
                "7E8 10 14 49 02 01 57 46 30\r7E8 22 58 58 58 47 43 44 58\r>",
                "49 02 01 00 00 00 57\r49 02 02 46 30 58 58\r" })
            assertThrows(reply, IOException.class, () -> ElmProtocol.parseVin(reply, reply.startsWith("7E8") ? 6 : 3));
    }

    /** The adapter as FaultSession sees it: fixed replies by command, codes until 04 is sent. */
    static final class Car implements ElmProtocol.Commands {
        /**
         * Replies keyed by command. Anything not listed answers a plain OK.
         */
        final Map<String, String> replies;
        /**
         * Set only by the clear callback in session(). Once true, the three code reads answer with
         * empty stores.
         */
        boolean cleared;
        Car(String rpm, String stored, String pending, String pcm) {
            replies = Map.of("010C", "41 0C " + rpm + "\r>", "010D", "41 0D 00\r>", "ATSH7E0", "OK", "ATSH7DF", "OK",
                    "03", "7E8 " + stored + "\r>", "07", "7E8 " + pending + "\r>", "1902FF", "7E8 " + pcm + "\r>");
        }
        @Override public String command(String command) {
            // Once cleared, 03 and 07 answer 43 00 or 47 00, with the second character of the
            // command forming the reply mode, so the count is zero.
            if (cleared && List.of("03", "07").contains(command)) return "7E8 02 4" + command.charAt(1) + " 00\r>";
            // Once cleared, 1902FF answers with a positive response that lists no codes.
            if (cleared && command.equals("1902FF")) return "7E8 03 59 02 FF\r>";
            return replies.getOrDefault(command, "OK\r>");
        }
        FaultSession session(String vin) {
            // The callback stands in for sending mode 04. It marks the car cleared and returns the
            // positive reply 44.
            return new FaultSession(this, this, 6, () -> { cleared = true; return "44\r>"; }, vin);
        }
    }

    @Test public void faultsAreClearedOnlyAfterACompleteReadOnAStandingCar() throws Exception {
        String codes = "04 43 01 01 33", none = "02 47 00", pcm = "07 59 02 FF 14 50 00 08";
        // The standing car reports 00 00 rpm. It has one stored code and no pending codes, and its
        // PCM reply lists one three-byte code, 14 50 00, that reads as P1450.
        FaultSession session = new Car("00 00", codes, none, pcm).session("WF0XXXGCDX8J12345");
        // Before a read, neither pending codes nor a clear are allowed.
        assertThrows(IOException.class, session::readPending);
        assertThrows(IOException.class, () -> session.clear(true));
        // Stored P0133 and the PCM's P1450 are merged into one list.
        assertEquals(List.of("P0133", "P1450"), session.read());
        // Even after a complete read, clear(false) is refused; only clear(true) proceeds and
        // returns the empty re-read.
        assertThrows(IOException.class, () -> session.clear(false));
        assertEquals(List.of(), session.clear(true));
        assertFalse("a fresh read is needed", session.canClear());

        // Pending codes alone allow clearing; a Ford PCM that does not answer makes no read complete.
        FaultSession pending = new Car("00 00", "02 43 00", "04 47 01 01 71", pcm).session(null);
        // With an empty store the read alone does not enable clearing. A pending code found by
        // readPending then does.
        assertEquals(List.of(), pending.read());
        assertFalse(pending.canClear());
        assertEquals(List.of("P0171"), pending.readPending());
        assertTrue(pending.canClear());
        // The PCM answers 7F 19 11, a negative response. Its stored codes are still returned, but
        // the session is neither complete nor clearable.
        FaultSession silentPcm = new Car("00 00", codes, none, "03 7F 19 11").session("WF0XXXGCDX8J12345");
        assertEquals(List.of("P0133"), silentPcm.read());
        assertFalse(silentPcm.complete() || silentPcm.canClear());

        // A running engine refuses the clear and takes the permission back.
        Car running = new Car("0B B8", codes, none, pcm);
        // The running car reports 0B B8, which is 3000 / 4 = 750 rpm under the standard RPM
        // formula.
        FaultSession engine = running.session(null);
        engine.read();
        // The refusal comes before the clear callback runs, so the car is never marked cleared and
        // the clear permission is withdrawn.
        IOException refused = assertThrows(IOException.class, () -> engine.clear(true));
        assertTrue(refused.getMessage(), refused.getMessage().startsWith("Zum Löschen muss das Fahrzeug stehen"));
        assertFalse(running.cleared || engine.canClear());
        // An acknowledgement passes when it contains 44, even after an echoed command or the
        // adapter's search message.
        for (String reply : new String[] { "44", "04\r44 00\r\r>", "SEARCHING...\r44\r>" }) FaultSession.verifyAcknowledgement(reply);
        // An empty reply, NO DATA, a 7F negative response, or a 44 followed by a negative response
        // all fail.
        for (String reply : new String[] { "", "NO DATA", "7F 04 22\r>", "44\r7F 04 22\r>" })
            assertThrows(reply, IOException.class, () -> FaultSession.verifyAcknowledgement(reply));
    }

    @Test public void aTamperedOrUnsignedCatalogIsRejected() throws Exception {
        // One catalog entry, keyed by the opaque key for the German P0133 text, whose value is not
        // a valid ciphertext.
        Map<String, String> entries = Map.of(DtcCatalogCrypto.opaqueKey("de", "P0133"), "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
        String source = "0".repeat(64);
        // A made-up MAC and an empty MAC are both rejected for the same catalog fields.
        assertFalse(DtcCatalogCrypto.validCatalogMac("de", 1, source, entries, "A".repeat(43)));
        assertFalse(DtcCatalogCrypto.validCatalogMac("de", 1, source, entries, ""));
        // Decrypting the placeholder entry, or a too-short value, fails with a security exception
        // instead of returning text.
        assertThrows(GeneralSecurityException.class, () -> DtcCatalogCrypto.decrypt("de", "P0133", entries.values().iterator().next()));
        assertThrows(GeneralSecurityException.class, () -> DtcCatalogCrypto.decrypt("de", "P0133", "AAAAAAAAAAAA"));
        // Manufacturer codes and malformed codes are never looked up.
        assertNull(DtcCatalogCrypto.opaqueKey("de", "P1450"));
        // Manufacturer codes such as P1450 get no key. A malformed code returns null before any
        // decryption is tried.
        assertNull(DtcCatalogCrypto.decrypt("de", "P0X33", "AAAA"));
        // Normalising trims, upper-cases and cuts the suffix, so " p0300-1a" becomes P0300.
        assertEquals("P0300", DtcCatalogCrypto.normalize(" p0300-1a"));
    }
}
