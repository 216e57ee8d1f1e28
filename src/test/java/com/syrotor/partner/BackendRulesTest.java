/*
 * Checks the rules beneath the backend jobs by calling RemoteDiagnosticCommands, LoggerTelemetry
 * and DevelopmentCaptureClient directly rather than through a running cockpit. poll writes a
 * single command as diagnostic-commands/next.json, resets the static back-off and starts one
 * check. It then waits on the class's own static fields, so the test sees what the source activity
 * was asked to start without anything starting. Refused commands must leave next.json in place,
 * while an accepted one is moved under received. Telemetry cases watch uploadHealth and the app's
 * pending folder; capture cases feed parse one valid job, then copies with one field spoiled each.
 */
package com.syrotor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.adapter.AdapterHost;

/** The rules the backend jobs rest on: command checks, telemetry queue and health, capture jobs. */
public class BackendRulesTest extends AppHarness {
    static final String VIN = "WF0XXXGCDX8J12345";
    /**
     * The return_url every accepted command must carry: this access id's diagnostics page on the
     * portal origin.
     */
    static final String PAGE = BuildConfig.PORTAL_ORIGIN + "/customer-app/" + ACCESS_ID + "/diagnostics";

    /**
     * Builds a command addressed to this installation; callers add type-specific fields with put.
     */
    private static JSONObject command(String id, String type, String page) throws Exception {
        return new JSONObject().put("installation_id", INSTALLATION).put("command_id", id).put("type", type)
                .put("return_url", page);
    }

    /** One poll by the source with only this command queued: what it started, or null. */
    private Intent poll(Activity source, JSONObject command) throws Exception {
        // Overwriting next.json on each call leaves only this command queued.
        Files.createDirectories(data.resolve("diagnostic-commands"));
        Files.writeString(data.resolve("diagnostic-commands/next.json"), command.toString());
        // Both statics are private, so they are read and reset by reflection.
        Field backoff = RemoteDiagnosticCommands.class.getDeclaredField("nextAllowedAt");
        Field checking = RemoteDiagnosticCommands.class.getDeclaredField("CHECKING");
        backoff.setAccessible(true);
        checking.setAccessible(true);
        backoff.setLong(null, 0L); // the back-off after a refused command is meant; each case polls at once
        RemoteDiagnosticCommands.checkAndLaunch(source, false);
        // Waits without AppStart, which would start what the source asks for.
        for (int tick = 0; tick < 200 && (backoff.getLong(null) == 0L || ((AtomicBoolean) checking.get(null)).get()); tick++) {
            Thread.sleep(50);
        }
        // Runs whatever the check posted to the main looper, such as the start of an activity.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Null when the check started nothing.
        return shadowOf(source).getNextStartedActivity();
    }

    @Test public void remoteCommandsAreCheckedBeforeTheirReceiptIsConfirmed() throws Exception {
        // A bare Activity is enough as the source, since only the intents it starts are read.
        Activity portal = Robolectric.buildActivity(Activity.class).setup().get();
        String id = "77777777-7777-4777-8777-777777777777";
        JSONArray thirteen = new JSONArray();
        // Thirteen pids, 1 through 13, for the refused list case below.
        for (int pid = 1; pid <= 13; pid++) thirteen.put(pid);
        // Each refused command breaks one rule: an id that is not a UUID, an unknown type, a
        // return_url other than PAGE, live values without pids, thirteen pids, pid 256, or a VIN
        // holding the letter O, which VINs never use.
        for (JSONObject refused : List.of(
                command("kein-auftrag", "read_fault_codes", PAGE),
                command(id, "delete_all", PAGE),
                command(id, "read_fault_codes", "https://api.portal.example/customer-app/" + ACCESS_ID + "/diagnostics"),
                command(id, "start_live_values", PAGE),
                command(id, "start_live_values", PAGE).put("selected_pids", thirteen),
                command(id, "start_live_values", PAGE).put("selected_pids", new JSONArray("[12, 256]")),
                command(id, "clear_fault_codes", PAGE).put("expected_vin", "WF0XXXGCDX8J1234O"))) {
            assertNull(refused.toString(), poll(portal, refused));
            // The file staying in place shows the receipt was not confirmed.
            assertTrue("not confirmed: " + refused, Files.exists(data.resolve("diagnostic-commands/next.json")));
        }
        Intent started = poll(portal, command(id, "start_live_values", PAGE).put("selected_pids", new JSONArray("[12, 13]")));
        assertEquals(ObdActivity.class.getName(), started.getComponent().getClassName());
        // The pids arrive as one comma-joined string, "12,13".
        assertEquals(List.of(PAGE, id, "12,13"), List.of(started.getStringExtra("return_url"),
                started.getStringExtra("command_id"), started.getStringExtra("selected_pids")));
        // Accepting moves next.json under received.
        assertTrue(Files.exists(data.resolve("diagnostic-commands/received/next.json")));
    }

