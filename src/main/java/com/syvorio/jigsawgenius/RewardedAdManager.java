/*
 * Defines the contract for rewarded ads: subclasses load, report status and show, and each show
 * hands over a callback for the result. dispatchResult passes a result to the stored callback and
 * then clears it, so each callback fires at most once. NullRewardedAdManager never loads and
 * answers every show at once with emptyResult.
 */
package com.syvorio.jigsawgenius;

import android.app.Activity;
import android.content.Context;

import java.util.function.Consumer;

/**
 * Abstract base class for rewarded ad management.
 */
public abstract class RewardedAdManager {

    public RewardedAdManager() {}

    protected enum LoadState {
        NOT_LOADED,
        LOADING,
        LOADED,
        FAILED_TO_LOAD
    }

    public static class AdResult {

        final boolean success;
        final int errorCode;

        final String message;

        AdResult(boolean success, int errorCode, String message) {
            this.success = success;
            this.errorCode = errorCode;
            this.message = message;
        }
    }

    private final String logTag = "RewardedAdManager";

    /**
     * Shared result with success false and error code 0, used by NullRewardedAdManager for every
     * show.
     */
    protected final AdResult emptyResult = new AdResult(false, 0, "");

    protected AdResult currentResult = emptyResult;

    // Pending action and the callback cleared once a result is dispatched
    protected Runnable pendingAction = null;
    protected Consumer<AdResult> callback = null;

    protected LoadState loadState = LoadState.NOT_LOADED;

    /**
     * Without a stored callback the result is dropped; clearing it after accept means a second
     * dispatch before the next show does nothing.
     */
    protected void dispatchResult(AdResult result) {
        if (callback != null) {
            callback.accept(result);
            callback = null;
        }
    }

    // SDK load
    public abstract void load();

    public abstract int getLoadStatus();

    public abstract boolean isLoaded();

    public abstract boolean isShowing();

    public abstract void init(Context context);

    // Shows the ad and reports the result to the callback
    public abstract void show(Activity activity, final boolean immersive, final Consumer<AdResult> callback);

    /**
     * Nothing is ever loaded, so isLoaded and isShowing are always false and getLoadStatus returns
     * 0.
     */
    public static final class NullRewardedAdManager extends RewardedAdManager {

        @Override
        public void load() {
            // Nothing
        }

        @Override
        public int getLoadStatus() {
            return 0;
        }

        @Override
        public boolean isLoaded() {
            return false;
        }

        @Override
        public boolean isShowing() {
            return false;
        }

        @Override
        public void init(Context context) {
            // Nothing
        }

        @Override
        public void show(Activity activity, final boolean immersive, final Consumer<AdResult> callback) {
            // The callback is stored first so dispatchResult finds it; it therefore runs inside
            // show, then is cleared.
            this.callback = callback;
            dispatchResult(emptyResult);
        }
    }

}
