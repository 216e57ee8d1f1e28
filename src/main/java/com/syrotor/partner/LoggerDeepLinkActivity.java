/*
 * Handles incoming links, opening `ObdActivity` for logger or gauge-configuration links and
 * ignoring other links. In every case it finishes itself immediately, so it never stays on screen.
 */
package com.syrotor.partner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class LoggerDeepLinkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean configureGauge = PortalLinkPolicy.nativeGaugeConfigurationLink(
                getIntent().getDataString());
        if (configureGauge || PortalLinkPolicy.nativeLoggerLink(
                getIntent().getDataString())) {
            // The flags reuse an existing `ObdActivity` instance rather than stacking a new one.
            // The extra tells it whether to open gauge configuration.
            startActivity(new Intent(this, ObdActivity.class)
                    .putExtra("gauge_configure",
                            configureGauge)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                              | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        finish();
    }
}
