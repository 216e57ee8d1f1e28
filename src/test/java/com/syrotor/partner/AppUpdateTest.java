/*
 * Runs the in-app update flow under Robolectric against a PartnerBackend started once for the
 * class over a temporary folder whose release subfolder holds release.json and the APK. The
 * @BeforeClass step fills that folder before the backend starts, and each test rewrites the APK so
 * a change made by one test does not carry into the next. updateFromPrompt drives the prompt's
 * "Jetzt aktualisieren" button into AppUpdateActivity and pumps it until it finishes or offers a
 * retry. installerAnswers builds on it by sending the installer's status through the result
 * PendingIntent. Robolectric records activity starts rather than performing them, so each step
 * reads the next started intent and builds that activity by hand.
 */
package com.syrotor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.PartnerBackend;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * The file name carries the same version as release.json's versionName, which the prompt shows
     * as "VERSION 0.4.120-beta".
     */
    private static final String APK = "partner-0.4.120-beta.apk";
    private static Path release;
    private static PartnerBackend backend;
    private Application app;

    @BeforeClass
    public static void start() throws Exception {
        // Root folder handed to PartnerBackend.start; only its release subfolder is filled here.
        Path data = Files.createTempDirectory("backend");
        release = Files.createDirectories(data.resolve("release"));
        Files.writeString(release.resolve("release.json"),
                "{\"versionCode\":133,\"versionName\":\"0.4.120-beta\"}");
        // Started only after release.json exists, and closed once in stop after all tests.
        backend = PartnerBackend.start(data);
    }

    @AfterClass
    public static void stop() {
        backend.close();
    }

    @Before
    public void apk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Deleting first removes the symbolic link that wrongHashInstallsNothing leaves behind;
        // writing through the link would follow it instead of replacing it.
        Files.deleteIfExists(release.resolve(APK));
        Files.write(release.resolve(APK), "PK partner 0.4.120-beta".getBytes());
    }

    @Test
    public void updateCheckBeforeASearchOpensThePrompt() throws Exception {
        standin.start.AppStart phone = new standin.start.AppStart();
        phone.launch(new Intent(app, ObdActivity.class).putExtra("verified_obd_tier", "obd"));
        // Polls at most 100 rounds of 100 ms of AppStart time until the prompt activity exists; if
        // it never appears, prompt stays null and the checks below fail.
        for (int i = 0; i < 100 && phone.activity(AppUpdatePromptActivity.class) == null; i++) {
            phone.run(java.time.Duration.ofMillis(100));
        }
        AppUpdatePromptActivity prompt = phone.activity(AppUpdatePromptActivity.class);
        // The prompt takes the place of ObdActivity rather than opening above it.
        assertTrue(phone.activity(ObdActivity.class) == null);
        List<String> shown = standin.start.AppStart.visibleTexts(prompt);
        // Order is checked for the first two texts only; the rest are checked by containment.
        assertEquals(List.of("PARTNER PERFORMANCE CENTER", "Update verfügbar"), shown.subList(0, 2));
        assertTrue(shown.containsAll(List.of("VERSION 0.4.120-beta", "Jetzt aktualisieren", "Später")));
        assertTrue(AppHarness.find(prompt.getWindow().getDecorView(), android.widget.ImageView.class::isInstance) != null);
    }

    @Test
    public void updateNowDownloadsVerifiesAndCommitsAnInstallSession() throws Exception {
        AppUpdateActivity update = updateFromPrompt();
        // Finishing is how the update screen ends after committing the session; the failure path
        // keeps it open.
        assertTrue(update.isFinishing());
        List<PackageInstaller.SessionInfo> sessions = installer().getAllSessions();
        // Exactly one session, owned by the app's own package.
        assertEquals(1, sessions.size());
        assertEquals(app.getPackageName(), sessions.get(0).getAppPackageName());
        // The committed session reports to the result screen.
        assertEquals(AppUpdateResultActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void installerSuccessRelaunchesTheApp() throws Exception {
        installerAnswers(PackageInstaller.STATUS_SUCCESS);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(PartnerLauncherActivity.class.getName(), start.getComponent().getClassName());
        // Bitwise test, since the intent may carry other flags beside FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void installerFailureOffersARetry() throws Exception {
        Activity result = installerAnswers(PackageInstaller.STATUS_FAILURE);
        // A failure status leaves the result screen with a retry button, which starts
        // AppUpdateActivity again.
        click(result, "Update erneut starten");
        assertEquals(AppUpdateActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongHashInstallsNothing() throws Exception {
        // Each read of the kernel's random UUID differs, so the APK changes between the catalog's
        // hash and the download.
        Files.delete(release.resolve(APK));
        // The earlier delete leaves the path free, so createSymbolicLink does not meet an existing
        // file.
        Files.createSymbolicLink(release.resolve(APK), Path.of("/proc/sys/kernel/random/uuid"));
        AppUpdateActivity update = updateFromPrompt();
        // Still open after the pump loop, so the loop ended on the retry button rather than on
        // finishing.
        assertFalse(update.isFinishing());
        assertTrue(installer().getAllSessions().isEmpty());
        assertFalse(views(update, "Die Prüfsumme des Updates stimmt nicht").isEmpty());
        assertFalse(views(update, "Update erneut starten").isEmpty());
        assertFalse(views(update, "Zur App").isEmpty());
    }

    @Test
    public void laterOpensThePortalWithoutConnecting() {
        Activity prompt = Robolectric.buildActivity(AppUpdatePromptActivity.class,
                new Intent().putExtra("version_name", "0.4.120-beta")).setup().get();
        click(prompt, "Später");
        Intent portal = shadowOf(app).getNextStartedActivity();
        assertEquals(PartnerLauncherActivity.class.getName(), portal.getComponent().getClassName());
        // "Später" goes to the portal's mobile-app page with auto-connect suppressed, then closes
        // the prompt.
        assertEquals(BuildConfig.PORTAL_ORIGIN + "/mobile-app", portal.getDataString());
        assertTrue(portal.getBooleanExtra("suppress_auto_connect", false));
        assertTrue(prompt.isFinishing());
    }

    /** Taps "Jetzt aktualisieren" and runs the update screen until it finishes or offers a retry. */
    private AppUpdateActivity updateFromPrompt() throws Exception {
        Activity prompt = Robolectric.buildActivity(AppUpdatePromptActivity.class,
                new Intent().putExtra("version_name", "0.4.120-beta")).setup().get();
        click(prompt, "Jetzt aktualisieren");
        // The prompt's click only records a start; the update activity is built from that recorded
        // intent.
        AppUpdateActivity update = Robolectric.buildActivity(AppUpdateActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Up to 500 rounds of 20 ms of real time, about 10 s, with the main looper idled after
        // each sleep so results posted to it are delivered.
        for (int i = 0; i < 500 && !update.isFinishing()
                && views(update, "Update erneut starten").isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return update;
    }

    /** Commits an update, then answers through its PendingIntent, filling in the status. */
    private Activity installerAnswers(int status) throws Exception {
        updateFromPrompt();
        // Robolectric's commit reports at once, without a status; the installer's answer follows.
        shadowOf(app).getNextStartedActivity();
        // FLAG_NO_CREATE returns the PendingIntent the update registered for
        // AppUpdateResultActivity with request code 0, or null if there is none, which makes send
        // throw; FLAG_MUTABLE lets the fill-in intent add EXTRA_STATUS.
        PendingIntent.getActivity(app, 0, new Intent(app, AppUpdateResultActivity.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                .send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status));
        // The send only records a start; the result activity is built from it so its views exist
        // for the caller.
        return Robolectric.buildActivity(AppUpdateResultActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private PackageInstaller installer() {
        return app.getPackageManager().getPackageInstaller();
    }

    private static List<View> views(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, ignoring case, anywhere
        // under the decor view.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    private static void click(Activity activity, String text) {
        // Clicks the first match; with no match get(0) throws IndexOutOfBoundsException and the
        // test fails there.
        views(activity, text).get(0).performClick();
    }
}
