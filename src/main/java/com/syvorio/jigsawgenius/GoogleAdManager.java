package com.syvorio.jigsawgenius;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdUtil;
import com.amazon.device.ads.MRAIDPolicy;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdInspectorError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.content.MusicManager;
import app.util.DateTimeUtils;
import app.util.RateLimiter;
import app.util.Size;
import app.util.StateMachine;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Google AdMob implementation of ad management with APS support.
 */
final class GoogleAdManager
        extends AdManager {

    /**
     * Reload delay in milliseconds
     */
    private static final long reloadDelay = DateTimeUtils.floatMinutesToMillis(1.0f);

    /**
     * Whether the application is in the foreground
     */
    private boolean isForeground = false;

    /**
     * Each state's duration is how long it stays valid; zero means it never expires.
     */
    private enum AdState implements StateMachine.State {
        WAITING_INITIALISATION(0),
        NOT_LOADED(0),
        LOADING(AdDurations.getLoadingTimeout()),
        LOADED(AdDurations.getLoadedTtl()),
        SHOWING(AdDurations.getShowingTimeout()),
        FAILED_TO_SHOW(AdDurations.getFailedDelay()),
        ON_SCREEN(0),
        CLOSED(AdDurations.getClosedDelay());

        AdState(long duration) {
            durationMillis = duration;
        }

        @Override
        public AdState nextState() {
            // Every state falls back to NOT_LOADED, so an expired state becomes reloadable.
            return NOT_LOADED;
        }

        @Override
        public boolean isValid(final long now) {
            // A timed state is valid while its start time plus its duration is still at or after
            // the current elapsed time, e.g. LOADED entered at 1000 ms stays valid until 2401000
            // ms.
            return !hasDuration() || now + durationMillis >= SystemClock.elapsedRealtime();
        }

        /**
         * Duration configuration for ad states
         */
        private abstract static class AdDurations {

            /**
             * 40 minutes for a loaded interstitial; 3 for loading, 2 for showing and after
             * closing, and 0.5 after a failed show.
             */
            private static final long durationLoaded
                    = DateTimeUtils.floatMinutesToMillis(40.0f);

            private static final long durationLoading
                    = DateTimeUtils.floatMinutesToMillis(3.0f);

            private static final long durationShowing
                    = DateTimeUtils.floatMinutesToMillis(2.0f);

            private static final long durationFailed
                    = DateTimeUtils.floatMinutesToMillis(0.5f);

            private static final long durationClosed
                    = DateTimeUtils.floatMinutesToMillis(2.0f);

            static long getLoadingTimeout() {
                return durationLoading;
            }

            static long getShowingTimeout() {
                return durationShowing;
            }

            static long getFailedDelay() {
                return durationFailed;
            }

            static long getLoadedTtl() {
                return durationLoaded;
            }

            static long getClosedDelay() {
                return durationClosed;
            }
        }

        private final long durationMillis;

        private boolean hasDuration() {
            return this.durationMillis != 0L;
        }
    }

    /**
     * Reference to the currently displayed banner ad view
     */
    private AdView bannerView = null;

    private final StateMachine stateMachine;
    /**
     * Reloads are spaced at least reloadDelay (one minute) apart.
     */
    private final RateLimiter reloadScheduler = new RateLimiter(0L, reloadDelay);

    private InterstitialAd interstitialAd = null;

    public GoogleAdManager(Activity activity, AdCallbacks listener) {

        super(activity, listener);

        // The interstitial reference is dropped on entering any state that does not own a loaded
        // ad, so a stale ad can never be shown.
        stateMachine = new StateMachine(AdState.WAITING_INITIALISATION,
                (BiConsumer<StateMachine.State, StateMachine.State>) (prever, curren) -> onStateChanged((AdState) prever, (AdState) curren));

        Log.i("GoogleAdManager", "GoogleAdManager: Preferring Ads from AdMob - (" + getBannerSize(activity) + ")");

        // Configure the state machine
        stateMachine.configure(false, "GoogleAdManager");

        // Initialize AdRegistration for APS
        initializeApsRegistration(activity);

        // Initialize Google Mobile Ads
        initializeGoogleAds(activity);
    }

    /**
     * Initializes APS registration
     */
    private void initializeApsRegistration(Activity activity) {

        // Initialize AdRegistration for APS
        AdRegistration.getInstance("YOUR_APS_APP_KEY", activity);

        // Configure ad settings
        AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        AdRegistration.useGeoLocation(true);

        // Configuration options
        AdRegistration.enableLogging(false);
        AdRegistration.enableTesting(false);

        // Set the default request configuration
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);
    }

    /**
     * Based on the state, remove the interstitial instance if required
     */
    private void onStateChanged(AdState prever, AdState curren) {
        switch (curren) {
            // LOADED, SHOWING and ON_SCREEN keep the instance, since it is still needed until
            // dismissal.
            case NOT_LOADED, LOADING, FAILED_TO_SHOW, CLOSED:
                interstitialAd = null;
                break;
        }
    }

    private void onInitialized(InitializationStatus initializationStatus) {
        onAdsReady(initializationStatus);
    }

    /**
     * Runs the initialisation result on the UI thread, as Google may call back on a
     * background thread.
     */
    private void onInitializedOnUi(final Activity activity, final InitializationStatus initializationStatus) {
        // The callback may arrive on a background thread, so the state machine and views are
        // touched only on the UI thread.
        activity.runOnUiThread(() -> onInitialized(initializationStatus));
    }

    /**
     * Initializes the Google Mobile Ads SDK on a background thread
     */
    private void initializeGoogleAds(final Activity activity) {
        // Initialisation runs off the main thread because the SDK call can block.
        new Thread(() -> MobileAds.initialize(activity, status -> onInitializedOnUi(activity, status))).start();
    }

    private void reloadInterstitial() {
        loadInterstitial();
    }

    private void onAdsReady(InitializationStatus initializationStatus) {

        if (showBannerAds) {
            loadBanner();
        }

        // Only the first initialisation result leaves WAITING_INITIALISATION and starts the first
        // load; a later one only reloads the banner.
        if (stateMachine.isIn(AdState.WAITING_INITIALISATION)) {
            stateMachine.moveTo(AdState.NOT_LOADED);
            loadInterstitial();
            return;
        }
    }

    static StateMachine getStateMachine(GoogleAdManager manager) {
        return manager.stateMachine;
    }

    static void setInterstitial(GoogleAdManager manager, InterstitialAd ad) {
        manager.interstitialAd = ad;
    }

    /**
     * Anchored adaptive banner size for the ad container's width; the standard banner when the
     * display density is unavailable.
     */
    private AdSize getAdaptiveBannerSize(Activity activity) {
        final DisplayMetrics display = activity.getResources().getDisplayMetrics();
        if (display == null || display.density == 0f) {
            return AdSize.BANNER;
        }

        // Before the container is laid out, its width is the display's less the ad margins.
        final View container = activity.findViewById(R.id.ad_container);
        float widthPixels = container == null ? 0f : container.getWidth();
        if (widthPixels == 0f) {
            widthPixels = display.widthPixels - marginStart - marginEnd;
        }
        // Pixels are divided by density to get dp, e.g. 1080 px at density 2.75 gives 392 dp.
        final int widthDp = (int) (widthPixels / display.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, widthDp);
    }

    /**
     * Map the configuration to a banner size
     */
    private AdSize getBannerSize(Activity activity) {

        if (useAdaptiveBanners) {
            return getAdaptiveBannerSize(activity);
        }

        return switch (label) {
            case "FULL_BANNER" -> AdSize.FULL_BANNER;
            case "LEADERBOARD" -> AdSize.LEADERBOARD;
            default -> AdSize.BANNER;
        };
    }

    /**
     * Derive the banner size in pixels
     */
    private Size measureBanner(Activity activity, final AdSize size) {
        int width = size.getWidthInPixels(activity);
        int height = size.getHeightInPixels(activity);
        return new Size(width, height);
    }

    // Interstitial interface methods

    /**
     * Check whether an interstitial instance is held
     */
    private boolean hasInterstitial() {
        return interstitialAd != null;
    }

    private void notifyBannerReady(AdCallbacks listener) {
        listener.onBannerLoaded(bannerView);
    }

    /**
     * Creates and loads a banner ad with an APS request bundle
     */
    protected void loadBanner() {

        if (activity == null) {
            return;
        }

        // Create banner view
        bannerView = new AdView(activity);
        bannerView.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");
        AdSize adSize = getBannerSize(activity);
        bannerView.setAdSize(adSize);

        // Set the dimensions
        Size dim = measureBanner(activity, adSize);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dim.width, dim.height, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        bannerView.setLayoutParams(layoutParams);

        // Set up listeners
        bannerView.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                listener.ifPresent((Consumer<AdCallbacks>) AdCallbacks::onBannerFailed);

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                // A banner that opens a full-screen overlay is reported like an opened
                // interstitial.
                listener.ifPresent((Consumer<AdCallbacks>) AdCallbacks::onInterstitialOpened);
            }
        });

        // The banner view is handed to the listener before its ad loads, so the listener may place
        // an empty view.
        listener.ifPresent((Consumer<AdCallbacks>) f -> notifyBannerReady(f));

        // Create Google Ad request with APS banner request bundle
        AdRequest.Builder builder = new AdRequest.Builder();

        // APS banner request bundle (size-based)
        final Bundle bannerBundle
                = label.equals("BANNER")
                ? DTBAdUtil.createAdMobBannerRequestBundle("YOUR_APS_BANNER_SLOT_ID", 320, 50)
                : label.equals("FULL_BANNER")
                ? DTBAdUtil.createAdMobBannerRequestBundle("YOUR_APS_BANNER_SLOT_ID", 468, 60)
                : DTBAdUtil.createAdMobBannerRequestBundle("YOUR_APS_LEADERBOARD_SLOT_ID", 728, 90);

        builder.addNetworkExtrasBundle(APSAdMobCustomEvent.class, bannerBundle);

        AdRequest adRequest = builder.build();
        bannerView.loadAd(adRequest);
    }

    void destroyBanner() {
        if (bannerView != null) {
            final ViewGroup parent = (ViewGroup) bannerView.getParent();
            if (parent != null) {
                parent.removeView(bannerView);
            }
            // Hidden and detached before destroy so no parent keeps drawing a destroyed view.
            bannerView.setVisibility(View.INVISIBLE);
            bannerView.destroy();
            bannerView = null;
        }
    }

    void markNotLoaded() {
        stateMachine.moveTo(AdState.NOT_LOADED);
    }

    @Override
    Size createBannerSize(Activity activity) {
        return measureBanner(activity, getBannerSize(activity));
    }

    @Override
    void loadInterstitial() {

        if (activity == null) {
            return;
        }

        // An already-loaded ad is reported as ready without a new request.
        if (isInterstitialReady()) {
            listener.ifPresent((Consumer<AdCallbacks>) AdCallbacks::onInterstitialLoaded);
            return;
        }

        // In the process of loading
        if (stateMachine.isIn(AdState.LOADING)) {
            return;
        }

        // Try to escape
        if (stateMachine.isIn(AdState.CLOSED)) {
            stateMachine.moveTo(AdState.NOT_LOADED);
        }

        // Local logic, do not create multiple requests
        if (!stateMachine.isIn(AdState.NOT_LOADED)) {
            listener.ifPresent((Consumer<AdCallbacks>) AdCallbacks::onInterstitialFailed);
            return;
        }

        // Passed the gate: move to loading
        stateMachine.moveTo(AdState.LOADING);

        // Create Google Ad request with APS interstitial request bundle
        AdRequest.Builder builder = new AdRequest.Builder();
        Bundle interstitialBundle = DTBAdUtil.createAdMobInterstitialRequestBundle("YOUR_APS_INTERSTITIAL_SLOT_ID");
        builder.addNetworkExtrasBundle(APSAdMobCustomEvent.class, interstitialBundle);
        AdRequest adRequest = builder.build();

        // Load Google interstitial ad
        InterstitialAd.load(activity, "YOUR_ADMOB_INTERSTITIAL_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@androidx.annotation.NonNull InterstitialAd interstitialAd) {
                getStateMachine(GoogleAdManager.this).moveTo(AdState.LOADED);
                setInterstitial(GoogleAdManager.this, interstitialAd);
                listener.ifPresent((Consumer<AdCallbacks>) AdCallbacks::onInterstitialLoaded);
            }

            @Override
            public void onAdFailedToLoad(@androidx.annotation.NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // A failed load goes to CLOSED, not NOT_LOADED, so the next automatic reload
                // waits.
                getStateMachine(GoogleAdManager.this).moveTo(AdState.CLOSED);
                listener.ifPresent((Consumer<AdCallbacks>) AdCallbacks::onInterstitialFailed);
            }
        });
    }

    @Override
    void destroy() {
        destroyBanner();
        // Resets to NOT_LOADED, which also drops the held interstitial, before the activity is
        // released.
        markNotLoaded();
        super.destroy();
    }

    @Override
    void onPause() {

        // Now in background
        isForeground = false;

        // Not active
        if (bannerView != null) {
            bannerView.pause();
        }

        // Now clear any reload timers
        reloadScheduler.reset();
    }

    @Override
    void onResume() {

        // Now in foreground
        isForeground = true;

        // Active again
        if (bannerView != null) {
            bannerView.resume();
        }

        // An interstitial is already available
        if (isInterstitialReady()) {
            listener.ifPresent((Consumer<AdCallbacks>) AdCallbacks::onInterstitialLoaded);
            return;
        }

        // If we are not loading a new interstitial, then schedule a reload
        if (stateMachine.isIn(AdState.NOT_LOADED)) {
            // A reload runs only when the rate limiter's delay has passed since the last one.
            reloadScheduler.runIfElapsed(() -> reloadInterstitial());
        }
    }

    @Override
    public boolean canShowOptions() {
        return true;
    }

    /**
     * Opens the AdMob ad inspector.
     */
    @Override
    void showOptions() {

        // Show the detailed ad status
        MobileAds.openAdInspector(activity, (AdInspectorError error) -> { // Error will be non-null if ad inspector closed due to an error.
            Log.d("GoogleAdManager", "runAdInspector: Error - " + String.valueOf(error));
        });
    }

    /**
     * Shows the loaded interstitial, or reports that none is available.
     */
    @Override
    void showInterstitial(Activity activity, final boolean immersive) {

        // First check: not ready
        if (!isInterstitialReady()) {
            listener.ifPresent((Consumer<AdCallbacks>) AdCallbacks::onInterstitialFailed);
            return;
        }

        // Mark as showing until the current ad is complete
        stateMachine.moveTo(AdState.SHOWING);

        final MusicManager music = MusicManager.getInstance(activity);

        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

            @Override
            public void onAdDismissedFullScreenContent() {

                // Now ready to be instantiated again
                getStateMachine(GoogleAdManager.this).moveTo(AdState.CLOSED);
                listener.ifPresent((Consumer<AdCallbacks>) AdCallbacks::onInterstitialClosed);

                // Resume music
                music.setPauseFlag(8, false);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {

                listener.ifPresent((Consumer<AdCallbacks>) AdCallbacks::onInterstitialClosed);

                getStateMachine(GoogleAdManager.this).moveTo(AdState.FAILED_TO_SHOW);

                // Resume music
                music.setPauseFlag(8, false);
            }

            @Override
            public void onAdShowedFullScreenContent() {

                getStateMachine(GoogleAdManager.this).moveTo(AdState.ON_SCREEN);

                // Pause music while the ad is on screen
                music.setPauseFlag(8, true);
            }
        });

        interstitialAd.setImmersiveMode(immersive);
        interstitialAd.show(activity);
    }

    /**
     * True when in the loaded state and an interstitial is held.
     */
    boolean isInterstitialReady() {
        // Needs both the LOADED state and a held instance; the LOADED state alone is not enough.
        return stateMachine.isInWhen(AdState.LOADED, this::hasInterstitial);
    }
}
