/*
 * Loads and shows one rewarded ad through the Google Mobile Ads SDK, with an extras bundle from
 * the APS adapter attached to the request. init starts an asynchronous load that stores the ad and
 * runs any pending action whether it succeeds or fails. show consumes the stored ad once, records
 * the reward the SDK grants while it plays, and reports that result to the caller's callback only
 * when the ad is dismissed. Background music is paused while the ad is on screen.
 */
package com.syvorio.jigsawgenius;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.amazon.device.ads.DTBAdUtil;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.syvorio.jigsawgenius.services.UserDataManager;

import app.content.MusicManager;

import java.util.function.Consumer;

public final class GoogleRewardedAdManager extends RewardedAdManager {

    private final String tag = "GoogleRewardedAdManager";

    /**
     * Holds at most one loaded ad; null before a load completes and again once show takes it.
     */
    private RewardedAd rewardedAd = null;

    public GoogleRewardedAdManager() {
        super();
    }

    @Override
    public void load() {
        loadState = LoadState.NOT_LOADED;
        rewardedAd = null;
    }


    @Override
    public int getLoadStatus() {
        if (rewardedAd == null) {
            return 0;
        }
        return rewardedAd.getRewardItem().getAmount();
    }

    @Override
    public boolean isLoaded() {
        return rewardedAd != null;
    }

    @Override
    public boolean isShowing() {
        return loadState == LoadState.LOADING;
    }

    @Override
    public void init(Context context) {
        rewardedAd = null;
        AdRequest.Builder builder = new AdRequest.Builder();
        Bundle extras = DTBAdUtil.createAdMobInterstitialRequestBundle(
                "00000000-0000-0000-0000-000000000000");
        builder.addNetworkExtrasBundle(APSAdMobCustomEvent.class, extras);
        AdRequest adRequest = builder.build();
        // LOADING is set before the asynchronous call, so state reads during the load see it in
        // progress.
        loadState = LoadState.LOADING;
        RewardedAd.load(context, "ca-app-pub-0000000000000000/0000000000",
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        ad.getRewardItem();
                        setRewardedAd(GoogleRewardedAdManager.this, ad);
                        loadState = LoadState.LOADED;
                        // pendingAction runs on both success and failure, so a waiting caller is
                        // resumed either way and can check isLoaded to tell which.
                        if (pendingAction != null) {
                            pendingAction.run();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        super.onAdFailedToLoad(error);
                        loadState = LoadState.FAILED_TO_LOAD;
                        if (pendingAction != null) {
                            pendingAction.run();
                        }
                    }
                });
    }

    @Override
    public void show(Activity activity, boolean immersiveMode, Consumer callback) {
        // The callback is stored first so that even the no-ad path below reports through
        // dispatchResult.
        this.callback = callback;
        RewardedAd ad = rewardedAd;
        if (ad == null) {
            dispatchResult(emptyResult);
            return;
        }
        // Clearing the field before showing makes each loaded ad single-use; a further show
        // without a new init dispatches emptyResult at once.
        rewardedAd = null;
        // Resetting the result means a dismissal without an earned reward reports emptyResult.
        currentResult = emptyResult;
        loadState = LoadState.NOT_LOADED;

        final MusicManager music = MusicManager.getInstance(activity);
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                // The result is delivered on dismissal rather than when the reward fires, so the
                // game resumes after the ad has left the screen, with whatever grantReward
                // recorded.
                dispatchResult(currentResult);
                music.setPauseFlag(16, false);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                // Pause flag 16 is raised while the ad is visible and lowered on dismissal or show
                // failure.
                music.setPauseFlag(16, true);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                super.onAdFailedToShowFullScreenContent(error);
                dispatchResult(emptyResult);
                music.setPauseFlag(16, false);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }
        });
        ad.setImmersiveMode(immersiveMode);
        // The SDK calls this listener when the user earns the reward; grantReward only records it
        // in currentResult for the dismissal callback to send.
        ad.show(activity, (reward) -> { grantReward(activity, reward); });
    }

    static void setRewardedAd(GoogleRewardedAdManager manager, RewardedAd rewardedAd) {
        manager.rewardedAd = rewardedAd;
    }

    /**
     * A positive amount is logged as a "Reward Ad" event and turned into a successful result, e.g.
     * amount 5 of type "coins" gives AdResult(true, 5, "coins"); zero or negative amounts leave
     * emptyResult.
     */
    private void grantReward(Activity activity, RewardItem reward) {
        if (reward.getAmount() > 0) {
            String type = reward.getType();
            UserDataManager uMgr = UserDataManager.getInstance(activity.getApplicationContext());
            uMgr.enqueueEvent("Reward Ad", type, reward.getAmount());

            currentResult = new AdResult(true, reward.getAmount(), type);
        } else {
            currentResult = emptyResult;
        }
    }
}
