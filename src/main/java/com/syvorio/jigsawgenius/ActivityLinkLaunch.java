/*
 * Handles a link launch without showing any screen of its own and finishes in every case. With the
 * showApp extra set it opens this app's store page; otherwise, while AppConfig.Flag is off, it
 * turns the flag on and starts onboarding.
 */
package com.syvorio.jigsawgenius;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Entry point for launches from a link.
 */
public class ActivityLinkLaunch
        extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra("showApp", false)) {
             AppStoreLauncher.openStoreForThisApp(this);
            finish();
            return;
        }

        // Once the flag is on, later link launches only finish.
        if (!AppConfig.Flag.getEnabled()) {
            AppConfig.Flag.setEnabled(true);

            final Intent            intent = new Intent(this, ActivityOnboarding.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }

        finish();
    }
}
