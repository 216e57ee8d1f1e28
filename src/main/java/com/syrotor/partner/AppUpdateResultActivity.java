/*
 * Handles the status delivered for a PackageInstaller session. A pending user action launches the
 * system's approval intent, and success restarts the app in a fresh task. Any other outcome shows
 * a failure panel with retry actions, including a missing status (read as STATUS_FAILURE) or a
 * pending action without an approval intent.
 */
package com.syrotor.partner;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;

public final class AppUpdateResultActivity extends AppUpdateScreen {
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    int status = getIntent().getIntExtra(
        PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // API 33 and later use the typed getParcelableExtra, and older versions use the untyped form
      // with a cast.
      Intent approval = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
          ? getIntent().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
          : (Intent) getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
      if (approval != null) {
        startActivity(approval);
        finish();
        return;
      }
    }
    if (status == PackageInstaller.STATUS_SUCCESS) {
      Intent start = getPackageManager().getLaunchIntentForPackage(getPackageName());
      if (start != null) {
        // NEW_TASK together with CLEAR_TASK drops the existing task, so the app starts again from
        // its launch activity.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(start);
      }
      finish();
      return;
    }
    beginPanel(
        "Update nicht installiert",
        "Android hat die Aktualisierung nicht abgeschlossen. Du kannst sie erneut starten.");
    retryActions();
  }
}
