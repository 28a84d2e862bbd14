// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not served
// here: only the members the app calls, showing plain placeholders.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Loads after a post; show reports shown, then (in a later post) dismissed. Nothing is drawn.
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
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (shown != null) {
                shown.onAdShowedFullScreenContent();
            }
            handler.post(() -> {
                if (shown != null) {
                    shown.onAdDismissedFullScreenContent();
                }
            });
        });
    }
}
