package com.syrotor.partner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.adapter.AdapterHost;
import standin.backend.PartnerBackend;
import standin.start.AppStart;

/**
 * The phone for the job tests: the backend stand-in on a fresh data folder, the adapter stand-in
 * (a bonded Classic adapter, Wi-Fi routed to the simulator), granted permissions and a kept
 * installation, and the app's activities started as Android would start them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static final String INSTALLATION = "5b1c2d3e-4f50-4617-8293-a4b5c6d7e8f9";
    static final String ACCESS_ID = "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d";
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    protected final AppStart app = new AppStart();
    protected final Application context = RuntimeEnvironment.getApplication();
    protected PartnerBackend backend;
    protected Path data;

    @Before public void phone() throws Exception {
        data = folder.newFolder("backend").toPath();
        backend = PartnerBackend.start(data);
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        context.getSharedPreferences("rg_app", Context.MODE_PRIVATE).edit()
                .putString("installation_id", INSTALLATION).commit();
        AdapterHost.wifi(context);
        adapters();
        register(AdapterHost.BONDED, null);
    }

    /** The adapters the phone finds: the bonded one, unless a test class leaves it out. */
    protected void adapters() {
        AdapterHost.bonded(context);
    }

    /** Registers the adapter on the backend for the portal's access id, with or without a vehicle name. */
    protected void register(String address, String vehicleName) throws Exception {
        Path adapters = data.resolve("adapters.json");
        org.json.JSONObject all = java.nio.file.Files.exists(adapters)
                ? new org.json.JSONObject(java.nio.file.Files.readString(adapters)) : new org.json.JSONObject();
        all.put(address, new org.json.JSONObject().put("customer_access_id", ACCESS_ID)
                .put("vehicle_name", vehicleName == null ? "" : vehicleName).put("vehicle_id", 7));
        java.nio.file.Files.writeString(adapters, all.toString());
    }

    @After public void close() {
        // Ends the activities, so that none of their threads reports into the next test's backend.
        for (var running : app.activities.values()) {
            try {
                running.destroy();
            } catch (RuntimeException alreadyDestroyed) {
                // Nothing left to end.
            }
        }
        backend.close();
    }

    /**
     * Test code alone answers the licence check with a paid tier: a more specific handler for
     * obd-access on the running backend stand-in, with the given roles (e.g. ,"administrator_activity":true).
     */
    protected void grant(String roles) throws Exception {
        java.lang.reflect.Field field = PartnerBackend.class.getDeclaredField("server");
        field.setAccessible(true);
        byte[] answer = ("{\"tier\":\"pro\"" + roles + "}").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        ((com.sun.net.httpserver.HttpServer) field.get(backend)).createContext("/api/mobile-app/v1/obd-access", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
    }

    /** ObdActivity as an already verified caller starts it: behind the licence check. */
    protected ObdActivity openVerified(String tier) {
        return openVerified(new Intent(context, ObdActivity.class), tier);
    }

    protected ObdActivity openVerified(Intent intent, String tier) {
        app.launch(intent.putExtra("verified_obd_tier", tier).putExtra("update_checked", true));
        return app.activity(ObdActivity.class);
    }

    /** Runs the looper and the app's threads until the condition holds, or fails after the timeout. */
    protected void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int tick = 0; tick < seconds * 10; tick++) {
            if (condition.getAsBoolean()) return;
            app.run(Duration.ofMillis(100));
        }
        if (!condition.getAsBoolean()) fail("Timed out: " + what + "\nShown: " + texts());
    }

    protected void awaitText(String text, int seconds) throws InterruptedException {
        await(text, seconds, () -> shows(text));
    }

    /** Whether a shown text of the top screen or its dialog contains the given text. */
    protected boolean shows(String text) {
        for (String shown : texts()) if (shown.contains(text)) return true;
        return false;
    }

    protected List<String> texts() {
        return AppStart.visibleTexts(app.top());
    }

    /** Taps the shown control with exactly that text, on the open dialog first, then on the screen. */
    protected void tap(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog alert && alert.isShowing()) {
            for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
                if (alert.getButton(which) != null && label.contentEquals(alert.getButton(which).getText())) {
                    alert.getButton(which).performClick();
                    // The dialog hands the click to its listener through the main looper.
                    shadowOf(android.os.Looper.getMainLooper()).idle();
                    app.follow();
                    return;
                }
            }
        }
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), label) : null;
        if (view == null && app.top() != null) view = find(app.top().getWindow().getDecorView(), label);
        if (view == null) fail("No control \"" + label + "\" in " + texts());
        view.performClick();
        app.follow();
    }

    /** The first shown text view under root with exactly that text, or null. */
    static View find(View root, String label) {
        return find(root, view -> view instanceof TextView text && label.contentEquals(text.getText()));
    }

    /** The first shown view under root that matches, or null. */
    static View find(View root, Predicate<View> wanted) {
        List<View> found = shown(root, wanted);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every shown view under root that matches, parents before their children. */
    static List<View> shown(View root, Predicate<View> wanted) {
        List<View> found = new ArrayList<>();
        collect(root, wanted, found);
        return found;
    }

    private static void collect(View view, Predicate<View> wanted, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (wanted.test(view)) found.add(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), wanted, found);
        }
    }

    protected Activity top() {
        return app.top();
    }
}
