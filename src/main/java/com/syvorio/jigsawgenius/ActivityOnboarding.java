/*
 * Runs the first-launch flow: a consent request, an optional privacy-options form, a terms dialog
 * and an onboarding prompt, then it opens the puzzle selector and finishes. Each step is an
 * OnboardingTask stored in pendingTask and run by one Runnable on the main-thread handler, so at
 * most one step is queued and steps run only while the activity is resumed. Dialog callbacks and
 * consent callbacks choose the next step and hand it back through scheduleTask. Across recreation
 * the queued step, or an outstanding consent request or form, is saved and restored, so the flow
 * resumes where it stopped.
 */
package com.syvorio.jigsawgenius;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.content.DataManager;

import app.util.DateTimeUtils;
import app.util.TcfConsent;

/**
 * Onboarding screen that gathers the user's consent before moving on to the
 * puzzle selector.
 */
public final class ActivityOnboarding
        extends AppCompatActivity
        implements
            BaseDialogFragment.DialogListener {
    /**
     * Steps of the flow, each mapped to one method by runPendingTask. Their names go into the
     * saved state, so a restored flow depends on these names staying the same.
     */
    private enum OnboardingTask {
        Initial,
        ConsentRequired,
        ShowConsentForm,
        ConsentNotRequired,
        ContinueOnboarding,
        CompleteOnboarding;

        /**
         * Returns null instead of throwing when no constant matches, which leaves pendingTask
         * empty so nothing runs on resume.
         */
        static OnboardingTask parse(String name) {
            try {
                return valueOf(name);
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
    }

    /**
     * Request codes given to each AlertDialogFragment; the dialog callbacks switch on them to tell
     * which dialog answered, so they must stay distinct.
     */
    private static final int DIALOG_ONBOARDING_TIME = 24;
    private static final int DIALOG_ACCEPT_TERMS    = 25;
    private static final int DIALOG_EXIT_ONBOARDING = 27;
    private static final int DIALOG_CONSENT         = 28;

    private View            rootView;
    private ViewGroup       contentLayout;
    private ConsentManager consentHelper;
    private SharedPreferences        prefs;

    private final Handler   handler         = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so removeCallbacks can cancel whatever is posted; when it fires it runs
     * whichever task is in pendingTask then, not the one current when it was posted.
     */
    private final Runnable scheduledRunnable = () -> this.runPendingTask();
    /**
     * The single queued step; scheduling another replaces it, and null means nothing is queued.
     */
    private volatile OnboardingTask pendingTask = null;
    /**
     * True only between onResume and onPause; scheduleTaskDelayed posts only while it is true and
     * otherwise leaves the task for onResume.
     */
    private boolean         resumed = false;

    /**
     * True while a consent request awaits its callback; onSaveInstanceState then saves
     * ConsentRequired so the request is made again after recreation.
     */
    private boolean consentRequestPending = false;

    /**
     * Same role as consentRequestPending for the privacy-options form, saved as ShowConsentForm.
     */
    private boolean consentFormPending = false;
    /**
     * Time of the last user action in ms; MAX_VALUE until onResume sets it. advanceOnboarding
     * keeps waiting while this is recent.
     */
    private long            lastActionTime = Long.MAX_VALUE;

    /**
     * Target of the CompleteOnboarding step; it decides between finishing, waiting and showing the
     * onboarding prompt.
     */
    private void advanceOnboarding() {
        final DataManager dataManager = DataManager.getInstance(this);
        final DataManager.Flags dataFlags = dataManager.flags;

        // && binds tighter than ||, so this is isReady(), or terms accepted and data started;
        // either case goes straight to the selector.
        if ((dataFlags.isReady()) ||
             (!hasNotAcceptedTerms()) && (dataFlags.isStarted())) {
            finishOnboarding();
            return;
        }

        //
        //
        // See if we've wasted too much time or we are heading to the main screens.
        //
        //
        if (DateTimeUtils.minutesSince(lastActionTime) <= 0.33f) {
            // While the last action is within the 0.33 threshold of minutesSince, this step
            // reposts itself every 250 ms, so the content stays visible and the flow waits until
            // the interval has passed.
            if (contentLayout.getVisibility() != View.VISIBLE) {
                contentLayout.setVisibility(View.VISIBLE);
            }

            scheduleTask(OnboardingTask.CompleteOnboarding);
            return;
        }

        // Once idle long enough and data has not started, the content is hidden and the onboarding
        // dialog asks; yes reposts this step after 1 s, no or cancel finishes the activity.
        if (!dataFlags.isStarted()) {
            contentLayout.setVisibility(View.GONE);

            final AlertDialogFragment    dialog = new AlertDialogFragment
                    .Builder(DIALOG_ONBOARDING_TIME)
                    .setSize(BannerLayout.createAlternateBanner())
                    .setTitleRes(R.string.onboarding_title)
                    .setBodyRes(R.string.onboarding_body)
                    .setYesButton(R.string.tut_yes)
                    .setNoButton(R.string.tut_no)
                    .setButtonBarDelay(4.0f)
                    .build();

            dialog.setSuppressImmersive(true);
            dialog.show(getSupportFragmentManager(), "dialog");
        } else {
            finishOnboarding();
        }
    }

    private void applyBackground() {
        final ThemeManager.Theme.ThemeSelectorStyle ts = ThemeManager.getCurrentThemeFor(this).selectorStyle;

        rootView.setBackground(ts.createBackground(
                this,
                null));
    }

    /**
     * The Initial step: the consent request is made only when ads are enabled; otherwise the flow
     * goes straight to the terms check.
     */
    private void checkConsentNeeded() {
        if (consentHelper.areAdsEnabled()) {
            startConsentFlow();
        } else {
            showTermsOrAdvance();
        }
    }

    /**
     * A missing key reads as not accepted; only finishOnboarding writes it as true.
     */
    private boolean hasNotAcceptedTerms() {
        return !prefs.getBoolean("pTermsOfService", false);
    }

    private void initViews() {
        rootView = findViewById(R.id.root);
        contentLayout = rootView.findViewById(R.id.content_layout);
        ThemeUtils.applyTheme(this, contentLayout, R.string.walkthrough_container);
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the flag first so a later save no longer restarts the form; success returns to
     * ContinueOnboarding, which checks again whether the consent prompt is needed.
     */
    private void onConsentFormResult(Boolean success) {
        consentFormPending = false;

        if (success) {
            scheduleTask(OnboardingTask.ContinueOnboarding);
        } else {
            scheduleTask(OnboardingTask.CompleteOnboarding);
        }
    }

    /**
     * Either outcome moves on; only success passes through the consent prompt step.
     */
    private void onConsentResult(Boolean success) {
        consentRequestPending = false;

        if (success) {
            scheduleTask(OnboardingTask.ContinueOnboarding);                                        //Carry on
        } else {
            scheduleTask(OnboardingTask.CompleteOnboarding);                                        //No consent but need to carry on
        }
    }

    private void requestConsent() {
        // Set before the call so a recreation while the request is outstanding records
        // ConsentRequired and repeats it.
        consentRequestPending = true;
        consentHelper.requestConsent(
                this,
                success -> onConsentResult(success));
    }

    private void requestConsentForm() {
        consentFormPending = true;
        consentHelper.requestPrivacyOptions(
                this,
                success -> onConsentFormResult(success));
    }

    private void runPendingTask() {
        // Drops any other queued post of this runnable so the step runs once.
        handler.removeCallbacks(scheduledRunnable);

        if (pendingTask != null) {
            final OnboardingTask    task = pendingTask;

            // Cleared before dispatch, so a step that schedules the next one is not wiped out
            // afterwards.
            pendingTask = null;
            switch (task) {
                case Initial:
                        checkConsentNeeded();
                        break;

                case ConsentRequired:
                        startConsentFlow();
                        break;

                case ShowConsentForm:
                        requestConsentForm();
                        break;

                case ConsentNotRequired:
                        showTermsOrAdvance();
                        break;

                case ContinueOnboarding:
                        showConsentPrompt();
                        break;

                case CompleteOnboarding:
                        advanceOnboarding();
                        break;
            }
        }
    }

    private void scheduleTask(OnboardingTask task) {
        // 250 ms, the same delay onResume uses when it posts the runnable.
        scheduleTaskDelayed(task, 250L);
    }

    private void scheduleTaskDelayed(
            OnboardingTask  task,
            long          	delay) {
        // Replaces rather than adds: a previous step still waiting is dropped.
        handler.removeCallbacks(scheduledRunnable);
        pendingTask = task;

        // While paused the task is only stored; onResume posts the runnable and it runs then.
        if (resumed) {
            handler.postDelayed(scheduledRunnable, delay);
        }
    }

    private void showConsentPrompt() {
        //
        //
        // Provide the user privacy options if necessary.
        //
        //
        if ((consentHelper.getServingStatus().isCannotRequest()) &&
            (consentHelper.isInfoUpdated())) {
            // Shown only when the serving status reports that consent cannot be requested and
            // consent info has been updated; yes leads to the privacy-options form, no or cancel
            // to CompleteOnboarding.
            final AlertDialogFragment    dialog = new AlertDialogFragment
                    .Builder(DIALOG_CONSENT)
                    .setSize(BannerLayout.createAlternateBanner())
                    .setTitleRes(R.string.consent_intro_title)
                    .setBodyRes(R.string.consent_intro_body)
                    .setYesButton(R.string.consent_yes)
                    .setNoButton(R.string.consent_no)
                    .setButtonBarDelay(6.0f)
                    .build();

            dialog.setSuppressImmersive(true);
            dialog.show(getSupportFragmentManager(), "dialog");
        } else {
            showTermsOrAdvance();
        }
    }

    private void showTermsDialog() {
        // Has only an OK button; OK schedules CompleteOnboarding and cancel finishes the activity.
        final AlertDialogFragment    dialog = new AlertDialogFragment
                .Builder(DIALOG_ACCEPT_TERMS)
                .setSize(BannerLayout.createAlternateBanner())
                .setTitleRes(R.string.terms_title)
                .setBodyRes(R.string.terms_text)
                .setYesButton(R.string.tut_ok)
                .setButtonBarDelay(6.0f)
                .build();

        dialog.setSuppressImmersive(true);
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    private void showTermsOrAdvance() {
        if (hasNotAcceptedTerms()) {
            showTermsDialog();
            return;
        }

        advanceOnboarding();
    }

    private void startConsentFlow() {
        requestConsent();
    }

    /**
     * Called when the user cancels the dialog, whether by hitting the Back button or via
     * an On-Screen button (if provided).
     *
     * @param  dialogId  Identifies the dialog.
     */
    @Override
    public void onDialogCancelled(int dialogId) {
        // Cancelling the onboarding, terms or exit dialog ends the activity without reaching
        // finishOnboarding, so pTermsOfService stays unset.
        switch (dialogId) {
            case DIALOG_ONBOARDING_TIME:
            case DIALOG_ACCEPT_TERMS:
            case DIALOG_EXIT_ONBOARDING:
                finish();
                break;

            case DIALOG_CONSENT:
                // Refreshing lastActionTime makes advanceOnboarding wait out its idle interval
                // before moving on.
                lastActionTime = System.currentTimeMillis();
                scheduleTask(OnboardingTask.CompleteOnboarding);
                break;
        }
    }

    /**
     * Called when the dialog is shown.
     *
     * @param  dialogId  Identifies the dialog.
     */
    @Override
    public void onDialogCreated(int dialogId) {

    }

    /**
     * Called when the dialog is dismissed because the user hits an on-screen button.
     *
     * @param  dialogId  Identifies the dialog.
     * @param  extra     Additional data on what was clicked and its value, if applicable.
     */
    @Override
    public void onDialogAction(
            int     dialogId,
            Bundle  extra) {
        switch (dialogId) {
            case DIALOG_ONBOARDING_TIME:
                    // Any extras holding a "no" key count as refusal.
                    if (extra.containsKey("no")) {
                        finish();
                        return;
                    }

                    lastActionTime = System.currentTimeMillis();
                    // Reposts CompleteOnboarding after 1 s instead of the usual 250 ms.
                    scheduleTaskDelayed(
                            OnboardingTask.CompleteOnboarding,
                            1000L);
                    return;

            case DIALOG_ACCEPT_TERMS:
            case DIALOG_EXIT_ONBOARDING:
                    lastActionTime = System.currentTimeMillis();
                    scheduleTask(OnboardingTask.CompleteOnboarding);
                    return;

            case DIALOG_CONSENT:                                                                    //Ask if we should be displaying a consent form.
                    // Only a "yes" key opens the privacy-options form; any other action continues
                    // without it.
                    if (extra.containsKey("yes")) {
                        scheduleTaskDelayed(
                                OnboardingTask.ShowConsentForm,
                                1000L);
                    } else {
                        lastActionTime = System.currentTimeMillis();
                        scheduleTask(OnboardingTask.CompleteOnboarding);
                    }

                    return;
        }
    }

    @Override
    public void onDialogResult(
            int     dialogId,
            Bundle  extra) {
    }

    private void finishOnboarding() {
        // Reaching this point counts as accepting the terms, so hasNotAcceptedTerms returns false
        // from now on.
        if (hasNotAcceptedTerms()) {
            prefs.edit()
                    .putBoolean("pTermsOfService", true)
                    .apply();
        }

        final Catalogue   catalogue = Catalogue.instance;
        // Requests a data sync when the catalogue's adsEnabled flag disagrees with whether consent
        // now allows at least limited ads; a null catalogue skips the check.
        if ((catalogue != null) &&
             (catalogue.adsEnabled != consentHelper.getServingStatus().isAtLeast(TcfConsent.AdsStatus.LIMITED_ADS))) {
            DataManager.getInstance(this).requestSync();
        }

        // Analytics collection and cloud messaging are switched on only here, after the consent
        // steps have run.
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
        CloudMessagingBase.getInstance(this).initialize(this);
        startActivity(new Intent(this, ActivityPuzzleSelector.class));
        // Zero enter and exit animations, so the switch to the selector has no transition.
        overridePendingTransition(
                0,
                0);

        finish();
    }

    /**
     * Initializes the activity.
     *
     * @param  savedState  Any previous state that had been persisted through
     *                     {@link ActivityOnboarding#onSaveInstanceState(Bundle)}.
     */
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_onboarding);
        getWindow().setBackgroundDrawableResource(R.color.colorPrimaryDark);
        prefs = PreferenceDefaults.getPreferences(this);
        FirebaseAnalytics.getInstance(this);
        consentHelper = ConsentManager.getInstance(this);
        // A fresh start begins at Initial; a restored one replaces it with the saved task, or with
        // null when none was saved or the name is unknown.
        pendingTask = OnboardingTask.Initial;

        if (savedState != null) {                                                                   //Bring it back.
            final String    taskCode = savedState.getString("ScheduledTask");

            pendingTask = (taskCode != null)? OnboardingTask.parse(taskCode) : null;
        }

        initViews();
        applyBackground();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Removes every queued message but keeps pendingTask, so the same step runs again after
        // onResume.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Resetting lastActionTime restarts the idle wait in advanceOnboarding on every resume.
        lastActionTime = System.currentTimeMillis();
        // Posted even when pendingTask is null; runPendingTask then does nothing.
        handler.postDelayed(scheduledRunnable, 250L);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        // A queued step wins; otherwise an outstanding consent request or form is saved as the
        // task that restarts it, and nothing is saved when the flow is idle.
        if (pendingTask != null) {
            savedState.putString(
                    "ScheduledTask",
                    pendingTask.name());
        } else {                                                                                    //Resume to the same function.
            if (consentRequestPending) {
                savedState.putString(
                        "ScheduledTask",
                        OnboardingTask.ConsentRequired.name());

            } else if (consentFormPending) {
                savedState.putString(
                        "ScheduledTask",
                        OnboardingTask.ShowConsentForm.name());
            }
        }

        super.onSaveInstanceState(savedState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
