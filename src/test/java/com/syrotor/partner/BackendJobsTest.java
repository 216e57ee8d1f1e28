/*
 * Exercises jobs that pass between ObdActivity and the PartnerBackend through files in the
 * harness's data folder. The test drops a job or command JSON into a folder there, then waits for
 * what the app leaves behind, such as a capture's state.json, a file under
 * diagnostic-commands/received or telemetry events under logger-sessions. Each test first connects
 * the bonded adapter through connect, which grants roles and waits for "Verbunden", so jobs are
 * queued against a connected cockpit. queue stamps every file with this installation's id. read
 * and files turn missing files and folders into empty results, so await conditions simply keep
 * waiting.
 */
package com.syrotor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The jobs between the app and the partner backend: capture, remote commands, telemetry, activity. */
public class BackendJobsTest extends AppHarness {
    /**
     * The VIN that the clear commands must match and the live snapshot must contain; otherCar uses
     * a different one so that it is refused.
     */
    static final String VIN = "WF0XXXGCDX8J12345";
    /**
     * Capture job id; the job's files end up in a folder of that name under development-captures.
     */
    static final String JOB = "7d1e2f30-4a5b-4c6d-8e7f-901a2b3c4d5e";

    @Before public void seenStandby() {
        // Marks the standby setup as seen, so ObdActivity goes straight to connecting instead of
        // stopping at that setup.
        context.getSharedPreferences("ObdActivity", 0).edit().putBoolean("standby_setup_seen", true).commit();
    }

    /** The licence check's answer replaced by the test alone: the backend's obd-access handler grants Pro with these roles. */
    /** ObdActivity opened plainly: the (replaced) access check grants, then it connects the bonded adapter. */
    private ObdActivity connect(String roles) throws Exception {
        // roles is a JSON fragment beginning with a comma, appended to the granted answer, or
        // empty for no extra roles.
        grant(roles);
        app.launch(new Intent(context, ObdActivity.class).putExtra("update_checked", true));
        awaitText("Verbunden", 40);
        return app.activity(ObdActivity.class);
    }

    private void tapLogoTenTimes(Activity activity) {
        // The logo is taken to be the first ImageView that has a click listener.
        View logo = find(activity.getWindow().getDecorView(), view -> view instanceof ImageView && view.hasOnClickListeners());
        // Ten taps open the development dialog, which appears only with the development_capture
        // role.
        for (int i = 0; i < 10; i++) logo.performClick();
    }

    /** Taps the action card with that title ("Fehler lesen\nGespeicherte …"). */
    private void tapCard(String title) {
        // Card texts hold the title, a newline and a subtitle, so matching the title plus a
        // newline skips views whose text merely starts with the title.
        find(top().getWindow().getDecorView(), view -> view instanceof TextView text
                && text.getText().toString().startsWith(title + "\n")).performClick();
    }

    private void queue(String folder, String name, JSONObject json) throws Exception {
        Files.createDirectories(data.resolve(folder));
        // Every queued job carries INSTALLATION so it is addressed to this installation.
        Files.writeString(data.resolve(folder).resolve(name), json.put("installation_id", INSTALLATION).toString());
    }

    private static String read(Path file) {
        try {
            // A missing or unreadable file reads as empty, so contains checks in await conditions
            // stay false until the file appears.
            return Files.readString(file);
        } catch (Exception missing) {
            return "";
        }
    }

    private static long files(Path folder) throws Exception {
        // Counts regular files only, so a subfolder such as received never counts; a missing
        // folder counts as zero.
        if (!Files.isDirectory(folder)) return 0;
        try (Stream<Path> list = Files.list(folder)) {
            return list.filter(Files::isRegularFile).count();
        }
    }

