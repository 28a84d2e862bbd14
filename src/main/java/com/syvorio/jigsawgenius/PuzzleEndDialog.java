/*
 * Shows the end-of-puzzle dialog and runs its steps through a lifecycle-bound state machine whose
 * inner State classes hand control to each other. The puzzle picture first appears where the
 * caller had it, then animates into the dialog layout; when that ends, TransitionEndListener
 * starts the reward-ad and link, tip, review and poll states. A restored dialog skips these and
 * goes straight to DismissState, which shows the message, the buttons and the elapsed-time toast.
 * Button clicks go to whichever state is current, and the chosen result goes back to the
 * DialogListener through finishWithResult. The picture background is retried through the handler
 * until the activity's bitmap exists.
 */
package com.syvorio.jigsawgenius;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.util.Linkify;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentActivity;

import app.util.AnchorPosition;
import app.util.BitmapDecoder;
import app.util.DateTimeUtils;
import app.util.JsonUtils;
import app.util.Preconditions;
import app.util.TcfConsent;
import app.util.ViewGeometry;

import com.google.android.gms.tasks.Task;

import overlay.OverlayManager;
import overlay.OverlayView;
import ui.ToastUtil;

import com.syvorio.jigsawgenius.state_machine.StateMachine;
import com.syvorio.jigsawgenius.state_machine.StateMachine.State;

import help.HintItem;
import help.HintSequence;
import help.TutorialManager;

import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import analytics.Analytics;

