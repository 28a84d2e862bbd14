// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not served
// here: only the members the app calls, showing plain placeholders.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Loads after a post; show puts a plain full-screen placeholder over the activity and reports
 * shown; a tap on it (or back) closes it, and dismissed is reported.
 */
public class InterstitialAd {
    private FullScreenContentCallback callback;

    InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setImmersiveMode(boolean immersiveModeEnabled) {
    }

    public void show(Activity activity) {
        final FullScreenContentCallback shown = callback;
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView placeholder = new TextView(activity);
        placeholder.setText("Interstitial ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.DKGRAY);
        // Tapping dismisses here; in the SDK a tap counts as a click, reported through
        // onAdClicked.
        placeholder.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(placeholder);
        dialog.setOnDismissListener(d -> {
            if (shown != null) {
                shown.onAdDismissedFullScreenContent();
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> {
            dialog.show();
            if (shown != null) {
                shown.onAdShowedFullScreenContent();
            }
        });
    }
}
