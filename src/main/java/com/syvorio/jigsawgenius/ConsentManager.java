package com.syvorio.jigsawgenius;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.util.DateTimeUtils;
import app.util.TcfConsent;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles initialization of Google's User Messaging Platform (UMP) SDK and keeps track of ad
 * consent status. It also provides helpers for showing consent forms, privacy options, and
 * determining whether ads should be loaded. Results are reported via {@link Consumer} callbacks.
 */
public final class ConsentManager {
    private final String logTag = "CMPUtils";

    /**
     * Delay between retries after a form load error of code 4.
     */
    private static final long retryDelayMs = DateTimeUtils.secondsToMillis(15);
    /**
     * volatile is required for the double-checked locking in getInstance.
     */
    private static volatile ConsentManager instance = null;

    private final ConsentInformation consentInfo;
    private final EntitlementManager entitlements;
    private final SharedPreferences prefs;
    private final Handler mainHandler;
    private int formRetries;
    private int privacyRetries;

    private ConsentFormStatus formStatus = ConsentFormStatus.UNKNOWN;
    private TcfConsent.AdsStatus consentStatus = TcfConsent.AdsStatus.UNKNOWN;

    /**
     * Creates the manager and caches the current ad serving status.
     *
     * @param context Application context used to create the UMP consent information instance.
     */
    private ConsentManager(Context context) {
        this.prefs = PreferenceDefaults.getPreferences(context);
        this.entitlements = EntitlementManager.getInstance(context);
        this.mainHandler = new Handler(Looper.getMainLooper());

        this.consentInfo = UserMessagingPlatform.getConsentInformation(context);

        consentStatus = getServingStatus();
    }