    private void upload(String eventId) {
        // The status line holds a device address, a network address and the VIN, which the stored
        // event must show replaced by placeholders.
        LoggerTelemetry.upload(context, eventId, "connected", "bluetooth_classic", "OBDII", AdapterHost.BONDED,
                ACCESS_ID, 6, 0L, 0L, List.of(12), List.of("Adapter 00:1d:a5:68:98:8a an 192.168.0.10:35000 · " + VIN),
                VIN, List.of(), null);
    }

    private String[] kept() {
        String[] names = new File(context.getFilesDir(), "logger-telemetry-pending").list();
        // list() returns null when the folder does not exist, which counts as nothing kept.
        return names == null ? new String[0] : names;
    }

    @Test public void telemetryDropsRefusedEventsKeepsUnsentOnesAndReportsItsHealth() throws Exception {
        upload("kein-ereignis"); // the backend refuses it (400): dropped, not resent, and noted
        // The refusal is recorded as the issue "HTTP 400".
        await("refusal noted", 10, () -> "HTTP 400".equals(LoggerTelemetry.uploadHealth(context).issue()));
        await("refused event dropped", 5, () -> kept().length == 0);

        String id = UUID.randomUUID().toString();
        upload(id); // the next accepted event carries the notice, which clears the issue
        await("accepted", 10, () -> LoggerTelemetry.uploadHealth(context).issue().isEmpty());
        String stored = Files.readString(data.resolve("logger-sessions").resolve(id + ".json"));
        // The notice counts the one earlier attempt, and the addresses and VIN appear as [device],
        // [network] and [vin].
        assertTrue(stored, stored.contains("Portal-Upload zuvor fehlgeschlagen: HTTP 400 (1 Versuche)")
                && stored.contains("Adapter [device] an [network] · [vin]") && !stored.contains("98:8a"));
        // Acceptance also resets the failure count to zero.
        assertEquals(0, LoggerTelemetry.uploadHealth(context).failures());

        backend.close(); // unreachable: every event is kept, the newest 50 of them
        // 52 uploads against a closed backend: each counts as a failure, while the pending folder
        // ends at 50 files.
        for (int i = 0; i < 52; i++) upload(UUID.randomUUID().toString());
        await("failures counted", 20, () -> LoggerTelemetry.uploadHealth(context).failures() == 52);
        assertEquals(50, kept().length);
    }

    @Test public void captureJobsAreTakenOnlyWhenEveryFieldHolds() throws Exception {
        // A valid job; trigger first_vehicle_connection makes it automatic, and deep, the cursor
        // and the targets must come back as given.
        JSONObject job = new JSONObject().put("id", "7d1e2f30-4a5b-4c6d-8e7f-901a2b3c4d5e").put("vin", VIN)
                .put("adapter_address", AdapterHost.BONDED).put("token", "t0k").put("next_chunk", 3).put("deep", true)
                .put("trigger", "first_vehicle_connection")
                .put("cursor", cursor(true, 1, 22, 0x10000))
                .put("context", new JSONObject().put("targets", new JSONArray("[\"7E8\", \"functional\"]")));
        DevelopmentCaptureClient.Job parsed = DevelopmentCaptureClient.parse(job.toString());
        assertTrue(parsed.deep() && parsed.automatic());
        assertEquals(new ElmDevelopmentScan.Cursor(true, 1, 22, 0x10000), parsed.cursor());
        assertEquals(List.of("7E8", "functional"), parsed.targets());
        // With trigger admin and a null cursor, the parsed cursor falls back to Cursor.initial().
        assertEquals(ElmDevelopmentScan.Cursor.initial(), DevelopmentCaptureClient.parse(
                new JSONObject(job.toString()).put("trigger", "admin").put("cursor", JSONObject.NULL).toString()).cursor());

        JSONArray nine = new JSONArray();
        for (int i = 0; i < 9; i++) nine.put("functional");
        // Each pair replaces one field of the valid job, and every such copy must be refused.
        Object[][] spoiled = {
                {"id", "7d1e2f30"}, {"vin", "WF0XXXGCDX8J1234I"}, {"adapter_address", "00:1d:a5:68:98:8a"},
                {"token", ""}, {"next_chunk", 40_001}, {"cursor", cursor(true, 0, 21, 0x101)},
                {"cursor", cursor(true, 9, 21, 0)}, {"cursor", cursor(true, 0, 23, 0)},
                {"context", new JSONObject().put("targets", new JSONArray("[\"7E0\"]"))},
                {"context", new JSONObject().put("targets", nine)}};
        for (Object[] change : spoiled) {
            try {
                // Copies the valid job before the change, so each case spoils only one field.
                DevelopmentCaptureClient.parse(new JSONObject(job.toString()).put((String) change[0], change[1]).toString());
                // fail throws AssertionError, an Error rather than an Exception, so the catch
                // below does not swallow it.
                fail("taken with " + change[0] + " = " + change[1]);
            } catch (Exception refused) {
                // expected
            }
        }
    }

    private static JSONObject cursor(boolean standard, int target, int service, int next) throws Exception {
        // The field names parse reads from the cursor object.
        return new JSONObject().put("standard_complete", standard).put("target_index", target)
                .put("service", service).put("next_id", next);
    }
}
