/*
 * Routes each launch of this trusted-web launcher down one of three paths. Diagnostics-return and
 * logger-connect links hand off to ObdActivity and finish. A qualifying main launch starts a
 * silent auto-connect in ObdActivity and keeps the portal deferred. Any other launch shows the web
 * portal and polls for remote diagnostic commands every five seconds. Flags set in onCreate gate
 * shouldLaunchImmediately, onResume and openPortalOnce. onNewIntent can lift the deferral or hand
 * off again, and getLaunchingUrl tags the portal URL with the version, the distribution and a
 * persisted installation id.
 */
package com.syrotor.partner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

import java.util.UUID;

public final class PartnerLauncherActivity extends LauncherActivity {
    private final Handler remoteHandler = new Handler(Looper.getMainLooper());
    private boolean nativeLaunchPending;
    private boolean autoConnectSuppressed;
    private boolean deferPortalForAutoConnect;
    private boolean portalLaunched;
    private boolean launcherResumed;
    /**
     * Reschedules itself every 5000 ms for as long as no native launch is pending and the activity
     * is neither finishing nor destroyed; onDestroy removes it.
     */
    private final Runnable remotePoll = new Runnable() {
        @Override public void run() {
            if (!nativeLaunchPending && !isFinishing() && !isDestroyed()) {
                RemoteDiagnosticCommands.checkAndLaunch(PartnerLauncherActivity.this, false);
                remoteHandler.postDelayed(this, 5000L);
            }
        }
    };

    @Override protected void onCreate(Bundle state) {
        String uri = getIntent().getDataString();
        String diagnostics = PortalLinkPolicy.diagnosticsReturn(BuildConfig.PORTAL_ORIGIN, uri);
        // The routing flags feed shouldLaunchImmediately, so they are computed before
        // super.onCreate runs.
        nativeLaunchPending = diagnostics != null
                || PortalLinkPolicy.loggerLink(BuildConfig.PORTAL_ORIGIN, uri);
        autoConnectSuppressed = getIntent().getBooleanExtra("suppress_auto_connect", false);
        // Empty on the very first launch, because getLaunchingUrl is what creates and stores the
        // id.
        String installationId = getSharedPreferences("rg_app", MODE_PRIVATE)
                .getString("installation_id", "");
        deferPortalForAutoConnect = ObdLaunchMode.automaticStartup(
                nativeLaunchPending, autoConnectSuppressed,
                Intent.ACTION_MAIN.equals(getIntent().getAction()), installationId);
        super.onCreate(state);
        // The base class may already have finished the activity; then no routing or polling is
        // started.
        if (isFinishing()) return;
        // In the plain portal case this counts as already launched, so openPortalOnce in the first
        // onResume does not launch a second time.
        portalLaunched = !nativeLaunchPending && !deferPortalForAutoConnect;
        if (nativeLaunchPending) {
            Intent logger = new Intent(this, ObdActivity.class);
            if (diagnostics != null) logger.putExtra("return_url", diagnostics);
            startActivity(logger.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
            finish();
            overridePendingTransition(0, 0);
        } else if (deferPortalForAutoConnect) {
            // Start the logger for a silent auto-connect; the portal stays deferred.
            Intent logger = new Intent(this, ObdActivity.class)
                    .putExtra("silent_auto_connect", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Unlike the native path, the launcher is not finished, so a later onNewIntent can
            // still open the deferred portal.
            startActivity(logger);
            overridePendingTransition(0, 0);
        } else {
            // Poll for remote diagnostic commands while the portal is shown.
            startRemotePolling();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        launcherResumed = true;
        if (!nativeLaunchPending && !deferPortalForAutoConnect) {
            openPortalOnce();
            startRemotePolling();
        }
    }

    @Override protected void onPause() {
        // Cleared so openPortalOnce refuses to launch while the activity is paused.
        launcherResumed = false;
        super.onPause();
    }

    @Override protected void onDestroy() {
        remoteHandler.removeCallbacks(remotePoll);
        super.onDestroy();
    }

    private void startRemotePolling() {
        // Removing any queued run first keeps a single poll chain, even though both onCreate and
        // every onResume call this.
        remoteHandler.removeCallbacks(remotePoll);
        remoteHandler.post(remotePoll);
    }

    private void openPortalOnce() {
        if (portalLaunched || nativeLaunchPending || deferPortalForAutoConnect
                || !launcherResumed || isFinishing() || isDestroyed()) return;
        portalLaunched = true;
        launchTwa();
    }

    @Override protected boolean shouldLaunchImmediately() {
        return !nativeLaunchPending && !deferPortalForAutoConnect && super.shouldLaunchImmediately();
    }

    @Override protected void onNewIntent(Intent intent) {
        String uri = intent.getDataString();
        // Derived from the new intent's data, since getIntent still returns the old intent until
        // setIntent below.
        String diagnostics = PortalLinkPolicy.diagnosticsReturn(BuildConfig.PORTAL_ORIGIN, uri);
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getBooleanExtra("suppress_auto_connect", false)) {
            autoConnectSuppressed = true;
        }
        // A suppression flag arriving later ends the auto-connect deferral and opens the portal,
        // unless it is already open or a native hand-off is pending.
        if (autoConnectSuppressed && !portalLaunched && !nativeLaunchPending) {
            deferPortalForAutoConnect = false;
            openPortalOnce();
            startRemotePolling();
        }
        if (diagnostics != null
                || PortalLinkPolicy.loggerLink(BuildConfig.PORTAL_ORIGIN, intent.getDataString())) {
            Intent logger = new Intent(this, ObdActivity.class);
            if (diagnostics != null) logger.putExtra("return_url", diagnostics);
            startActivity(logger.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
            finish();
        }
    }

    @Override protected Uri getLaunchingUrl() {
        // The logger-connect link maps to the bare portal mobile-app page; every other link goes
        // through launchDestination's origin checks.
        String destination = PortalLinkPolicy.loggerLink(BuildConfig.PORTAL_ORIGIN, getIntent().getDataString())
                ? BuildConfig.PORTAL_ORIGIN + "/mobile-app"
                : PortalLinkPolicy.launchDestination(BuildConfig.PORTAL_ORIGIN,
                        getIntent().getDataString(), BuildConfig.VERSION_CODE);
        // A random per-installation id, created on first launch and kept afterwards.
        SharedPreferences state = getSharedPreferences("rg_app", MODE_PRIVATE);
        String installationId = state.getString("installation_id", "");
        if (installationId.isEmpty()) {
            installationId = UUID.randomUUID().toString();
            state.edit().putString("installation_id", installationId).apply();
        }
        Uri parsed = Uri.parse(destination);
        Uri.Builder builder = parsed.buildUpon();
        // With no link, launchDestination already adds android_version, for example
        // origin/mobile-app?android_version=N, so the parameter is appended only when it is
        // absent, which avoids a duplicate.
        if (parsed.getQueryParameter("android_version") == null) {
            builder.appendQueryParameter("android_version",
                    String.valueOf(BuildConfig.VERSION_CODE));
        }
        return builder
                .appendQueryParameter("android_version_name", "0.4.119-beta")
                .appendQueryParameter("android_distribution", "direct")
                .appendQueryParameter("android_installation", installationId)
                .build();
    }
}