    /**
     * Shows the consent form if one is available. When the form cannot be presented the status is
     * forwarded back to the caller via the provided consumer.
     *
     * @param activity Activity required by the UMP SDK to render the modal.
     * @param onResult Consumer receiving {@code true} when the form completes successfully and {@code false} otherwise.
     */
    private void showConsentForm(Activity activity, Consumer<Boolean> onResult) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, (formError) -> onConsentFormResult(activity, onResult, formError));
    }

    /**
     * Recomputes the ad serving status and logs it through {@link Notifier} when it changes.
     *
     * @param context Context used for logging and string resources.
     */
    private void refreshStatus(Context context) {
        TcfConsent.AdsStatus status = getServingStatus();

        if (status != consentStatus) {
            consentStatus = status;

            Notifier notifier = Notifier.getInstance(context);
            Notifier.UserEvent.Severity severity = status.isCannotRequest() ?
                    Notifier.UserEvent.Severity.WARNING : Notifier.UserEvent.Severity.INFO;

            notifier.log(severity, context.getString(R.string.log_consent_status_changed, status.getDescription()));
        }
    }

    /**
     * Displays the privacy options flow and forwards the result to the provided callback.
     *
     * @param activity Activity required to render dialogs.
     * @param callback Consumer notified when the user completes or cancels the flow.
     */
    private void showPrivacyOptionsFlow(Activity activity, Consumer<Boolean> callback) {
        UserMessagingPlatform.loadConsentForm(activity,
                (consentForm) -> showPrivacyForm(activity, callback, consentForm), (formError) -> onPrivacyFormError(activity, callback, formError));
    }

    /**
     * Starts the UMP consent information update flow if required. Immediately resolves to {@code true}
     * when the current status already indicates that the update is complete.
     *
     * @param activity Activity instance needed by the UMP SDK.
     * @param callback Consumer invoked with the update outcome.
     */
    private void requestConsentInfo(Activity activity, Consumer<Boolean> callback) {
        // Once info has been updated (or any later state is reached) the update is not repeated;
        // states are ordered by enum position.
        if (formStatus.isAtLeast(ConsentFormStatus.INFO_UPDATED)) {
            callback.accept(true);
        } else {
            ConsentDebugSettings.Builder debugSettings = new ConsentDebugSettings.Builder(activity).setForceTesting(false);
            ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).setConsentDebugSettings(debugSettings.build()).build();

            consentInfo.requestConsentInfoUpdate(activity, params,
                    () -> onConsentInfoUpdated(callback), e -> onConsentInfoUpdateFailed(activity, callback, e));
        }
    }

    /**
     * Returns the lazily-initialized singleton instance tied to the application context.
     *
     * @param context Any context used to access the application context.
     * @return Shared {@link ConsentManager} instance.
     */
    public static ConsentManager getInstance(Context context) {
        // The first caller's application context is kept; later context arguments are ignored.
        if (instance == null) {
            synchronized (ConsentManager.class) {
                if (instance == null) {
                    instance = new ConsentManager(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    /**
     * Retries presenting the consent form after a delay, typically triggered when a transient
     * loading error occurs.
     *
     * @param activity Activity used to show dialogs if retried.
     * @param callback Consumer notified once the retried attempt finishes.
     */
    private void retryConsentForm(Activity activity, Consumer<Boolean> callback) {
        showConsentForm(activity, callback);
    }

    /**
     * Handles the completion callback from the consent form flow. Successful completion updates the
     * internal state and resolves the waiter; failures trigger retry logic or user notifications.
     *
     * @param activity  Activity used to surface any messaging through {@link Notifier}.
     * @param onResult  Callback waiting on this initialization flow.
     * @param formError Optional error reported by the SDK.
     */
    private void onConsentFormResult(Activity activity, Consumer<Boolean> onResult, FormError formError) {
        if (formError == null) {
            formStatus = ConsentFormStatus.FORM_COMPLETED;

            refreshStatus(activity);
            onResult.accept(true);
        } else if ((formError.getErrorCode() == 4) && (formRetries < 4)) {
            ++formRetries;

            // Retry in a while
            mainHandler.postDelayed(() -> retryConsentForm(activity, onResult), retryDelayMs);
        } else {
            Log.w(logTag,
                    String.format("requestConsent: UMP Consent form error - %s: %s", formError.getErrorCode(), formError.getMessage()));

            Notifier notifier = Notifier.getInstance(activity);

            notifier.log(Notifier.UserEvent.Severity.WARNING,
                    activity.getString(R.string.log_consent_form_failed, formError.getErrorCode()));

            formStatus = ConsentFormStatus.FORM_LOAD_FAILED;
            onResult.accept(false);
        }
    }

    /**
     * Called when the consent info has been refreshed. Proceeds to show the consent form when the
     * update succeeded.
     *
     * @param activity Activity required for showing UI.
     * @param callback Consumer notified with the final outcome.
     * @param success  Whether the consent info update succeeded.
     */
    private void onConsentInfoReady(Activity activity, Consumer<Boolean> callback, Boolean success) {
        // Unboxing success throws if the callback is ever given a null Boolean.
        if (success) {
            formRetries = 0;

            showConsentForm(activity, callback);
        } else {
            callback.accept(false);
        }
    }

    /**
     * Step executed after privacy options info is refreshed. If successful, the privacy panel is
     * displayed; otherwise the caller is notified about the error.
     *
     * @param activity Activity used to display the privacy options panel.
     * @param callback Consumer notified when privacy flow completes.
     * @param success  Whether retrieval of updated consent info succeeded.
     */
    private void onPrivacyInfoReady(Activity activity, Consumer<Boolean> callback, Boolean success) {
        if (success) {
            privacyRetries = 0;

            showPrivacyOptionsFlow(activity, callback);
        } else {
            callback.accept(false);
        }
    }

    /**
     * Handles completion of the privacy options form and refreshes ad status based on the user's
     * updated consent choices.
     *
     * @param activity Activity used for refresh logging.
     * @param callback Consumer notified with the success flag.
     * @param formError Optional error reported while rendering the form.
     */
    private void onPrivacyFormResult(Activity activity, Consumer<Boolean> callback, FormError formError) {
        if (formError == null) {
            refreshStatus(activity);
            callback.accept(true);
        } else {
            Log.w(logTag,
                    String.format("showPrivacyOptionsForm: UMP Consent form error - %s: %s", formError.getErrorCode(),
                            formError.getMessage()));

            callback.accept(false);
        }
    }

    /**
     * Shows the privacy options form using the provided {@link ConsentForm}.
     *
     * @param activity    Activity host used to render the form.
     * @param callback    Consumer notified when the flow completes or fails.
     * @param consentForm Form instance returned by UMP during the flow.
     */
    private void showPrivacyForm(Activity activity, Consumer<Boolean> callback, ConsentForm consentForm) {
        consentForm.show(activity, (formError) -> onPrivacyFormResult(activity, callback, formError));
    }

    /**
     * Retries presentation of the privacy options panel after a delay, typically due to transient
     * loading errors from the UMP SDK.
     *
     * @param activity Activity used to display the form.
     * @param callback Consumer notified with the retry result.
     */
    private void retryPrivacyOptions(Activity activity, Consumer<Boolean> callback) {
        showPrivacyOptionsFlow(activity, callback);
    }

    /**
     * Handles errors that occur while showing the privacy options form. When retryable conditions are
     * detected the flow is rescheduled; otherwise the form status is marked as failed.
     *
     * @param activity Activity used to display UI and reschedule retries.
     * @param callback Consumer notified with the result.
     * @param formError Error returned by the UMP SDK when presenting the form.
     */
    private void onPrivacyFormError(Activity activity, Consumer<Boolean> callback, FormError formError) {
        Log.w(logTag,
                String.format("showPrivacyOptionsForm: UMP Consent form error - %s: %s", formError.getErrorCode(), formError.getMessage()));

        // Same retry rule as the consent form: code 4, at most 4 retries, counted separately in
        // privacyRetries.
        if ((formError.getErrorCode() == 4) && (privacyRetries < 4)) {
            ++privacyRetries;

            mainHandler.postDelayed(() -> retryPrivacyOptions(activity, callback), retryDelayMs);
        } else {
            // A privacy flow failure also marks the consent form state as FORM_LOAD_FAILED, which
            // still counts as at least INFO_UPDATED.
            formStatus = ConsentFormStatus.FORM_LOAD_FAILED;
            callback.accept(false);
        }
    }

    /**
     * Invoked when consent info is successfully updated. Updates the cached status before notifying
     * the caller.
     *
     * @param callback Consumer receiving the final decision.
     */
    private void onConsentInfoUpdated(Consumer<Boolean> callback) {
        consentStatus = getServingStatus();

        formStatus = ConsentFormStatus.INFO_UPDATED;
        callback.accept(true);
    }

    /**
     * Called when updating consent info fails. Logs diagnostics and communicates the failure to the
     * caller.
     *
     * @param activity  Activity for logging UI failures.
     * @param callback  Consumer notified with the final outcome.
     * @param formError Error reported by the UMP SDK.
     */
    private void onConsentInfoUpdateFailed(Activity activity, Consumer<Boolean> callback, FormError formError) {
        Log.w(logTag,
                String.format("requestConsent: UMP info update failed - %s: %s", formError.getErrorCode(), formError.getMessage()));

        Notifier notifier = Notifier.getInstance(activity);

        notifier.log(Notifier.UserEvent.Severity.WARNING, activity.getString(R.string.log_consent_info_failed));

        formStatus = ConsentFormStatus.INFO_UPDATE_FAILED;
        callback.accept(false);
    }

    /**
     * Refreshes consent information and shows the consent form when the serving status is at least
     * {@code CANNOT_REQUEST}; otherwise reports success immediately.
     *
     * @param activity Activity required by the UMP SDK.
     * @param callback Consumer notified with the success flag.
     */
    void requestConsent(Activity activity, Consumer<Boolean> callback) {
        TcfConsent.AdsStatus adsStatus = getServingStatus();

        // The consent flow runs only when the status is at or past CANNOT_REQUEST in AdsStatus
        // ordering; otherwise the caller gets true at once.
        if (adsStatus.isAtLeast(TcfConsent.AdsStatus.CANNOT_REQUEST)) {
            requestConsentInfo(activity, (ready) -> onConsentInfoReady(activity, callback, ready));
        } else {
            callback.accept(true);
        }
    }

    public boolean areAdsEnabled() {
        // Ads are enabled only when the game config allows them and the "no_ads" entitlement is
        // not held.
        return AppConfig.game.isBaseEdition() &&
                !entitlements.isLocked("no_ads");
    }

    /**
     * Requests that the privacy options form be shown. If the SDK is not yet ready the method first
     * refreshes consent information and then invokes the callback with the final outcome.
     *
     * @param activity Activity required by the UMP SDK.
     * @param callback Consumer notified with the success flag.
     */
    void requestPrivacyOptions(Activity activity, Consumer<Boolean> callback) {
        TcfConsent.AdsStatus adsStatus = getServingStatus();

        if (adsStatus.isAtLeast(TcfConsent.AdsStatus.CANNOT_REQUEST)) {
            requestConsentInfo(activity, (ready) -> onPrivacyInfoReady(activity, callback, ready));
        } else {
            callback.accept(true);
        }
    }

    /**
     * Determines whether the UMP SDK indicates that privacy options must be presented.
     *
     * @return {@code true} when a privacy options entry point should be available.
     */
    boolean isPrivacyOptionsRequired() {
        // Needs all three: ads enabled, info updated at least once, and the SDK reporting privacy
        // options as required.
        return areAdsEnabled() && formStatus.isAtLeast(ConsentFormStatus.INFO_UPDATED)
                && consentInfo.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public boolean isInfoUpdated() {
        return formStatus.isAtLeast(ConsentFormStatus.INFO_UPDATED);
    }

    /**
     * Serializes the cached consent status.
     *
     * @return JSON payload capturing the form and ads status strings.
     */
    public JSONObject toJson() {
        JSONObject json;

        try {
            json = new JSONObject()
                    .put("formStatus", formStatus.getLabel())
                    .put("servingStatus", getServingStatus().getDescription());
        } catch (JSONException e) {
            json = new JSONObject();
        }

        return json;
    }

    /**
     * Evaluates the current ad serving status based on whether ads are enabled, the UMP consent
     * information and the stored preferences.
     *
     * @return Current {@link TcfConsent.AdsStatus} value.
     */
    public TcfConsent.AdsStatus getServingStatus() {
        return TcfConsent.getAdsConsentStatus(areAdsEnabled(), consentInfo.canRequestAds(), prefs);
    }

    /**
     * Builds a human-friendly summary of the consent form and ad status.
     *
     * @return String describing the current consent state.
     */
    public String getStatusSummary() {
        TcfConsent.AdsStatus adsStatus = getServingStatus();

        // When ads need no consent the form status is left out of the summary.
        if (adsStatus == TcfConsent.AdsStatus.ADS_NOT_REQUIRED) {
            return adsStatus.getDescription();
        }

        return formStatus.getLabel() + ", " + adsStatus.getDescription();
    }

    /**
     * Enumerates the lifecycle states of the consent flow for internal bookkeeping and UI decisions.
     */
    private enum ConsentFormStatus {
        UNKNOWN,
        INFO_UPDATE_FAILED,
        INFO_UPDATED,
        FORM_LOAD_FAILED,
        FORM_COMPLETED;

        /**
         * Converts the enum value to a short label suitable for UI presentation.
         *
         * @return Human-friendly status description.
         */
        public String getLabel() {
            String label;

            switch (this) {
                case UNKNOWN:
                    label = "Unknown";
                    break;

                case INFO_UPDATE_FAILED:
                    label = "Info update failed";
                    break;

                case INFO_UPDATED:
                    label = "Info updated";
                    break;

                case FORM_LOAD_FAILED:
                    label = "Form load failed";
                    break;

                case FORM_COMPLETED:
                // Any value not listed above is labelled as completed.
                default:
                    label = "Form completed";
                    break;
            }

            return label;
        }

        /**
         * Checks whether this status is at least as advanced as the provided status according to enum
         * ordering.
         *
         * @param status Status to compare against.
         * @return {@code true} when the current value is after or equal to the other status.
         */
        public boolean isAtLeast(ConsentFormStatus status) {
            return compareTo(status) >= 0;
        }
    }
}
