/*
 * Runs the app's backend calls against a PartnerBackend that starts once for the class. It serves
 * a temporary folder holding a release description with its APK and a table of registered
 * adapters. The tests check that the OBD screen shows the refusal of OBD access, that a newer
 * release is offered with an APK whose SHA-256 matches, and that a registered adapter is allowed.
 * They also check that an unknown adapter can request registration and then waits. signedIn saves
 * an installation id in rg_app so the calls run as a signed-in app.
 */
package com.syrotor.partner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.PartnerBackend;

@RunWith(RobolectricTestRunner.class)
public class PartnerBackendTest {
    /**
     * The bytes served as the APK; the download is compared with them byte for byte.
     */
    private static final byte[] APK = "PK partner 0.4.120-beta".getBytes();
    private static final String ACCESS = "9b2f1c6e-0c8a-4a57-9d0e-3f1a2b3c4d5e";
    private static PartnerBackend backend;

    @BeforeClass
    public static void start() throws Exception {
        Path data = Files.createTempDirectory("backend");
        Files.createDirectories(data.resolve("release"));
        // The offered release, with versionCode 133; its APK file is named after the versionName.
        Files.writeString(data.resolve("release/release.json"), "{\"versionCode\":133,\"versionName\":\"0.4.120-beta\"}");
        Files.write(data.resolve("release/partner-0.4.120-beta.apk"), APK);
        // The table stores the address in uppercase; the check later passes it in lowercase and
        // must still match.
        Files.writeString(data.resolve("adapters.json"), "{\"AA:BB:CC:DD:EE:02\": {\"customer_access_id\": \""
                + ACCESS + "\", \"vehicle_name\": \"Golf IV\", \"vehicle_id\": 7}}");
        backend = PartnerBackend.start(data);
    }

    @AfterClass
    public static void stop() {
        // Closes the backend that start opened for the whole class.
        backend.close();
    }

    /**
     * A saved installation_id is what makes the calls below act as a signed-in app.
     */
    private static Context signedIn() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("rg_app", Context.MODE_PRIVATE).edit()
                .putString("installation_id", "6f1c2d3e-4a5b-4c6d-8e9f-0a1b2c3d4e5f").commit();
        return context;
    }

    @Test
    public void obdAccessIsRefusedAndTheObdScreenSaysSo() throws Exception {
        signedIn();
        standin.start.AppStart phone = new standin.start.AppStart();
        phone.launch(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("syrotor://logger/connect")));
        // Polls up to 100 rounds of 100 ms each, giving the refusal about 10 s to appear.
        for (int i = 0; i < 100 && !standin.start.AppStart.visibleTexts(phone.top())
                .contains("OBD ist für dieses Konto nicht freigeschaltet."); i++) {
            phone.run(java.time.Duration.ofMillis(100));
        }
        assertTrue(phone.top() instanceof ObdActivity);
        assertTrue(standin.start.AppStart.visibleTexts(phone.top()).containsAll(java.util.List.of(
                "OBD-Zugang", "OBD ist für dieses Konto nicht freigeschaltet.")));
    }

    @Test
    public void newerReleaseIsOfferedAndItsApkMatchesTheHash() throws Exception {
        // The APK is downloaded from the offered link. Its SHA-256, in lowercase hex, must equal
        // the offered hash.
        AppUpdateCatalog.Release release = AppUpdateCatalog.newerRelease();
        assertEquals(133, release.code());
        assertEquals("https://files.partner-portal.example/partner-0.4.120-beta.apk", release.apkUrl());
        byte[] apk;
        try (InputStream input = new URL(release.apkUrl()).openStream()) {
            apk = input.readAllBytes();
        }
        assertArrayEquals(APK, apk);
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)), release.sha256());
    }

    @Test
    public void registeredAdapterIsAllowedAndAnUnknownOneCanRequestRegistration() throws Exception {
        Context context = signedIn();
        // The lowercase address matches the registered one and yields its return link, vehicle
        // name and vehicle id.
        AdapterAuthorization.Result allowed = AdapterAuthorization.check(context, "aa:bb:cc:dd:ee:02", null);
        assertEquals(BuildConfig.PORTAL_ORIGIN + "/customer-app/" + ACCESS + "/diagnostics", allowed.returnUrl());
        assertEquals("Golf IV", allowed.vehicleName());
        assertEquals(Integer.valueOf(7), allowed.vehicleId());
        // The unknown adapter is refused as REQUESTABLE first, and as PENDING after
        // requestRegistration.
        assertEquals(AdapterRegistrationState.REQUESTABLE, denial(context).registration);
        assertEquals("Registrierung angefragt. Freigabe steht noch aus.",
                AdapterAuthorization.requestRegistration(context, "AA:BB:CC:DD:EE:01", null, "OBDII"));
        assertEquals(AdapterRegistrationState.PENDING, denial(context).registration);
    }

    /**
     * Returns the refusal for the unregistered address so that its registration state can be read.
     */
    private static AdapterAuthorization.DeniedException denial(Context context) {
        return assertThrows(AdapterAuthorization.DeniedException.class,
                () -> AdapterAuthorization.check(context, "AA:BB:CC:DD:EE:01", null));
    }
}