import ads.AdRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class PuzzleEndDialog extends BaseDialogFragment implements Handler.Callback {
    /**
     * Handles message code 10, the background retry; it is bound to the looper of the thread that
     * constructs the dialog and is cleared in onPause.
     */
    private final Handler backgroundHandler = new Handler(this);

    private final boolean isEnglish = AppConfig.language.equals("en");
    private boolean ovalSelected;
    private boolean nextEnabled;
    private boolean backgroundShown;
    /**
     * True when onCreate got a saved state; applyInitialLayout then skips the opening transition
     * and the ad, link, tip and review states.
     */
    private boolean wasRestored;
    private int pictureNumber;
    /**
     * Starts from the "coinsAvailable" argument; zero makes RewardAdsState skip its ad request and
     * maybeShowRewardAd do nothing.
     */
    int coinsAvailable;
    /**
     * Counts rewarded ads started in this dialog; it picks the prompt wording and is checked
     * against the "maxRewardAds" setting.
     */
    private int rewardAdsShown;
    /**
     * Set once in onCreate from the consent serving status; false makes maybeShowRewardAd return
     * before initialising the reward manager.
     */
    private boolean rewardAdsEnabled;
    private final String logTag = "DlgPuzzleEnd";

    /**
     * Overlay on contentFrame, created in onResume and destroyed in onPause, so it exists only
     * while the dialog is resumed.
     */
    private  OverlayView sessionTimer = null;


    private PuzzlePack puzzlePack;

    private TutorialManager tipHelper;
    private RewardedAdManager rewardManager;

    private Resources resources;

    private ImageView backgroundImage;
    private FrameLayout puzzleFrame;
    private FrameLayout contentFrame;

    private ViewGroup infoView = null;
    private ViewGroup rewardView = null;

    private Button newPuzzleButton;
    private Button playNextButton;
    private Button shareButton;
    private View messageContainer;
    private TextView messageText;
    private View rewardContainer;
    private ConstraintLayout rootLayout;

    /**
     * Set on the first call of showMessageText even when the phrase is empty, so the message is
     * tried at most once per instance.
     */
    private boolean messageShown;
    /**
     * Holds the minimum date until a rewarded ad succeeds, so putNextArgs reports no watched video
     * unless one finished in this dialog.
     */
    private Date startTime = DateTimeUtils.minDate() ;

    /**
     * Copy of the inflated layout with the puzzle frame's right and bottom constraints cleared and
     * its left and top margins set from the caller, so the frame starts where the caller's puzzle
     * was.
     */
    private final ConstraintSet layoutConstraints = new ConstraintSet();
    /**
     * Unchanged copy of the inflated layout; TransitionState animates to it as the final position.
     */
    private final ConstraintSet initialConstraints = new ConstraintSet();
    /**
     * The machine is started in onCreate with EmptyState and follows the fragment lifecycle;
     * suspend and restart callbacks let states drop or redo pending work.
     */
    private final StateMachine stateMachine = new StateMachine.Builder()
            .listener(this::onStateChanged)
            .build();

    private void onStateChanged(StateMachine machine) {
    }

    /**
     * Placeholder state from onCreate until applyInitialLayout picks the first real state; clicks
     * in it do nothing.
     */
    private static class EmptyState extends State {
    }

    final class TransitionState  extends State {
        // Delay before the transition starts
        private final long startDelay = 1000;

        // Transition animation duration
        private final long duration = 1500;

        // Animation interpolator for smooth transitions
        private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

        private void startTransition(StateMachine machine) {
            // The transition waits 1000 ms and then runs for 1500 ms, so the frame settles about
            // 2.5 s after it starts; its end listener moves the machine on to RewardAdsState.
            TransitionManager.beginDelayedTransition(
                    rootLayout,
                    new AutoTransition()
                            .setInterpolator(interpolator)
                            .setStartDelay(startDelay)
                            .setDuration(duration)
                            .addListener(new TransitionEndListener(PuzzleEndDialog.this, machine))
            );

            // Apply the final layout constraints
            initialConstraints.applyTo(rootLayout);
        }


        @Override
        public void onEnter(StateMachine machine) {
            // Posted so the transition starts after the pinned start layout from
            // applyInitialLayout has been laid out; otherwise there would be no start position to
            // animate from.
            rootLayout.post(() -> {
                startTransition(machine);
            });
        }

        @Override
        public void onExit(StateMachine machine) {
            // No cleanup needed
        }
    }

    /**
     * Called from both TipState and DismissState. A second call finds the container visible, stops
     * any running fade and sets full opacity, so the fade never replays.
     */
    private void fadeInRewardContainer() {
        if (rewardContainer.getVisibility() == View.VISIBLE) {
            // If the container is already in its final visible state
            // then we don't try to replay the transition
            rewardContainer.animate().setListener(null).cancel();
            rewardContainer.setAlpha(1);
            return;
        }

        // Alpha is set to zero before the view is made visible so it does not flash at full
        // opacity before the 500 ms fade.
        rewardContainer.setAlpha(0);
        rewardContainer.setVisibility(View.VISIBLE);
        rewardContainer.animate()
                .setListener(null)
                .setDuration(500)
                .alpha(1);
    }

    /**
     * Shows the first-time tutorial hints over the buttons; the tip's completion callback
     * onFirstTipDone moves to DismissState, and with no tip the review prompt comes next.
     */
    private final class TipState extends  State {

        @Override
        public void onEnter(StateMachine machine) {
            if (showFirstTipIfNeeded()) {
                fadeInRewardContainer();
            } else {
                // If no tip pops up, we go on with the review prompt
                machine.transitionTo(new ReviewPromptState());
            }
        }

        @Override
        public void onExit(StateMachine machine) {
            // Leaving the state by any path takes the hint overlay down, so it never outlives the
            // state that opened it.
            tipHelper.dismiss();
        }

        @Override
        public void onSuspend(StateMachine machine) {
            tipHelper.dismiss();
        }

        @Override
        public void onRestart(StateMachine machine) {
            // The tip taken down on suspend never reports its end, so the flow goes on as after it.
            machine.transitionTo(new DismissState());
        }
    }

    /**
     * Picks the path after the ad step: a per-picture info dialog waits for clicks in
     * RewardClickState, otherwise the tutorial tip is tried.
     */
    private final class LinkCheckState  extends State {
        // This state is passive - no click handling

        @Override
        public void onEnter(StateMachine machine) {
            if (showRemoteDialog()) {
                machine.transitionTo(new RewardClickState());
            } else {
                machine.transitionTo(new TipState());
            }
        }
    }

    /**
     * Waits for the info dialog's yes or no; openReferenceLink always ends in DismissState.
     */
    private final class RewardClickState  extends State {
        @Override
        public void onClick(StateMachine machine, View view) {
            openReferenceLink(view);
        }
    }


    /**
     * Entered from PollState once the reward manager reports a loaded ad.
     */
    private final class RewardCheckState  extends State {
        // This state is passive - no click handling

        @Override
        public void onEnter(StateMachine machine) {
            if (showRewardPrompt()) {
                // The reward prompt is showing, wait for its button clicks
                machine.transitionTo(new ActionClickState());
            } else{
                // No reward prompt: load the next reward ad and go to the dismiss state
                rewardManager.load();
                machine.transitionTo(new DismissState());
            }
        }
    }

    /**
     * Active while the reward prompt is shown; both its buttons lead out through
     * handleRewardClick.
     */
    private final class ActionClickState  extends State {
        // This state handles the reward action click
        @Override
        public void onClick(StateMachine machine, View view) {
            handleRewardClick(view);
        }
    }

    /**
     * End state of every path: the puzzle picture, message and buttons stay up, and button clicks
     * finish the dialog through handleActionClick.
     */
    private final class DismissState extends State {
        @Override
        public void onEnter(StateMachine machine) {
            // Show the message text if applicable.
            showMessageText();

            // Fade in
            fadeInRewardContainer();

            // Post a toast with the time taken
            showElapsedTime();
        }
        @Override
        public void onExit(StateMachine machine) {
        }

        @Override
        public void onClick(StateMachine machine, View view) {
            // The action regarding the click depends on which button is clicked
            handleActionClick(view);
        }

    }

    /**
     * Static because it reaches no dialog fields; onRewardWatched moves the machine out of it.
     */
    private  static final class FinishState extends  State {
        // Waits while the rewarded ad is showing; the ad result moves the machine on
        @Override
        public void onEnter(StateMachine machine) {
        }

        @Override
        public void onExit(StateMachine machine) {
        }
    }

    /**
     * First state after the opening transition; it is not private because TransitionEndListener
     * creates it.
     */
    final class RewardAdsState extends State {
        private AdRequest currentAdRequest = null;

        @Override
        public void onEnter(StateMachine machine) {
            // With no coins the ad request is skipped, and the link check follows at once.
            if (coinsAvailable == 0) {
                // Shortcut if no coins are available
                machine.transitionTo(new LinkCheckState());
                return;
            }

            // The request shows its ad over the puzzle frame; any result, success or not, only
            // moves on to LinkCheckState.
            currentAdRequest = new AdRequest();
            currentAdRequest.load(puzzleFrame, coinsAvailable, true,
                    success -> onAdResult(machine, success));
        }

        private void onAdResult(StateMachine machine, Boolean success) {
            machine.transitionTo(new LinkCheckState());
        }

        @Override
        public void onExit(StateMachine machine) {
            // Exit and suspend both cancel and drop the pending request, so a late callback cannot
            // come from a state that has already been left.
            cancelCurrentAd();
        }

        @Override
        public void onSuspend(StateMachine machine) {
            cancelCurrentAd();
        }

        /**
         * After a suspend the request was cancelled, so a fresh state is entered to ask again.
         */
        @Override
        public void onRestart(StateMachine machine) {
            machine.transitionTo(new RewardAdsState());
        }

        private void cancelCurrentAd() {
            if (currentAdRequest != null) {
                currentAdRequest.cancel();
                currentAdRequest = null;
            }
        }
    }

    /**
     * Entered after a rewarded ad succeeds; it requests one more ad and then polls for the next
     * rewarded ad.
     */
    private final class RewardAdState extends State {
        private AdRequest adRequest = null;

        @Override
        public void onEnter(StateMachine machine) {
            // Drops any earlier request before starting a new one, so at most one request per
            // state is open.
            cancelCurrentAd();
            adRequest = new AdRequest();
            adRequest.load(puzzleFrame, coinsAvailable, true,
                    success -> onAdResult(machine, success));
        }

        private void onAdResult(StateMachine machine, Boolean success) {
            machine.transitionTo(new PollState());
        }

        @Override
        public void onExit(StateMachine machine) {
            cancelCurrentAd();
        }

        @Override
        public void onSuspend(StateMachine machine) {
            cancelCurrentAd();
        }

        @Override
        public void onRestart(StateMachine machine) {
            machine.transitionTo(new RewardAdState());
        }

        private void cancelCurrentAd() {
            if (adRequest != null) {
                adRequest.cancel();
                adRequest = null;
            }
        }
    }

    /**
     * Waits for the reward manager: a loaded ad leads to RewardCheckState, an ad that is neither
     * loaded nor showing leads to DismissState, and a showing ad keeps polling.
     */
    private final class PollState extends State {
        private final long startTime;
        private final Handler handler;
        private Runnable pollTask;
        PollState() {
            // Initialize fields
            this.startTime = System.currentTimeMillis();
            // The handler is bound to the main looper, so checks run on the UI thread whichever
            // thread builds the state.
            this.handler = new Handler(Looper.getMainLooper());
            this.pollTask = () -> scheduleCheck();
        }
        @Override
        public void onEnter(StateMachine machine) {
            // Start initial poll
            handler.post(pollTask);
        }

        @Override
        public void onExit(StateMachine machine) {
            // Cleanup pending operations
            handler.removeCallbacksAndMessages(null);
        }

        /**
         * Polls every 50 ms while an ad is still showing; once more than 9 whole seconds have
         * passed, for example at 10 s, it gives up with DismissState.
         */
        private void scheduleCheck() {
            if (checkReady()) {
                if (DateTimeUtils.secondsSince(startTime) > 9) {
                    // Waited more than 9 seconds, dismiss with no reward
                    stateMachine.transitionTo(new DismissState());
                } else {
                    // Still waiting, poll again
                    handler.postDelayed(pollTask, 50);
                }
            }
        }

        /**
         * Returns true only while the ad is showing and not loaded; in the other two cases it has
         * already changed state, so false means polling stops.
         */
        private boolean checkReady() {
            if (rewardManager.isLoaded()) {
                stateMachine.transitionTo(new RewardCheckState());
                return false;
            } else if (!rewardManager.isShowing()) {
                stateMachine.transitionTo(new DismissState());
                return false;
            }
            return true;
        }

        @Override
        public void onSuspend(StateMachine machine) {
            // Pause polling
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onRestart(StateMachine machine) {
            machine.transitionTo(new DismissState());
        }
    }


    private final class ReviewPromptState extends State {
        // Offers the in-app review at most once per app version, after 28 days of use
        // and 300 more completed puzzles since the last prompt
        private ReviewManager reviewManager;
        private ReviewInfo reviewInfo;

        /**
         * Example: first use 40 days ago, 450 puzzles completed and 140 counted at the last prompt
         * gives 310, which is at least 300, so the prompt is offered.
         */
        private boolean shouldPrompt() {
            long minimumTimeSinceFirstUse = DateTimeUtils.daysToMillis(28);
            int workFlowActions = 300;

            // The stored marker is compared with 140; a match means this version already prompted.
            int lastVersionReviewed = prefs.getInt("pLastVersionReviewed", -1);
            if(140 == lastVersionReviewed) {
                // Already prompted during the current app version
                return false;
            }
            long now = System.currentTimeMillis();
            // Get the elapsed time since we've used the app for the first time
            long firstUsed = prefs.getLong("pFirstUsed", now);
            // A missing first-use time defaults to now, so a device with no stored value never
            // passes the 28-day check.
            if (DateTimeUtils.millisSince(firstUsed) < minimumTimeSinceFirstUse) {
                return false;
            }

            // Number of puzzles completed since the last prompt
            int completedPuzzlesCount = prefs.getInt("pCountOfCompletedPuzzles", 0);

            if (completedPuzzlesCount - prefs.getInt("pLastCountOfCompletedPuzzles", 0) >= workFlowActions) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onEnter(StateMachine machine) {
            // No prompt sends the flow to the poll step, as does a failed review request.
            if (!shouldPrompt()) {
                machine.transitionTo(new PollState());
                return;
            }
            // Get the review manager
            reviewManager = ReviewManagerFactory.create(requireContext());
            // Request the review information
            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task -> onReviewInfo(machine, task));
        }

        private void onReviewInfo(StateMachine machine, Task<ReviewInfo> task) {
            // If the dialog was detached while the request ran, the callback returns without a
            // transition and the machine stays in this state.
            if ((getContext() == null)||(getActivity() == null)) {
                return;
            }
            // The marker and the current count are saved before the flow launches, so the next
            // prompt needs 300 more puzzles than now even if the flow fails.
            if (task.isSuccessful()) {
                // Mark in the preferences that we came here with this app version
                int workFlowActions = prefs.getInt("pCountOfCompletedPuzzles", 0);
                prefs.edit()
                        .putInt("pLastVersionReviewed", 140)
                        .putInt("pLastCountOfCompletedPuzzles", workFlowActions)
                        .apply();

                // We got the ReviewInfo object
                reviewInfo = task.getResult();
                // Launch the in-app review flow
                Task<Void> flow = reviewManager.launchReviewFlow(requireActivity(), reviewInfo);
                flow.addOnCompleteListener(complete -> onReviewComplete(machine, complete));

            } else {
                Exception exception = task.getException();
                // Only ReviewException failures are logged; every failure moves on to PollState.
                if (exception instanceof ReviewException) {
                    ((ReviewException) exception).getErrorCode();
                    Log.e(logTag, "OfferStarRatingState: Failed to get ReviewInfo - " + exception);
                }
                machine.transitionTo(new PollState());
            }
        }

        /**
         * Review completion is not reported, so both outcomes end the same way.
         */
        private void onReviewComplete(StateMachine machine, Task<Void> task) {
            // The flow has finished, whether there was an error or not
            machine.transitionTo(new DismissState());
        }

        @Override
        public void onExit(StateMachine machine) {
            // No action needed
        }

        @Override
        public void onClick(StateMachine machine, View view) {
            // Forward button clicks to the action handler
            handleActionClick(view);
        }
    }

    /**
     * Returns true only when the prompt view was added; it needs a loaded ad, a positive coin
     * amount from getLoadStatus and an attached context.
     */
    private boolean showRewardPrompt() {

        if (!rewardManager.isLoaded()) {
            return false;
        }
        int coinsEarned = rewardManager.getLoadStatus();
        if (coinsEarned <= 0) {
            return false;
        }

        Context ctx;
        if ((ctx = getContext()) == null) {
            return false;
        }

        int resid = R.layout.dialog_reward_link;
        rewardView = (ViewGroup) getLayoutInflater().inflate(resid, null);

        applyColors(rewardView.findViewById(R.id.button_container));

        TextView prompt = rewardView.findViewById(R.id.main_text);

        // The first offer uses the dlg_video_ok text and later offers use dlg_video_more, both
        // formatted with the coin amount.
        int messageResId = (rewardAdsShown == 0) ? R.string.dlg_video_ok : R.string.dlg_video_more;
        prompt.setText(ctx.getString(messageResId, coinsEarned));

        // Wire buttons
        ViewGroup btnBox = rewardView.findViewById(R.id.button_container);
        Button yesBtn = btnBox.findViewById(R.id.btn_yes);
        yesBtn.setTextColor(theme.dialogColors.textColor);
        // Both buttons go through onClick to the current state, which is ActionClickState once
        // this returns true.
        yesBtn.setOnClickListener(this::onClick);

        Button noBtn = btnBox.findViewById(R.id.btn_no);
        noBtn.setOnClickListener(this::onClick);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);

        // The prompt is centred over the puzzle frame and removed again by animateOut in
        // handleRewardClick.
        puzzleFrame.addView(rewardView, lp);

        animateIn(rewardView);
        return true;
    }

    /**
     * Clearing the listener matters because animateOut leaves a removal listener on the same view
     * animator; a reused view would otherwise be removed when this animation ends.
     */
    private void animateIn(View target) {
        // Start small and transparent, then grow and fade in after a delay
        target.animate().setListener(null).cancel();
        target.setAlpha(0f);
        target.setScaleX(0.6f);
        target.setScaleY(0.6f);
        target.setVisibility(View.VISIBLE);
        // Appears after a 1000 ms delay and scales from 0.6 to full size over 500 ms.
        target.animate()
                .setListener(null)
                .setStartDelay(1000)
                .setDuration(500)
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f);
    }

    private void animateOut(View target) {
        // Shrink and fade, then remove from parent
        target.animate().setListener(null).cancel();
        // The start delay is reset to 0 because a view's animator keeps the 1000 ms delay from
        // animateIn.
        target.animate()
                .setStartDelay(0)
                .setDuration(300)
                .alpha(.5f)
                .scaleX(.5f)
                .scaleY(.5f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Removal comes after the 300 ms shrink, and the view reference is cleared
                        // by the caller right away.
                        ViewGeometry.removeFromParentLater(target);
                    }
                });

    }

    /**
     * Only reached when the ad is loaded, but checks again and dismisses when it is not.
     */
    private void watchRewardAd() {
        if (! rewardManager.isLoaded()) {
            // There is no ad loaded. We just dismiss with no reward.
            stateMachine.transitionTo(new DismissState());
        } else {
            // The counter goes up before the ad shows, so maybeShowRewardAd counts an ad that
            // later fails.
            rewardAdsShown++;
            rewardManager.show(requireActivity(), isImmersive(), this::onRewardWatched);
            // FinishState waits until onRewardWatched reports the ad's result.
            stateMachine.transitionTo(new FinishState());
        }
    }

    /**
     * Packs all values into arguments under the keys that onCreate and onCreateView read back; the
     * share flag is stored as "useFacebook".
     */
    static PuzzleEndDialog newInstance(int requestCode, String themePackUID, int pictureNumber,
                                       boolean isOval, boolean nextEnabled, boolean showShare,
                                       int xPos, int yPos,
                                       int targetWidth, int targetHeight,
                                       int coinsAvailable,
                                       long elapsedTime) {
        PuzzleEndDialog dialog = new PuzzleEndDialog();

        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putString("size", BannerLayout.createTopOnly().serialize());
        args.putString("collectionUID", themePackUID);
        args.putInt("pictureNumber", pictureNumber);
        args.putBoolean("ovalSelected", isOval);
        args.putBoolean("enableNextBtn", nextEnabled);
        args.putBoolean("useFacebook", showShare);
        args.putInt("leftMargin", xPos);
        args.putInt("topMargin", yPos);
        args.putInt("targetWidth", targetWidth);
        args.putInt("targetHeight", targetHeight);
        args.putInt("coinsAvailable", coinsAvailable);
        args.putLong("elapsedTime", elapsedTime);

        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Needs a layout with the puzzle frame, back image, message container and reward container;
     * the picture stays invisible until showBackground fades it in.
     */
    private  void bindViews(ViewGroup container) {

        puzzleFrame = container.findViewById(R.id.puzzle_frame);
        backgroundImage = puzzleFrame.findViewById(R.id.back_image);
        backgroundImage.setVisibility(View.INVISIBLE);
        contentFrame = container.findViewById(R.id.content_frame);
        messageContainer = container.findViewById(R.id.congratulations_message_container);
        messageText = messageContainer.findViewById(R.id.congratulations_message_text);
        rewardContainer = container.findViewById(R.id.reward_container);

        newPuzzleButton = rewardContainer.findViewById(R.id.newPuzzleButton);
        playNextButton = rewardContainer.findViewById(R.id.playNextButton);
        shareButton = rewardContainer.findViewById(R.id.shareButton);

        newPuzzleButton.setOnClickListener(this::onClick);
        playNextButton.setOnClickListener(this::onClick);
        shareButton.setOnClickListener(this::onClick);

        // In the Google store build the share button needs facebook support
        if (AppConfig.usesGoogleStore) {
            // In Google store builds sharing needs both the "facebook" catalogue feature and an
            // ad-free activity; other builds keep the layout's visibility, and onCreateView may
            // still hide it.
            if (Catalogue.instance.hasFeature("facebook") &&
                ((BaseActivity)requireActivity()).isAdFree()) {
                shareButton.setVisibility(View.VISIBLE);
            } else {
                shareButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyInitialLayout(@Nullable Bundle savedInstanceState) {
        // Only a new instance starts from the caller's picture position; a restored layout keeps
        // its current constraints.
        if (savedInstanceState == null) {
            // This is a new instance so we set up the initial constraints
            layoutConstraints.applyTo(rootLayout);
        }
        if (!wasRestored) {
            // Schedule the transition state
            stateMachine.transitionTo(new TransitionState());
        } else {
            stateMachine.transitionTo(new DismissState());
        }
    }


    // Forwards button clicks to the current state
    public void onClick(View view) {
        // The same handler serves the three bottom buttons and the yes and no buttons of the
        // inflated prompts; what a click does depends on the current state.
        stateMachine.dispatchClick(view);
    }

    private void putNextArgs(Bundle bundle) {
        bundle.putBoolean("PlayNext",  true);
        // Example: an ad finished 3 minutes ago gives 3 < 5, so "RewardedVideoWatched" is true;
        // with the minimum start date the elapsed minutes are huge and the flag is false.
        float minutesSinceWatchingAd = DateTimeUtils.minutesSince(startTime.getTime());
        boolean showVideo = minutesSinceWatchingAd < 5;
        bundle.putBoolean("RewardedVideoWatched", showVideo);
    }

    /**
     * A successful ad resets startTime, may initialise another reward ad, and requests a further
     * ad in RewardAdState; a failed one ends in DismissState.
     */
    private void onRewardWatched(RewardedAdManager.AdResult result) {
        if (result.success) {
            startTime = new Date();
            coinsAvailable += result.errorCode;
            // Runs before the transition so the reward manager can be loading while RewardAdState
            // and PollState wait for it.
            maybeShowRewardAd();
            stateMachine.transitionTo(new RewardAdState());
        } else {
            stateMachine.transitionTo(new DismissState());
        }
    }

    private void handleRewardClick(View view) {

        // The prompt is removed first, whichever button was pressed.
        if(rewardView != null) {
            animateOut(rewardView);
            rewardView = null;
        }

        if (view.getId() ==  R.id.btn_yes) {
            if (rewardManager.isLoaded()) {
                watchRewardAd();;
            } else {
                stateMachine.transitionTo(new DismissState());
            }
        } else {
            // Declining still loads the next ad, for a later puzzle, and then dismisses.
            rewardManager.load();
            stateMachine.transitionTo(new DismissState());
        }

    }

    /**
     * Any path out of the try block, including early returns and the no button, reaches the
     * finally block and so DismissState.
     */
    private void openReferenceLink(View view) {

        if(infoView != null) {
            animateOut(infoView);
            infoView = null;
        }

        try {
            if (view.getId() ==  R.id.btn_yes) {
                PuzzlePack puzzlePack = this.puzzlePack;

                if (puzzlePack == null) {
                    return;
                }

                String pictureName = puzzlePack.getPictureName(pictureNumber);
                ThemePack themePack = Catalogue.instance.getPack(this.puzzlePack.uid);
                if (themePack == null) {
                    return;
                }
                JSONObject pictureJson = themePack.getPictureJson(pictureNumber, pictureName);

                if (pictureJson == null) {
                    return;
                }

                // The "url" entry is expanded against the picture's own JSON; an empty result
                // opens nothing.
                String urlString = JsonUtils.expandString("url", pictureJson, pictureJson);

                if (!urlString.isEmpty()) {
                    Uri uri = Uri.parse(urlString);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);

                    Context context = getContext();
                    if (context != null) {
                        String attribution = JsonUtils.expandString("reference", pictureJson, pictureJson);
                        Analytics.get(context).logReference(themePack, pictureNumber, attribution);
                    }

                }
            }
        }
        catch (ActivityNotFoundException e) {
            Log.e(logTag, "No app found to open the picture link", e);
        }
        finally {
            // Runs after every return, an error or a successful link.
            stateMachine.transitionTo(new DismissState());
        }

    }

    /**
     * The tip outcome is ignored; finishing or skipping the hints both continue to DismissState.
     */
    private void onFirstTipDone(boolean okay) {
        stateMachine.transitionTo(new DismissState());
    }

    private boolean showFirstTipIfNeeded() {
        // Returns false when the tutorial manager declines, which sends TipState on to the review
        // prompt.
        if (tipHelper.shouldShow("firstAppearance", 1, null)) {
            showTutorialHints();
            return true;
        } else {
            return false;
        }
    }
    private void showTutorialHints() {
        List<HintItem> items = new ArrayList<>();

        items.add(new HintItem(
                R.string.tutorial_text_reward,
                rewardContainer,
                0f,
                AnchorPosition.BOTTOM_RIGHT));

        // The share hint is added only when the share button is visible, so a hidden button never
        // gets a hint.
        if (shareButton.getVisibility() == View.VISIBLE) {
            items.add(new HintItem(
                    R.string.tutorial_text_reward2,
                    shareButton,
                    0f,
                    AnchorPosition.BOTTOM_RIGHT));
        }

        // The hints attach to the root view so they can overlay the whole dialog; the completion
        // callback moves the machine to DismissState.
        tipHelper.showHints(new HintSequence(items), rootLayout.getRootView(),
                this::onFirstTipDone, "firstAppearance");
    }

    /**
     * Only English shows the picture name as a message; it fades in over 500 ms, then
     * hideMessageText fades it out.
     */
    private void showMessageText() {
        if (!isEnglish) {
            // For non-english languages, we currently show no text
            return;
        }

        if (messageShown) {
            return;
        }

        messageShown = true;
        String phrase = puzzlePack.getPictureName(pictureNumber);
        if(!phrase.isEmpty()) {
            // If the container is already visible the fade is not restarted.
            if (messageContainer.getVisibility() == View.VISIBLE) {
                return;
            }

            messageText.setText(phrase);

            messageContainer.animate().setListener(null).cancel();
            messageContainer.setVisibility(View.VISIBLE);
            messageContainer.setAlpha(0);
            messageContainer.animate()
                    .setListener(null)
                    .setDuration(500)
                    .alpha(1)
                    .withEndAction(this::hideMessageText);
        }
    }

    /**
     * Returns true only when the current picture's JSON yields an info dialog; without a theme
     * pack or picture JSON nothing is shown.
     */
    private boolean showRemoteDialog() {
        if (!isEnglish) {
            // In case of non-english language, no remote dialog is currently needed
            return false;
        }

        JSONObject pictureJson = null;
        String phrase = puzzlePack.getPictureName(pictureNumber);

        ThemePack themePack = Catalogue.instance.getPack(puzzlePack.uid);

        if (themePack != null) {
            pictureJson = themePack.getPictureJson(pictureNumber, phrase);
        }

        if (pictureJson != null) {
            boolean success = showInfoDialog(pictureJson);
            return success;
        } else {
            return false;
        }
    }

    /**
     * Needs a non-empty expanded "message" and at least one of "yesButton" and "noButton";
     * otherwise nothing is inflated and false is returned.
     */
    private boolean showInfoDialog(@NonNull JSONObject json) {

        String message = JsonUtils.expandString("message", json, json);

        if (message.isEmpty()) {
            return false;
        }

        String yesText = json.optString("yesButton");
        String noText = json.optString("noButton");

        if (yesText.isEmpty() && noText.isEmpty()) {
            return false;
        }

        infoView = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_info_link, null);
        applyColors(infoView.findViewById(R.id.button_container));

        TextView title = infoView.findViewById(R.id.tacTitleText);
        title.setText(json.optString("title", "Information"));

        // Message text with links
        TextView text = infoView.findViewById(R.id.main_text);
        // The message is parsed as HTML first, then Linkify marks plain web, email, phone and map
        // text as links.
        text.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        Linkify.addLinks(text, Linkify.ALL);

        // Wire buttons
        ViewGroup btnBox = infoView.findViewById(R.id.button_container);
        Button yesBtn = btnBox.findViewById(R.id.btn_yes);

        // An empty button text hides that button and leaves it without a click listener; since one
        // text must be non-empty, at least one button is shown.
        if (yesText.isEmpty()) {
            yesBtn.setVisibility(View.GONE);
        } else {
            yesBtn.setText(yesText);
            yesBtn.setVisibility(View.VISIBLE);

            yesBtn.setOnClickListener(this::onClick);
        }

        Button noBtn = btnBox.findViewById(R.id.btn_no);
        if (noText.isEmpty()) {
            noBtn.setVisibility(View.GONE);
        } else {
            noBtn.setText(noText);
            noBtn.setVisibility(View.VISIBLE);
            noBtn.setOnClickListener(this::onClick);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);

        puzzleFrame.addView(infoView, lp);

        animateIn(infoView);
        return  true;
    }

    /**
     * Initialises the reward manager only when ads are allowed, coins remain, a context exists and
     * fewer than "maxRewardAds" (default 2) ads have been shown.
     */
    void maybeShowRewardAd() {
        if (!rewardAdsEnabled) {
            return;
        }

        if (coinsAvailable <= 0) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        JSONObject config = AdManager.loadSettings(context);
        int maxRewardAds = config.optInt("maxRewardAds", 2);

        if (rewardAdsShown >= maxRewardAds) {
            return;
        }

        rewardManager.init(context);
    }

    /**
     * Requires the host to be ActivityJigsaw with a non-null picture bitmap; the picture is drawn
     * into a 1200 by 896 background, and a false result from onImagePicked shows a warning toast.
     */
    private void shareImage() {
        BaseActivity bActivity = (BaseActivity) requireActivity();
        Bitmap puzzleBitmap = ((ActivityJigsaw) bActivity).pictureBitmap;
        Bitmap finalImage = BitmapDecoder.decodeResource(
                bActivity, R.drawable.background_for_facebook, 1200, 896,
                Bitmap.Config.ARGB_8888, null);
        Paint paint = new Paint();

        // DST_OVER draws the puzzle behind the background's pixels, so the picture shows only
        // where the background is transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        paint.setAntiAlias(true);

        // The picture is stretched to 1200 by 800 at the top-left corner; a 600 by 400 bitmap, for
        // example, gets scale 2.0 on both axes, and the bottom 96 rows keep only the background.
        float widthScale = 1200f / puzzleBitmap.getWidth();
        float heightScale = 800f / puzzleBitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(widthScale, heightScale, 0, 0);

        Canvas canvas = new Canvas(finalImage);

        canvas.drawBitmap(puzzleBitmap, matrix, paint);

        String themePackName = puzzlePack.getTitle() + " Theme Pack";
        String pictureName = puzzlePack.getPictureName(pictureNumber);

        boolean success = bActivity.onImagePicked(
                Catalogue.instance.getPack(puzzlePack.uid),
                pictureNumber,
                finalImage, themePackName, pictureName);

        if (!success) {
            ToastUtil.show(requireContext(), R.string.msg_error_offerFacebookShare, ToastUtil.Level.WARNING);
        }
    }

    private void showElapsedTime() {
        long elapsedTime = getDialogArgs().getLong("elapsedTime", 0L);
        // Zero, which is also the default when the argument is missing, shows no toast.
        if (elapsedTime > 0L) {
            Context context = requireContext();
            ToastUtil.showText(context,
                    context.getString(R.string.msg_time_taken, DateTimeUtils.formatDuration(elapsedTime)),
                    ToastUtil.Level.INFO);
        }
    }

    /**
     * The initializer fills the result bundle before any listener is called, and the machine is
     * stopped before the action is reported and the dialog dismissed.
     */
    private void finishWithResult(@NonNull Consumer<Bundle> initializer) {
        DialogListener listener = getDialogListener();
        BaseBundle args = getDialogArgs();

        int requestCode = args.getInt("requestCode");
        Bundle result = new Bundle();

        initializer.accept(result);

        listener.onDialogResult(requestCode, null);
        stateMachine.stop();
        listener.onDialogAction(requestCode, result);
        dismiss();
    }

    /**
     * Only the share, new-puzzle and play-next buttons act; sharing keeps the dialog open, while
     * the other two finish it.
     */
    private void handleActionClick(View view) {
        int id = view.getId();

        if (id == R.id.shareButton) {
            shareImage();
        } else if (id == R.id.newPuzzleButton) {
            finishWithResult(bundle -> {
                bundle.putBoolean("NewPuzzle", true);
            });
        } else if (id == R.id.playNextButton) {
            PuzzleEndDialog dlg = this;
            finishWithResult(dlg::putNextArgs);
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // BaseDialogFragment.onCancel is not called: it reports the cancel too, and the listener
        // would then handle this dialog twice. Back or an outside tap counts as asking for a new
        // puzzle.
        finishWithResult(bundle -> {
            bundle.putBoolean("NewPuzzle", true);
        });
    }

    /**
     * Runs as the end action of the fade-in: the message stays for 10 seconds, then fades out over
     * 2 seconds.
     */
    private void hideMessageText() {
        final int waitMillis = 10000;
        final int fadeMillis = 2000;

        messageContainer.animate()
                .setListener(null)
                .setStartDelay(waitMillis)
                .alpha(0)
                .setDuration(fadeMillis);
    }

    /**
     * Used from onCreateView when no puzzle pack could be read, before the state machine has done
     * anything.
     */
    private void finishWithNewPuzzle() {
        DialogListener listener = getDialogListener();
        BaseBundle args = getDialogArgs();
        int requestCode = args.getInt("requestCode");
        Bundle result = new Bundle();
        result.putBoolean("NewPuzzle", true);
        listener.onDialogAction(requestCode, result);
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the opening animation and the reward, link, tip and review states
        // are skipped later.
        wasRestored = savedInstanceState != null;

        tipHelper = new TutorialManager(requireActivity(), "DlgPuzzleEnd");

        resources = requireActivity().getResources();

        rewardManager = AdFactory.createRewardAd(requireActivity());
        // Anything below LIMITED_ADS keeps rewardAdsEnabled false, so no reward ad is initialised.
        rewardAdsEnabled = consentManager.getServingStatus().isAtLeast(TcfConsent.AdsStatus.LIMITED_ADS);

        BaseBundle args = getDialogArgs();
        this.coinsAvailable = args.getInt("coinsAvailable", 0);

        // The machine is tied to the fragment lifecycle here; the real first state comes from
        // applyInitialLayout once the view exists.
        stateMachine.start(getLifecycle(), new EmptyState());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = Preconditions.requireNonNull(
                dialog.getWindow(), "getWindow() returned null");

        // The window background uses the theme's game style drawable.
        window.setBackgroundDrawable(theme.gameStyle.getBackgroundDrawable(requireContext(), null));
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // The pack is read from the "jsPuzzlePack" preference; a null result finishes the dialog
        // with a new-puzzle result and returns rootLayout, which is still null here.
        puzzlePack = PuzzlePack.fromJson(prefs.getString("jsPuzzlePack", ""));

        if (puzzlePack == null ) {
            finishWithNewPuzzle();
            return rootLayout;
        }

        rootLayout = (ConstraintLayout) inflater.inflate(R.layout.dialog_puzzle_end,
                container, false);

        bindViews(rootLayout);

        BaseBundle args = getDialogArgs();

        ViewGroup.LayoutParams params = puzzleFrame.getLayoutParams();
        params.width = args.getInt("targetWidth");
        params.height = args.getInt("targetHeight");

        puzzleFrame.setLayoutParams(params);

        // Store both constraint sets
        initialConstraints.clone(rootLayout);
        // Copied from the same inflated layout as initialConstraints, then changed only for the
        // puzzle frame.
        layoutConstraints.clone(rootLayout);
        // With the right and bottom constraints gone, the frame is placed only by its left and top
        // margins at the caller's size.
        layoutConstraints.clear(puzzleFrame.getId(), ConstraintSet.RIGHT);
        layoutConstraints.clear(puzzleFrame.getId(), ConstraintSet.BOTTOM);

        // Margins are relative to the padded content area, so the padding is subtracted: x 120
        // with left padding 16 gives a margin of 104, putting the frame at 120 from the layout's
        // left edge.
        layoutConstraints.setMargin(puzzleFrame.getId(), ConstraintSet.LEFT,
                args.getInt("leftMargin") - rootLayout.getPaddingLeft());

        layoutConstraints.setMargin(puzzleFrame.getId(), ConstraintSet.TOP,
                args.getInt("topMargin") - rootLayout.getPaddingTop());

        ovalSelected = args.getBoolean("ovalSelected", false);
        pictureNumber = args.getInt("pictureNumber", 0);
        nextEnabled = args.getBoolean("enableNextBtn", false);
        boolean canUseFacebook = args.getBoolean("useFacebook", false);

        playNextButton.setVisibility(nextEnabled ? View.VISIBLE : View.GONE);
        // The caller can only take the share button away; bindViews has already decided whether
        // this build may show it.
        if (!canUseFacebook) {
            shareButton.setVisibility(View.GONE);
        }

        // If the activity's bitmap is not ready yet, message 10 starts the handler's retry loop.
        showBackground();
        if (!backgroundShown) {
            backgroundHandler.sendEmptyMessage(10);
        }

        // Posted so the layout and the state machine start after the view is attached.
        rootLayout.post(() -> applyInitialLayout(savedInstanceState));

        return rootLayout;
    }

    @Override
    public void onPause() {
        backgroundHandler.removeCallbacksAndMessages(null); // stop future scheduled posts
        // Detaches and destroys the overlay created in onResume so each resume attaches a fresh
        // one.
        OverlayManager.detach(requireActivity(), sessionTimer);
        if (sessionTimer != null) {
            sessionTimer.destroy();
            sessionTimer = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The overlay is created on contentFrame with an 80 ms duration and attached as a
        // user-info overlay.
        sessionTimer= new OverlayView(contentFrame);
        sessionTimer.setDurationMillis(80);
        OverlayManager.attach(requireActivity(), sessionTimer, OverlayManager.OverlayType.USER_INFO);

        // Restarts the background retry, since onPause removed pending messages; once the
        // background is shown, handleMessage stops after one check.
        backgroundHandler.sendEmptyMessage(10);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = getDialogOrThrow();
        // Only STYLE_NORMAL dialogs get the celebration icon and the congratulations title.
        if (getStyle() == STYLE_NORMAL) {
            dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.celebration_48dp);
            dialog.setTitle(R.string.title_congratulations);
        }

        // A view group root gets the special dialog background, and the message and the three
        // buttons switch to white text to match it.
        if (view instanceof ViewGroup) {
            ((ViewGroup)view).setBackgroundColor(
                    getResources().getColor(R.color.dlgSpecialBackground, null));
            messageText.setTextColor(Color.WHITE);
            shareButton.setTextColor(Color.WHITE);
            playNextButton.setTextColor((Color.WHITE));
            newPuzzleButton.setTextColor((Color.WHITE));
        }
    }

    /**
     * Message code 10 is the only one handled; any other is passed on by returning false.
     */
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        if (msg.what !=  10) {
            return false;
        }
        // Queued duplicates are dropped first, because onCreateView and onResume can both send
        // code 10, so only one retry chain runs.
        backgroundHandler.removeMessages(10);

        // Retry until the puzzle bitmap is available
        showBackground();
        if (!backgroundShown) {
            // Retries every 20 ms until the bitmap appears or onPause clears the queue.
            backgroundHandler.sendEmptyMessageDelayed(10, 20);
        }
        return true;
    }

    /**
     * Runs only once per instance; later calls return after backgroundShown is set.
     */
    private void showBackground() {
        if (backgroundShown) {
            return;
        }

        FragmentActivity activity = getActivity();
        // Any other host activity returns without showing the picture, so the handler keeps
        // retrying.
        if (!(activity instanceof ActivityJigsaw)) {
            return;
        }
        Bitmap bitmapToDraw = ((ActivityJigsaw) activity).pictureBitmap;

        if (bitmapToDraw == null) {
            return;
        }

        Drawable drawable;

        // An oval puzzle shows the bitmap as a circle drawable, otherwise it is shown as a plain
        // bitmap drawable.
        if (ovalSelected) {
            drawable= new CircleBitmapDrawable(bitmapToDraw);
        } else {
            drawable = new BitmapDrawable(resources, bitmapToDraw);
        }

        backgroundImage.setImageDrawable(drawable);
        backgroundImage.setBackground(null);
        contentFrame.requestLayout();
        backgroundImage.setVisibility(View.VISIBLE);
        // Starts fully transparent and fades in over 100 ms.
        backgroundImage.setAlpha(0f);
        backgroundImage.animate().alpha(1f).setDuration(100).start();
        backgroundShown= true;
    }

}
