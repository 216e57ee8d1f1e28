// Stand-in for the Trusted Web Activity launcher of androidbrowserhelper, which no registry serves.
// A plain browser host: it opens the launching URL with ACTION_VIEW in a browser, never in the app itself.
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldLaunchImmediately()) launchTwa();
    }

    protected boolean shouldLaunchImmediately() {
        return true;
    }

    protected Uri getLaunchingUrl() {
        return getIntent().getData();
    }

    protected void launchTwa() {
        Intent view = new Intent(Intent.ACTION_VIEW, getLaunchingUrl());
        view.setSelector(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER));
        startActivity(view);
    }
}