    @Test public void developmentCaptureRunsFromTheBackendAndExportsItsReport() throws Exception {
        // The throttle is a private static of DevelopmentCaptureClient, reached by reflection and
        // cleared before connecting so the first check is not postponed.
        Field throttle = DevelopmentCaptureClient.class.getDeclaredField("nextCheck");
        throttle.setAccessible(true);
        throttle.setLong(null, 0L); // the looper clock restarts with each test, the app's static does not
        ObdActivity obd = connect(",\"administrator_activity\":true,\"development_capture\":true");
        tapLogoTenTimes(obd);
        assertTrue(texts().toString(), shows("RG Entwicklung"));
        // Dismissed so the dialog does not cover the activity tab tapped next.
        ShadowDialog.getLatestDialog().dismiss();
        tap("Aktivität"); // the administrator reads the capture's progress in the activity log

        queue("development-captures", "job.json", new JSONObject().put("id", JOB).put("vin", VIN)
                .put("adapter_address", standin.adapter.AdapterHost.BONDED).put("token", "t0k").put("next_chunk", 0));
        Path job = data.resolve("development-captures").resolve(JOB);
        // Waits until the job's state.json reports completed, then for the app's own completion
        // line.
        await("capture completed", 60, () -> read(job.resolve("state.json")).contains("completed"));
        awaitText("Erfasste Leseabfragen abgeschlossen", 10);
        // Beyond state.json, the job folder must hold at least two more files.
        assertTrue(files(job) > 2);

        Intent create = developmentMenu(obd, 1); // "Letzten Bericht exportieren"
        // Item 1 asks Android for a document to write into, so the test answers the
        // ACTION_CREATE_DOCUMENT request itself.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        Uri target = Uri.parse("content://documents/capture.jsonl");
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        // Output to this content URI lands in exported, so the report written after receiveResult
        // can be read back.
        shadowOf(context.getContentResolver()).registerOutputStream(target, exported);
        shadowOf(obd).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        // The JSON-lines report must contain at least one capture_attempt key.
        assertTrue(exported.toString(StandardCharsets.UTF_8).contains("\"capture_attempt\""));
        // "Erfassung im Backend starten" opens the device's admin page in the portal
        Intent page = developmentMenu(obd, 0);
        // Item 0 opens a portal page under /admin/partner-app-devices/ for this device.
        assertTrue(page.getDataString(), page.getDataString().startsWith(BuildConfig.PORTAL_ORIGIN + "/admin/partner-app-devices/"));
    }

