package com.syrotor.partner;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the catalog's newer release straight into an install session, checks its SHA-256 and
 * commits the session; the installer's answer goes to AppUpdateResultActivity.
 */
public final class AppUpdateActivity extends AppUpdateScreen {
    private static final long MAX_APK_BYTES = 100L * 1024 * 1024;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView status;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        beginPanel(
                "App-Update",
                "Die App lädt die neue Version, prüft sie und übergibt sie an Android. Nach der Installation startet sie neu.");
        status = panelMessage("Neue Version wird gesucht …");
        worker.execute(this::update);
    }

    @Override
    protected void onDestroy() {
        // Interrupts the worker, so a download still running is abandoned, not committed.
        worker.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void update() {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.Session session = null;
        try {
            AppUpdateCatalog.Release release = AppUpdateCatalog.newerRelease();
            if (release == null) {
                fail("Es gibt keine neuere Version. Die App ist bereits aktuell.");
                return;
            }
            onUi(() -> {
                versionLabel(release.name());
                status.setText("Update wird geladen und geprüft …");
            });
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(getPackageName());
            session = installer.openSession(installer.createSession(params));
            if (!download(release.apkUrl(), session).equals(release.sha256())) {
                throw new IOException("Die Prüfsumme des Updates stimmt nicht. Es wurde nichts installiert.");
            }
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            // Mutable, so the installer can fill in EXTRA_STATUS and EXTRA_INTENT; before API 31
            // every PendingIntent is.
            PendingIntent result = PendingIntent.getActivity(this, 0,
                    new Intent(this, AppUpdateResultActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            session.commit(result.getIntentSender());
            session.close();
            onUi(this::finish);
        } catch (Exception e) {
            if (session != null) session.abandon();
            // The catalog and the download throw plain IOExceptions with German reasons; timeouts,
            // TLS and parse errors get a general one.
            fail(e.getClass() == IOException.class
                    ? e.getMessage()
                    : "Das Update konnte nicht geladen werden. Prüfe die Verbindung und starte es erneut.");
        }
    }

    /**
     * Reads the APK as AppUpdateCatalog reads its catalog (no redirects, timeouts, a size cap),
     * writes it into the session and returns its SHA-256 as lowercase hex.
     */
    private static String download(String url, PackageInstaller.Session session) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3500);
            connection.setReadTimeout(3500);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Update nicht erreichbar");
            }
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            try (InputStream input = connection.getInputStream();
                    OutputStream output = session.openWrite("base.apk", 0, -1)) {
                byte[] buffer = new byte[8192];
                long size = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    size += read;
                    if (size > MAX_APK_BYTES) throw new IOException("Update zu groß");
                    sha256.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                session.fsync(output);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : sha256.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            return hex.toString();
        } finally {
            connection.disconnect();
        }
    }

    private void fail(String reason) {
        onUi(() -> {
            status.setText(reason);
            retryActions();
        });
    }

    /** Runs on the main thread only while the screen is still shown. */
    private void onUi(Runnable step) {
        ui.post(() -> {
            if (!isFinishing() && !isDestroyed()) step.run();
        });
    }
}
