/*
 * Base for banner and interstitial ad managers: the constructor reads per-device ad settings and
 * banner layout resources once into final fields, while subclasses supply interstitial loading,
 * showing and the pause and resume hooks. Callbacks go to an optional listener, which destroy
 * clears together with the activity, so nothing is reported after teardown.
 */
package com.syvorio.jigsawgenius;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import app.util.ScreenUtils;
import app.util.Size;

import java.util.Optional;

import org.json.JSONObject;

public abstract class AdManager {

    public interface AdCallbacks {
        void onInterstitialLoaded();
        void onInterstitialFailed();
        void onInterstitialOpened();
        void onInterstitialClosed();
        void onBannerFailed();
        void onBannerLoaded(View view);
    }

    Activity activity;
    abstract void loadInterstitial();
    abstract void onPause();
    abstract void onResume();
    abstract void showInterstitial(Activity activity, boolean immersive);
    final float marginStart;
    final float marginEnd;
    final int marginTop;
    final String label;
    final boolean useAdaptiveBanners;
    final boolean showBannerAds;
    final float interstitialInterval;
    /**
     * Empty when no listener is given; the constructor wraps a null argument rather than failing.
     */
    Optional listener = Optional.empty();

    AdManager(Activity activity, AdCallbacks listener) {
        this.activity = activity;
        this.listener = Optional.ofNullable(listener);
        JSONObject adSettings = loadSettings(activity);
        showBannerAds = adSettings.optBoolean("showBannerAds", true);
        useAdaptiveBanners = adSettings.optBoolean("useAdaptiveBanners", false);
        // Missing keys fall back to banners shown, adaptive banners off and an interval of 30.0
        // minutes.
        interstitialInterval = (float) adSettings.optDouble("interstitialFrequencyInMinutes", 30.0d);
        Resources res = activity.getResources();
        label = res.getString(R.string.bannerAdLabel);
        // getDimension returns pixels for the current display; the top margin is truncated to
        // whole pixels, e.g. 12.75 becomes 12.
        marginStart = res.getDimension(R.dimen.ad_margin_start);
        marginEnd = res.getDimension(R.dimen.ad_margin_end);
        marginTop = (int) res.getDimension(R.dimen.ad_margin_top);
    }

    /**
     * Landscape small screens read adSettings from the compactDeviceOverrides rules file; every
     * other screen passes a null file name to RulesCache.
     */
    static JSONObject loadSettings(Context context) {
        Resources res = context.getResources();
        String filename = null;
        if (ScreenUtils.isLandscapeSmallScreen(res)) {
            filename = "compactDeviceOverrides";
        }
        return RulesCache.get(context, filename, "adSettings");
    }

    /**
     * Always the fixed 320 by 50 size, whatever the activity.
     */
    Size createBannerSize(Activity activity) {
        return new Size(320, 50);
    }

    void destroy() {
        this.activity = null;
        this.listener = Optional.empty();
    }

    public boolean canShowOptions() {
        return false;
    }

    void showOptions() {
    }

    public boolean isBannerShown() {
        return showBannerAds;
    }

    /**
     * Every hook is empty and isBannerShown reports false even when the settings enable banners.
     */
    static final class NoOpAdManager extends AdManager {
        public NoOpAdManager(Activity activity, AdCallbacks listener) {
            super(activity, listener);
        }

        void loadInterstitial() {
        }

        @Override
        void destroy() {
            super.destroy();
        }

        void onPause() {
        }

        void onResume() {
        }

        @Override
        void showInterstitial(Activity activity, boolean immersive) {

        }

        @Override
        public boolean isBannerShown() {
            return false;
        }
    }
}