    /** Opens "RG Entwicklung" with ten taps on the logo, picks that item and returns what left the app. */
    private Intent developmentMenu(Activity activity, int item) {
        tapLogoTenTimes(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        app.follow();
        // The item is clicked with its index as both position and id; the last intent leaving the
        // app after follow is what that item started.
        return app.outside.get(app.outside.size() - 1);
    }

    /** Queues a command for this installation and waits until the app has acknowledged it. */
    private void command(String id, String type, JSONObject extra) throws Exception {
        // The return_url points at this access id's diagnostics page on the portal origin.
        queue("diagnostic-commands", id + ".json", extra.put("command_id", id).put("type", type)
                .put("return_url", BuildConfig.PORTAL_ORIGIN + "/customer-app/" + ACCESS_ID + "/diagnostics"));
        Path received = data.resolve("diagnostic-commands/received").resolve(id + ".json");
        // The file appearing under received is the app's acknowledgement of the command.
        await(type + " acknowledged", 20, () -> Files.exists(received));
        // No job file may remain in the queue folder once acknowledged; received is a folder and
        // is not counted.
        assertEquals(0, files(data.resolve("diagnostic-commands")));
    }

    /** Waits for the telemetry event the app sent for that command with that text. */
    private void reported(String commandId, String text) throws Exception {
        await(commandId + ": " + text, 20, () -> {
            // Scans every stored event on each check; a missing logger-sessions folder counts as
            // not yet reported.
            try (Stream<Path> events = Files.list(data.resolve("logger-sessions"))) {
                return events.map(BackendJobsTest::read).anyMatch(event -> event.contains(commandId) && event.contains(text));
            } catch (Exception none) {
                return false;
            }
        });
    }

    @Test public void remoteCommandsReachTheConnectedCockpit() throws Exception {
        connect("");
        command("11111111-1111-4111-8111-111111111111", "read_fault_codes", new JSONObject());
        awaitText("P0133", 20);
        // Exactly one command has been acknowledged so far.
        assertEquals(1, files(data.resolve("diagnostic-commands/received")));

        command("22222222-2222-4222-8222-222222222222", "start_live_values",
                new JSONObject().put("selected_pids", new org.json.JSONArray("[12, 13]")));
        Path snapshot = data.resolve("live-snapshots").resolve(ACCESS_ID + ".json");
        // The snapshot for this access id must hold pid 12 and the connected car's VIN.
        await("live snapshot", 20, () -> read(snapshot).contains("\"pid\":12") && read(snapshot).contains(VIN));

        // While live values go to the backend the cockpit polls fast, so the clears come at once.
        String soon = java.time.OffsetDateTime.now().plusMinutes(10).toString();
        String expired = "44444444-4444-4444-8444-444444444444";
        // An expiry in the past makes the app refuse the clear with an expiry notice.
        command(expired, "clear_fault_codes", new JSONObject().put("expected_vin", VIN).put("expires_at", "2020-01-01T00:00:00Z"));
        reported(expired, "Löschauftrag abgelaufen");
        String otherCar = "55555555-5555-4555-8555-555555555555";
        // A VIN other than the car's makes the app refuse the clear.
        command(otherCar, "clear_fault_codes", new JSONObject().put("expected_vin", "WVWZZZ1JZXW000001").put("expires_at", soon));
        reported(otherCar, "VIN stimmt nicht");
        String clear = "66666666-6666-4666-8666-666666666666";
        command(clear, "clear_fault_codes", new JSONObject().put("expected_vin", VIN).put("expires_at", soon));
        // A valid clear reports an empty fault code list.
        reported(clear, "\"dtcs\":[]");
        // Removing the receipt lets command wait for it again when the same id is queued a second
        // time, which the app refuses as already used.
        Files.delete(data.resolve("diagnostic-commands/received").resolve(clear + ".json"));
        command(clear, "clear_fault_codes", new JSONObject().put("expected_vin", VIN).put("expires_at", soon));
        reported(clear, "bereits verwendet");

        command("33333333-3333-4333-8333-333333333333", "stop_live_values", new JSONObject());
        reported("33333333-3333-4333-8333-333333333333", "Live-Übertragung vom Backend deaktiviert");
        // One second lets a snapshot already under way land before the file is deleted; after
        // three more seconds none may have come back.
        app.run(java.time.Duration.ofSeconds(1)); // a snapshot already under way may still land
        Files.delete(snapshot);
        app.run(java.time.Duration.ofSeconds(3));
        assertTrue(!Files.exists(snapshot));
    }

    private String sessions() {
        // All stored events joined into one string for contains checks; empty while the folder
        // does not exist.
        try (Stream<Path> events = Files.list(data.resolve("logger-sessions"))) {
            return String.join("\n", events.map(BackendJobsTest::read).toList());
        } catch (Exception none) {
            return "";
        }
    }

    @Test public void telemetryIsKeptWhileTheBackendIsDownAndSentLater() throws Exception {
        connect("");
        // Both the attempting and the connected events must be stored before the backend goes
        // down.
        await("attempting and connected events", 10, () -> sessions().contains("\"outcome\":\"attempting\"")
                && sessions().contains("\"outcome\":\"connected\""));
        // With the backend closed, the fault read below still runs, but its telemetry cannot be
        // sent.
        backend.close();
        tapCard("Fehler lesen");
        awaitText("P0133", 20);
        awaitText("Portal: Meldung fehlgeschlagen", 10);
        // The pending folder in the app's files directory keeps unsent events, at least two after
        // this read.
        String[] kept = new java.io.File(context.getFilesDir(), "logger-telemetry-pending").list();
        assertTrue(kept.length >= 2);

        // Restarted over the same data folder, with the roles granted again for it.
        backend = standin.backend.PartnerBackend.start(data);
        grant("");
        tapCard("Fehler lesen");
        // Each kept file must arrive in logger-sessions under the same name once the next read
        // sends the queue.
        await("kept events sent", 40, () -> Stream.of(kept).allMatch(name -> Files.exists(data.resolve("logger-sessions").resolve(name))));
        awaitText(" s bestätigt", 10);
    }

    @Test public void administratorReadsTheAdapterActivity() throws Exception {
        ObdActivity obd = connect(",\"administrator_activity\":true");
        tap("Aktivität");
        // An administrator's activity view shows adapter events instead of the action cards.
        assertTrue(texts().toString(), shows("Adapter-Aktivität") && shows("Fahrzeugantwort empfangen") && !shows("Fehler lesen"));
        tapLogoTenTimes(obd); // development capture needs its own role
        assertTrue(!shows("RG Entwicklung"));
    }
}
