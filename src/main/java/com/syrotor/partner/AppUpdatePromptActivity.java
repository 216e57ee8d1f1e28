/*
 * Shows the update offer screen, displaying the version from the "version_name" extra only when it
 * matches the catalog's beta pattern. Confirming starts AppUpdateActivity, while "Später" opens
 * the launcher at the portal's mobile-app page with "suppress_auto_connect" set. Both choices
 * finish this screen.
 */
package com.syrotor.partner;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class AppUpdatePromptActivity extends AppUpdateScreen {
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    String version = getIntent().getStringExtra("version_name");
    // A missing or malformed extra falls back to a generic phrase, so the label never shows
    // arbitrary intent text.
    if (version == null || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+-beta")) {
      version = "eine neue Version";
    }
    beginPanel(
        "Update verfügbar",
        "Die neue Version ist bereit. Nach deiner Bestätigung lädt die App das geprüfte Update und startet nach der Installation neu.");
    versionLabel(version);
    action("Jetzt aktualisieren", true, () -> {
      startActivity(new Intent(this, AppUpdateActivity.class));
      finish();
    });
    action("Später", false, this::openPortalWithoutConnection);
    panelMessage("Android kann einmalig um eine Installationsfreigabe bitten.");
  }

  private void openPortalWithoutConnection() {
    Intent portal = new Intent(this, PartnerLauncherActivity.class)
        .setData(Uri.parse(BuildConfig.PORTAL_ORIGIN + "/mobile-app"));
    portal.putExtra("suppress_auto_connect", true);
    startActivity(portal);
    finish();
  }
}
