/*
 * Starts the app through AppStart under Robolectric, with a launcher intent or a deep link, and
 * checks where each start leads. AppStart exposes the top activity and its visible texts, and it
 * records intents leaving the app in outside. The portal address is compared without its query,
 * whose parameters are checked one by one. Whether installation_id is already saved in rg_app
 * picks the first-launch path or the auto-connect path.
 */
package com.syrotor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.start.AppStart;

/** Launcher, deep links and the native screen they open, resolved through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * A fixed id, used once as a saved installation id and once as the access id in a portal link.
     */
    private static final String ACCESS_ID = "3f2b8c1e-5d4a-4b7e-9c2d-1a2b3c4d5e6f";
    /**
     * JUnit makes a new instance per test, so each test starts with an empty outside list.
     */
    private final AppStart app = new AppStart();

    /**
     * Builds the VIEW intent that a deep link arrives as.
     */
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test public void firstLaunchOpensThePortalTaggedWithVersionAndInstallation() {
        app.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // Exactly one intent leaves the app: the VIEW of the portal page.
        assertEquals(1, app.outside.size());
        Uri portal = app.outside.get(0).getData();
        assertEquals(Intent.ACTION_VIEW, app.outside.get(0).getAction());
        assertEquals(BuildConfig.PORTAL_ORIGIN + "/mobile-app", portal.buildUpon().clearQuery().build().toString());
        assertEquals("132", portal.getQueryParameter("android_version"));
        assertEquals("0.4.119-beta", portal.getQueryParameter("android_version_name"));
        assertEquals("direct", portal.getQueryParameter("android_distribution"));
        String installation = portal.getQueryParameter("android_installation");
        // 36 hex digits and dashes, equal to the value saved under installation_id, so the launch
        // generated and stored it.
        assertTrue(installation.matches("[0-9a-f-]{36}"));
        assertEquals(installation, RuntimeEnvironment.getApplication()
                .getSharedPreferences("rg_app", Context.MODE_PRIVATE).getString("installation_id", ""));
    }

    @Test public void keptInstallationStartsASilentAutoConnectThenReturnsToThePortal() {
        // With an id saved before launch, ObdActivity starts with silent_auto_connect. The portal
        // link then adds auto_connect=1 and carries the saved id.
        RuntimeEnvironment.getApplication().getSharedPreferences("rg_app", Context.MODE_PRIVATE)
                .edit().putString("installation_id", ACCESS_ID).commit();
        app.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        ObdActivity obd = app.activity(ObdActivity.class);
        assertTrue(obd.getIntent().getBooleanExtra("silent_auto_connect", false));
        assertEquals(1, app.outside.size());
        Uri portal = app.outside.get(0).getData();
        assertEquals("1", portal.getQueryParameter("auto_connect"));
        assertEquals(BuildConfig.PORTAL_ORIGIN + "/mobile-app", portal.buildUpon().clearQuery().build().toString());
        assertEquals(ACCESS_ID, portal.getQueryParameter("android_installation"));
    }

    @Test public void loggerLinkOpensTheObdScreenWithTitleStatusRadarAndButtons() {
        // No installation id is saved in this test, so the OBD screen shows the sign-in hint next
        // to the title and the manual Wi-Fi button.
        Activity top = app.launch(link("syrotor://logger/connect"));
        assertTrue(app.top() instanceof ObdActivity);
        top = app.top();
        assertTrue(AppStart.visibleTexts(top).contains("OBD-Zugang"));
        assertTrue(AppStart.visibleTexts(top).contains("Bitte zuerst in der App anmelden."));
        assertTrue(AppStart.visibleTexts(top).contains("WLAN manuell"));
        assertNotNull(AppHarness.find(top.getWindow().getDecorView(), AdapterRadarView.class::isInstance));
        // The brand image and the text colour come from the resource APK.
        android.widget.ImageView brand = (android.widget.ImageView) AppHarness.find(
                top.getWindow().getDecorView(), android.widget.ImageView.class::isInstance);
        // The brand drawable found first in the view tree must be 160 wide.
        assertEquals(160, brand.getDrawable().getIntrinsicWidth());
        assertEquals(top.getColor(R.color.portal_text), ((android.widget.TextView) AppHarness.find(
                top.getWindow().getDecorView(), "OBD-Zugang")).getCurrentTextColor());
    }

    @Test public void diagnosticsLinkOpensTheObdScreenThatKeepsItsReturnUrl() {
        // The diagnostics link opens ObdActivity, which stays open and keeps the link without its
        // trailing /connect as return_url.
        app.launch(link(BuildConfig.PORTAL_ORIGIN + "/customer-app/" + ACCESS_ID + "/diagnostics/connect"));
        Activity top = app.top();
        assertTrue(top instanceof ObdActivity);
        assertFalse(top.isFinishing());
        assertEquals(BuildConfig.PORTAL_ORIGIN + "/customer-app/" + ACCESS_ID + "/diagnostics",
                top.getIntent().getStringExtra("return_url"));
    }
}
