/*
 * Chooses ad implementations from the consent serving status: at LIMITED_ADS or above the
 * Google-backed managers are built, otherwise do-nothing managers, so callers never branch on
 * consent themselves.
 */
package com.syvorio.jigsawgenius;

import android.app.Activity;

import app.util.TcfConsent;

import java.util.Locale;

/**
 * This class encapsulates the factory methods to create AdManager objects.
 */

abstract class AdFactory {

    /**
     * Below LIMITED_ADS a NoOpAdManager is returned; it still reads ad settings but never reports
     * a shown banner.
     */
    public static AdManager createBannerAd(Activity activity, AdManager.AdCallbacks listener) {
        ConsentManager cMgr = ConsentManager.getInstance(activity);
        if (cMgr.getServingStatus().isAtLeast(TcfConsent.AdsStatus.LIMITED_ADS)) {
            Locale locale = activity.getResources().getConfiguration().locale;
            GoogleAdManager googleAdManager = new GoogleAdManager(activity, listener);
            return googleAdManager;
        }
        return new AdManager.NoOpAdManager(activity, listener);
    }

    public static RewardedAdManager createRewardAd(Activity activity) {
        ConsentManager cMgr = ConsentManager.getInstance(activity);
        if (!cMgr.getServingStatus().isAtLeast(TcfConsent.AdsStatus.LIMITED_ADS)) {
            return new RewardedAdManager.NullRewardedAdManager();
        }
        return new GoogleRewardedAdManager();
    }
}
