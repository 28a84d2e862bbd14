/*
 * Runs one jigsaw puzzle screen, driven by a state machine that walks startup in order: wait until
 * the piece container has a size, lay out the board, shuffle the pieces on a single background
 * thread, load the picture, then either replay a saved state stack or enter Running. Pieces move
 * between a side RecyclerView tray and the board as drag shadows in DragLayout layers. Each drop
 * adds to a progress counter, which triggers saves to a per-pack SharedPreferences file and a
 * completion check. Dialogs, help hints and interstitial ads are pushed as states over Running and
 * popped when they end. The state listener starts and stops the play timer and sets the legend
 * overlay.
 */
package com.syvorio.jigsawgenius;

import com.syvorio.jigsawgenius.billing.BillingManager;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.util.ObjectsCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import analytics.Analytics;

import app.util.AnchorPosition;
import app.util.BitmapDecoder;
import app.util.DateTimeUtils;
import app.util.FileUtils;
import app.util.ScreenUtils;
import app.util.Size;
import app.util.Strings;
import app.util.ViewGeometry;

import help.HintItem;
import help.HintSequence;
import help.TutorialManager;

import statemachine.StateCallbacks;
import statemachine.StateEvent;
import statemachine.StateMachine;

import com.syvorio.jigsawgenius.PuzzlePieceView.PieceDragShadowBuilder;

import com.syvorio.jigsawgenius.services.UserDataManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Implements the click, drag, dialog and piece-touch callbacks itself, so views, the tray touch
 * listener and dialog fragments all report straight back to this activity.
 */
public final class ActivityJigsaw extends BaseActivity implements View.OnClickListener, DragLayout.DragListener, BaseDialogFragment.DialogListener, PuzzlePieceView2.PieceTouchListener {
    /**
     * Shared by every instance; drives the fixed 185 ms quarter-turn animation of a tapped piece
     * so it turns at constant speed.
     */
    private static final Interpolator linearInterpolator = new LinearInterpolator();
    /**
     * Used for both showing and hiding the picture preview, so it overshoots slightly on the way
     * in and pulls back before shrinking on the way out.
     */
    private static final Interpolator anticipateInterpolator = new AnticipateOvershootInterpolator();
    /**
     * Runs initBackground off the main thread. The result comes back through messageHandler.post,
     * so the BackgroundInitializationCompleted event always reaches the state machine on the main
     * thread.
     */
    private final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    private FrameLayout adContainer;
    private final boolean forceLegacyLayout = false;
    private String packName;
    private PuzzlePack puzzlePack;
    /**
     * The cutter chosen in loadPuzzleConfig; it supplies the zoom limits, the cache key used for
     * saveKey and the coin cost added to the completion bonus.
     */
    private CutterCollection.Cutter puzzleStyle;
    private boolean rotationEnabled = true;
    private boolean ovalShape = false;
    private boolean edgePiecesOnly = false;
    private boolean boardReady = false;
    private int pictureNumber;
    /**
     * Built from the cutter, pack name, picture number and rotation flag, so the same picture
     * played with and without rotation keeps two separate saves.
     */
    private String saveKey;
    /**
     * Pack uid followed by picture number, for example pack "p" picture 3 gives "p3". Once true in
     * the pack preferences, later completions of that picture earn no bonus coins.
     */
    private String completedKey;
    private boolean gameCompleted = false;
    /**
     * Per-pack preferences file named after the pack uid, separate from the inherited prefs used
     * for app-wide settings; it holds saves, completion flags and seen flags.
     */
    private SharedPreferences preferences;
    Bitmap pictureBitmap;
    Bitmap frameBitmap;
    private AdManager interstitialAds;
    /**
     * Idle clock that decides when an interstitial may show. Several state callbacks refresh it in
     * place with setTime, while updateIdleTime replaces it with a new Date when GameCompleted is
     * left.
     */
    private Date lastActivityTime = DateTimeUtils.year2014Date();
    private JigsawBoard game = null;
    private boolean rightHanded;
    private boolean restoringState;
    /**
     * Set once in onCreate; when false, hasPlayedLongEnough returns false and no interstitial is
     * ever pushed.
     */
    private volatile boolean hasFirstUse = false;
    private boolean tabletLayout = false;
    private TutorialManager tutorialPrompts;
    /**
     * Counter of unsaved changes. Zero makes saveGame return at once, and reaching 100 in
     * addProgress forces a save. After a save it drops to 0 (finished) or 1 (a later save is still
     * wanted).
     */
    private int progress = 0;
    private Point previewSize;
    /**
     * Writes the board layout into JSON in saveGame and saveProgress, and rebuilds it from JSON in
     * restoreSavedGame.
     */
    private final PieceLayoutCodec gameStateSaver = new PieceLayoutCodec();
    /**
     * Accumulates play time only while Running is the active state; onStateChanged starts and
     * stops it on every state change.
     */
    private final GameTimer timer;
    private Handler messageHandler;
    /**
     * Board size in unscaled board units, kept at a 3:2 ratio with height clamped to 600..1200 by
     * layoutBoard.
     */
    private int boardWidth, boardHeight;
    /**
     * Screen pixels per board unit when fully zoomed out; it is also the zoom layout's minimum
     * zoom.
     */
    private float boardScale;
    private int boardPadding;
    private View rootLayout;
    private ViewGroup toolbarHost;
    private DragLayout dragLayout;
    private ZoomLayout zoomLayout;
    private FrameLayout boardFrame;
    private LinearLayout sidePanel;
    private View panelBackground;
    private View panelHighlight;
    private RecyclerView pieceList;
    private ImageButton menuButton;
    /**
     * Scratch list reused by animatePiecesIn, holding at most five piece views for the current
     * batch.
     */
    private final ArrayList visiblePieces;
    private final StateMachine stateMachine;
    /**
     * Active state name read back from a saved instance. It makes PictureLoaded lead to
     * Recreating, and restoreStateMachine clears it after use.
     */
    private GameState pendingState = null;
    /**
     * States that sat under the active one when the instance was saved, replayed into the machine
     * by restoreStateMachine.
     */
    private final ArrayList stateBackstack;
    private final OnBackPressedCallback backPressCallback;

    /**
     * The state machine is built here because the field is final. Its configurator routes into
     * configureStateMachine, and its listener routes every state change into onStateChanged.
     */
    public ActivityJigsaw() {
        timer = new GameTimer();
        visiblePieces = new ArrayList();
        ActivityJigsaw self = this;
        stateMachine = new StateMachine.Builder().setConfigurator(machine -> self.configureStateMachine(machine)).setListener((from, to, isActive) -> self.onStateChanged(from, to, isActive)).build();
        stateBackstack = new ArrayList();
        // Back presses first close a visible help bubble. Otherwise they become a BackPressed
        // event, whose effect depends on the current state: Running shows the quit dialog,
        // ShowingHelp dismisses prompts and LoadInterstitial pops itself.
        backPressCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (OverlayHelpBubble.dismissCurrent()) {
                    return;
                }
                if (stateMachine != null) {
                    stateMachine.handleEvent(GameEvent.BackPressed);
                } else {
                    showQuitDialog();
                }
            }
        };
    }

    /**
     * States before the board is playable. GameState.isInteractive is false for these, so saveGame
     * never writes a save while startup is still running.
     */
    private static final EnumSet initialisingStates = EnumSet.of(
            GameState.WaitingForLayout,
            GameState.BackgroundInitialization,
            GameState.FinalisingInitialization,
            GameState.LoadingPicture,
            GameState.Recreating);


    /**
     * Wires the startup chain, in which each enter callback does its work and later fires the
     * event that moves on. WaitingForLayout goes to BackgroundInitialization on LayoutCompleted,
     * then FinalisingInitialization, then LoadingPicture, and finally Recreating or Running on
     * PictureLoaded.
     */
    private void configureStateMachine(StateMachine machine) {
        ActivityJigsaw self = this;
        machine.getConfig(GameState.WaitingForLayout).setEnterCallback(() -> self.postLayoutCheck()).addTransition(GameEvent.LayoutCompleted, GameState.BackgroundInitialization);
        machine.getConfig(GameState.BackgroundInitialization).setEnterCallback(() -> self.layoutBoard()).addTransition(GameEvent.BackgroundInitializationCompleted, GameState.FinalisingInitialization);
        machine.getConfig(GameState.FinalisingInitialization).setEnterCallback(() -> self.onInitializationCompleted()).addTransition(GameEvent.InitializationCompleted, GameState.LoadingPicture);
        // Both transitions react to PictureLoaded. The guarded one leads to Recreating when
        // hasPendingState is true, and Running is the unguarded target.
        machine.getConfig(GameState.LoadingPicture).setEnterCallback(() -> self.loadPicture()).addGuardedTransition(GameEvent.PictureLoaded, GameState.Recreating, () -> self.hasPendingState()).addTransition(GameEvent.PictureLoaded, GameState.Running);
        // Recreating has no outgoing transitions of its own; its enter callback rebuilds the back
        // stack and jumps straight to the saved state.
        machine.getConfig(GameState.Recreating).setEnterCallback(() -> self.restoreStateMachine(machine));
        // Running resumes through onReturnFromBackground, which may push an interstitial. Each
        // PiecePlayed event is passed to onPiecePlayed for the same interstitial check.
        machine.getConfig(GameState.Running)
                .setEnterCallback(() -> self.startGame())
                .setPauseCallback(() -> self.pingIdleClock())
                .setResumeCallback(() -> self.onReturnFromBackground())
                .addEventCallback(GameEvent.BackPressed, () -> self.showQuitDialog())
                .addEventConsumer(GameEvent.PiecePlayed, (event, bundle) -> self.onPiecePlayed(event, bundle));
        // Leaving help refreshes the idle clock, so an ad does not follow right after a tutorial.
        machine.getConfig(GameState.ShowingHelp)
                .setPauseCallback(tutorialPrompts::dismiss)
                .setExitCallback(() -> self.bumpIdleClock())
                .addEventCallback(GameEvent.BackPressed, tutorialPrompts::dismiss);
        // Gives an ad 20 seconds to load before the state pops itself. Pausing also pops it, so a
        // late load cannot show an ad after the user returns. Exiting refreshes the idle clock, so
        // the next ad waits a full interval.
        machine.getConfig(GameState.LoadInterstitial)
                .setTimeout(DateTimeUtils.floatSecondsToMillis(20))
                .setTimeoutCallback(() -> machine.popCurrentState())
                .setEnterCallback(() -> self.loadInterstitial())
                .setExitCallback(() -> self.resetIdleClock())
                .setPauseCallback(() -> machine.popCurrentState())
                .addTransition(GameEvent.InterstitialLoaded, GameState.ShowingInterstitial)
                .addEventCallback(GameEvent.EndOfInterstitial, () -> machine.popCurrentState())
                .addEventCallback(GameEvent.BackPressed, () -> machine.popCurrentState());
        // Once the ad closes, EndOfInterstitial pops back to whatever was under it, usually
        // Running.
        machine.getConfig(GameState.ShowingInterstitial).setEnterCallback(() -> self.showInterstitial()).setExitCallback(() -> self.resetIdleDate()).addEventCallback(GameEvent.EndOfInterstitial, () -> machine.popCurrentState());
        // Leaving the completed state replaces the idle clock through updateIdleTime.
        machine.getConfig(GameState.GameCompleted).setExitCallback(() -> self.updateIdleTime());
        // Registered with no callbacks; it is only pushed and popped by the dialog callbacks so
        // that Running counts as paused while a dialog is up.
        machine.getConfig(GameState.ShowingDialog);
    }


    /**
     * Polls every 10 ms through message 1 until the container has been measured. The
     * removeMessages call first keeps at most one poll pending, so a repeated entry does not start
     * parallel polls.
     */
    private void scheduleLayoutCheck() {
        messageHandler.removeMessages(1);
        if ((pieceContainer.getWidth() != 0) && (pieceContainer.getHeight() != 0)) {
            stateMachine.handleEvent(GameEvent.LayoutCompleted);
        } else {
            messageHandler.sendEmptyMessageDelayed(1, 10);
        }
    }

    /**
     * Posting defers the first check until after the current layout pass, when the container's
     * size is more likely to be known.
     */
    private void postLayoutCheck() {
        pieceContainer.post(() -> scheduleLayoutCheck());
    }

    /**
     * Called from onPause when finishing and again from onDestroy. Each nullable field is checked
     * and then cleared, so the second call skips what the first already released.
     */
    private void releaseResources() {
        pieceList.setAdapter(null);
        zoomLayout.setListener(null);
        JigsawBoard game = this.game;
        if (game != null) {
            game.clear();
            this.game = null;
        }
        pictureBitmap = null;
        frameBitmap = null;
        ViewGroup pieceContainer = this.pieceContainer;
        if (pieceContainer != null) {
            pieceContainer.removeAllViews();
            this.pieceContainer = null;
        }
        ViewGroup rightDragLayer = this.rightDragLayer;
        if (rightDragLayer != null) {
            rightDragLayer.removeAllViews();
            this.rightDragLayer = null;
            boardBackground = null;
        }
        AdManager interstitialAds = this.interstitialAds;
        if (interstitialAds != null) {
            interstitialAds.destroy();
            this.interstitialAds = null;
        }
    }


    /**
     * Holds the activity weakly, so delayed messages still queued after the activity is gone do
     * not keep it alive. What 1 is a layout poll and what 2 plays the sound effect carried in obj.
     */
    final static class ActivityHandler extends Handler {
        final WeakReference activityRef;

        ActivityHandler(ActivityJigsaw activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityJigsaw activity = (ActivityJigsaw) activityRef.get();
            // A message that arrives after the activity has been collected is dropped.
            if (activity == null) return;
            switch (msg.what) {
                case 1:
                    activity.scheduleLayoutCheck();
                    break;
                case 2:
                    activity.playEffect((SoundManager.SoundEffect) msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }


    /**
     * Does nothing until restoreSavedGame installs an adapter. The flag is passed to reloadPieces
     * as useExisting, so true keeps the current list and false collects it again.
     */
    private void refreshPieceList(boolean resetAdapter) {
        PieceAdapter adapter = (PieceAdapter) pieceList.getAdapter();
        if (adapter != null) {
            adapter.reloadPieces(resetAdapter);
        }
    }

    /**
     * Sorts all pieces by distance from the given board point, skips the nearest numGroups of them
     * and encodes the groups of the rest. For example, 100 pieces with a scale of 0.3 skip 70 and
     * record the 30 farthest groups, sorted, together with the picture origin and board size under
     * saveKey.
     */
    private void saveProgress(float x, float y) {
        ToIntFunction<JigsawPiece> byDistance = piece -> piece.distanceToPoint((int) x, (int) y);
        JigsawPiece[] pieces = game.pieces;
        int numPieces = pieces.length;
        long numGroups = ((long) numPieces) - ((long) (numPieces * AppConfig.defaults.scale));
        int[] groups =
                Stream.of(pieces)
                        .sorted(Comparator.comparingInt(byDistance))
                        .skip(numGroups)
                        .mapToInt(JigsawPiece::getGroup)
                        .sorted()
                        .toArray();
        // A JSONException leaves the existing stored save untouched.
        try {
            JSONObject json = new JSONObject();
            gameStateSaver.encodeIds(json,
                    pictureView.getLeft(),
                    pictureView.getTop(),
                    boardWidth,
                    boardHeight,
                    groups);
            preferences
                    .edit()
                    .putString(saveKey, json.toString(2))
                    .apply();
        } catch (JSONException e) {
        }
    }

    /**
     * Runs on entering BackgroundInitialization, once the container has a size. It fits a 3:2
     * board into the container less the padding, picks its height in board units, sets the zoom
     * range and starts the shuffle on the background thread.
     */
    private void layoutBoard() {
        int boardWidth = pieceContainer.getWidth();
        int boardHeight = pieceContainer.getHeight();
        int padX = boardPadding * 2;
        // The doubled padding is subtracted from both axes. For a 1000x700 container with padding
        // 10, the space is 980x680, and a 3:2 fit there is about 980x653.
        Size fullSize = Size.fitAspect(boardWidth - padX, boardHeight - padX, 3, 2);
        int topY = (boardHeight - fullSize.height) / 2;
        float preferredZoom = isPinchToZoomEnabled() ? puzzleStyle.loadingZoom : 1;
        int minHeight = 600;
        int maxHeight = 1200;
        // The board is rendered at the loading zoom so it stays sharp when zoomed in; with
        // pinch-to-zoom off this is simply the fitted height.
        int fitHeight = (int) (fullSize.height * preferredZoom);
        // The mask with ~1 makes the height even before clamping to 600..1200. For example, 653
        // becomes 652, and values within 20 of a bound snap to that bound on the next lines.
        this.boardHeight = Math.max(minHeight, Math.min(maxHeight, fitHeight) & ~1);
        if (Math.abs(this.boardHeight - maxHeight) < 20) {
            this.boardHeight = maxHeight;
        } else if (Math.abs(this.boardHeight - minHeight) < 20) {
            this.boardHeight = minHeight;
        }
        // Width follows from the even height at 3:2, so 652 gives 978.
        this.boardWidth = this.boardHeight * 3 / 2;
        // For a fitted height of 653 and a board height of 652, the scale is about 1.0015 screen
        // pixels per board unit.
        boardScale = (float) fullSize.height / this.boardHeight;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) boardFrame.getLayoutParams();
        // Uses the local container size, not the board fields, so the frame measured in board
        // units covers the whole container once scaled by boardScale.
        params.height = (int) Math.ceil(boardHeight / boardScale);
        params.width = (int) Math.ceil(boardWidth / boardScale);
        zoomLayout.setMinimumZoom(boardScale);
        // With pinch-to-zoom off, the minimum and maximum are equal and zooming is disabled.
        // Otherwise, a scale of 0.5 with maxZoom 3 allows up to 2.5.
        zoomLayout.setMaximumZoom(boardScale + (isPinchToZoomEnabled() ? puzzleStyle.maxZoom - 1 : 0));
        zoomLayout.setZoom(boardScale, false);
        // The dimensions are set before the shuffle is queued, so initBackground lays pieces out
        // for this board size.
        game.setDimensions(this.boardWidth, this.boardHeight, boardScale);
        backgroundExecutor.execute(() -> initBackground());
        FrameLayout.LayoutParams bringParams = (FrameLayout.LayoutParams) pictureView.getLayoutParams();
        // The picture view is widened by the bevel and deepened by the shadow offset so the
        // frame's edges are not clipped. Its top margin converts the screen centring offset into
        // board units.
        bringParams.width = this.boardWidth + JigsawBoard.bevelRadius;
        bringParams.height = this.boardHeight + JigsawBoard.shadowOffset;
        bringParams.setMargins(0, (int) (topY / boardScale), 0, 0);
        pictureView.requestLayout();
        boardReady = true;
        frameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_frame);
    }


    /**
     * At minimum zoom the filter rect is null and the tray lists every piece. When zoomed in, the
     * zoom layout's visible area is mapped into board-frame coordinates and then shifted to be
     * relative to the picture's top-left corner.
     */
    private void updateFilterRect() {
        Rect filterRect = null;
        if (zoomLayout.getMinimumZoom() != zoomLayout.getZoom()) {
            tempRect.set(
                    zoomLayout.getLeft(),
                    zoomLayout.getTop(),
                    zoomLayout.getRight(),
                    zoomLayout.getBottom());
            tempRect.offsetTo(0, 0);
            filterRect = ViewGeometry.mapRect(tempRect, zoomLayout, boardFrame, zoomLayout);
            filterRect.offset(-pictureView.getLeft(), -pictureView.getTop());
        }
        applyFilter(filterRect);
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    /**
     * Pops the ShowingDialog state pushed in onDialogCreated. Cancelling the end-of-game dialog
     * (id 5) leaves the screen.
     */
    @Override
    public void onDialogCancelled(int dialogId) {
        stateMachine.popState(GameState.ShowingDialog);
        switch (dialogId) {
            case 5:
                finish();
                break;
        }
    }

    /**
     * Reads state names back with GameState.valueOf, which throws IllegalArgumentException on an
     * unknown name. The catch then drops pendingState so startup ends in Running; backstack
     * entries added before the bad name stay. A saved edge-filter setting replaces the one
     * onCreate just read from prefs.
     */
    private void restoreGameState(Bundle state) {
        if (state != null) {
            try {
                stateBackstack.clear();
                ArrayList<String> backstack = state.getStringArrayList("stateBackstack");
                if (backstack != null) {
                    for (String name : backstack) {
                        stateBackstack.add(GameState.valueOf(name));
                    }
                }
                String activeName = state.getString("activeState");
                if (activeName != null) pendingState = GameState.valueOf(activeName);
            } catch (IllegalArgumentException e) {
                pendingState = null;
            }
            edgePiecesOnly = state.getBoolean("edgePiecesOnly");
        }
    }

    /**
     * elapsedMillis is the time banked at the last stop, and start and stop are guarded by
     * running, so repeated calls change nothing.
     */
    private static class GameTimer {
        private long startTime;
        private boolean running = false;
        long elapsedMillis = 0;

        /**
         * Also restarts startTime, so a timer that is running counts from now on top of the new
         * base. Setting 5000 and stopping two seconds later gives 7000.
         */
        void setElapsedMillis(long timeTaken) {
            this.elapsedMillis = timeTaken;
            startTime = System.currentTimeMillis();
        }

        /**
         * Start the timer.
         */
        void start() {
            if (!running) {
                startTime = System.currentTimeMillis();
                running = true;
            }
        }

        /**
         * Stop the timer.
         */
        void stop() {
            if (running) {
                elapsedMillis += System.currentTimeMillis() - startTime;
                running = false;
            }
        }
    }


    /**
     * On completion for a deletable pack, removes the checked mark for this picture that
     * recordPuzzleOpened added when it was opened.
     */
    private void recordPuzzleResult(String packUid, int packIndex) {
        PuzzlePack basePack = PuzzlePackCollection.getInstance(this).getPack(packUid);
        if ((basePack != null) && basePack.isDeletable()) {
            FavouritesStore favourites = FavouritesStore.getInstance(this);
            favourites.removeChecked(basePack, packIndex, true);
        }
    }

    private void recordPuzzleOpened(String packUid, int packIndex) {
        PuzzlePack basePack = PuzzlePackCollection.getInstance(this).getPack(packUid);
        if ((basePack != null) && basePack.isDeletable()) {
            FavouritesStore favourites = FavouritesStore.getInstance(this);
            favourites.addChecked(basePack, packIndex, true);
        }
    }

    /**
     * Every dialog pushes ShowingDialog, which makes Running inactive; onStateChanged therefore
     * stops the timer and hides the legend while the dialog is open.
     */
    @Override
    public void onDialogCreated(int dialogId) {
        stateMachine.pushState(GameState.ShowingDialog);
    }

    /**
     * Settings (id 3) may change handedness; the panel and board margins then swap sides in a 1250
     * ms transition. The end dialog (id 5) detaches the pieces, and a theme choice (id 21) is
     * applied 250 ms later.
     */
    @Override
    public void onDialogResult(int dialogId, Bundle bundle) {
        String action;
        switch (dialogId) {
            case 3:
                action = bundle.getString("action", "");
                switch (action) {
                    case "handedNess":
                        rightHanded = prefs.getBoolean("pRightHanded", true);
                        TransitionManager.beginDelayedTransition(dragLayout, new AutoTransition()
                                .setDuration(1250));
                        updateLayoutMargins();
                        dragLayout.requestLayout();
                        break;
                }
                break;
            case 5:
                PuzzlePieceView.detachAll(pieceContainer);
                break;
            case 21:
                if (bundle.containsKey("themeNumber")) {
                    messageHandler.postDelayed(() -> applyTheme(), 250);
                }
                break;
        }
    }

    /**
     * ShowingDialog is popped before acting, so a finish or next-puzzle call runs from the state
     * that was under the dialog.
     */
    @Override
    public void onDialogAction(int dialogId, Bundle bundle) {
        stateMachine.popState(GameState.ShowingDialog);
        switch (dialogId) {
            case 2:
                if (bundle.containsKey("yes")) finish();
                break;
            case 3:
                SoundManager.setSoundEnabled(prefs.getBoolean("pSoundRequired", true));
                break;
            case 5:
                PuzzlePieceView.detachAll(pieceContainer);
                // Play next waits 500 ms before loading the next picture. Any other closing action
                // returns RESULT_OK and ends the screen.
                if (bundle.containsKey("PlayNext")) {
                    boolean showAds = bundle.getBoolean("RewardedVideoWatched", false);
                    messageHandler.postDelayed(() -> startNextPuzzle(), 500);
                } else {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            case 22:
                // A confirmed restart scatters every piece off the board and zeroes the timer.
                if (bundle.containsKey("yes")) {
                    startPieceAnimation(true);
                    timer.setElapsedMillis(0);
                }
                break;
        }
    }

    /**
     * Must run after loadPuzzleConfig, because the save key depends on puzzleStyle and
     * rotationEnabled. startNextPuzzle runs it again after pictureNumber changes so the keys
     * follow the new picture.
     */
    private void loadPreferences() {
        pictureNumber = prefs.getInt("jsPictureNumber", 0);
        saveKey = puzzleStyle.getCacheKey(packName, pictureNumber, rotationEnabled);
        completedKey = packName + pictureNumber;
        preferences = getSharedPreferences(packName, MODE_PRIVATE);
    }

    private boolean isRotationEnabled(TutorialManager.Stats prompt) {
        return rotationEnabled;
    }

    /**
     * With auto filter off, the rect is cleared and never counts as a change. A new rect reloads
     * the tray with a fresh collection, while a zoom change alone (zoom differs from
     * JigsawBoard.scale) reloads it with the existing list.
     */
    private void applyFilter(Rect filterRect) {
        boolean bChangedFilter;

        final boolean autoFilter = prefs.getBoolean("pAutoFilter", true);
        if (!autoFilter) {
            autoFilterRect = null;
            bChangedFilter = false;
        } else {
            bChangedFilter = !ObjectsCompat.equals(filterRect, autoFilterRect);
            autoFilterRect = filterRect;
        }

        if (bChangedFilter || JigsawBoard.scale != zoomLayout.getZoom()) {
            refreshPieceList(!bChangedFilter);
        }
    }


    /**
     * Builds the renderer from the chosen cutter. Oval puzzles use the oval cutter set with the
     * same size and style numbers.
     */
    private void loadPuzzleConfig() {
        int styleNumber = prefs.getInt("jsShapeNumber", 0);
        int sizeNumber = prefs.getInt("jsSizeNumber", 0);
        rotationEnabled = prefs.getBoolean("jsRotationSupport", false);
        ovalShape = prefs.getBoolean("jsOvalSelected", false);
        CutterCollection cutters = CutterCollection.getInstance(this);
        if (!ovalShape) {
            puzzleStyle = cutters.getCutter(sizeNumber, styleNumber);
        } else {
            puzzleStyle = cutters.getOvalCutter(sizeNumber, styleNumber);
        }
        game = new MaskPieceRenderer(this, puzzleStyle);
    }

    /**
     * Places the side panel on the handed side and gives the zoom layout and drop layer a gutter
     * margin on that same side. It only edits layout params, so callers request the layout pass.
     */
    private void updateLayoutMargins() {
        int leftMargin = 0;
        int rightMargin = 0;
        int gravity;
        if (rightHanded) {
            rightMargin = getResources().getDimensionPixelSize(
                    R.dimen.gutter_margin);
            gravity = Gravity.RIGHT;
        } else {
            leftMargin = getResources().getDimensionPixelSize(
                    R.dimen.gutter_margin);
            gravity = Gravity.LEFT;
        }
        FrameLayout.LayoutParams sideParams = (FrameLayout.LayoutParams) sidePanel.getLayoutParams();
        sideParams.gravity = Gravity.TOP | gravity;
        FrameLayout.LayoutParams boardParams = (FrameLayout.LayoutParams) zoomLayout.getLayoutParams();
        boardParams.leftMargin = leftMargin;
        boardParams.rightMargin = rightMargin;
        FrameLayout.LayoutParams dropParams = (FrameLayout.LayoutParams) rightDragLayer.getLayoutParams();
        dropParams.leftMargin = leftMargin;
        dropParams.rightMargin = rightMargin;
    }

    /**
     * Returns false until the pack preferences are loaded; the key is the pack uid followed by the
     * picture index.
     */
    private boolean isPictureSeen(PuzzlePack pack, int packIndex) {
        String seenKey = pack.getUid() + packIndex;
        return (preferences != null) && preferences.getBoolean(seenKey, false);
    }

    private boolean isPinchToZoomEnabled() {
        return (prefs.getBoolean("pPinchToZoom", true));
    }

    /**
     * Posted so pictureView has its measured size when the frame drawable is sized from it.
     */
    private void applyTheme() {
        ThemeManager.Theme.ThemeGameStyle theme = ThemeManager.getCurrentThemeFor(this).gameStyle;
        int strokeWidth = getResources().getDimensionPixelOffset(R.dimen.splitter);
        pictureView.post(() -> applyColorTheme(theme, strokeWidth));
    }


    /**
     * Runs on entering LoadingPicture. It records the picture as opened, renders the piece mask
     * and builds the picture from an intro file when that flavour option is set and the file
     * exists, otherwise from the pack overlay cut by the mask.
     */
    private void loadPicture() {
        recordPuzzleOpened(puzzlePack.getUid(), pictureNumber);
        Bitmap mask = game.renderBitmap(this);
        pictureBitmap = null;
        final AppConfig.Options flavor = AppConfig.defaults;
        if (flavor.showTimer) {
            File directory = FileUtils.getDirectory(this, "Json");
            File introFile = new File(directory, "jigsawgeniusintro.jpg");
            if (introFile.exists()) {
                pictureBitmap = BitmapDecoder.decodeFile(this, introFile, boardWidth, boardHeight, Bitmap.Config.ARGB_8888);
            }
        }
        if (pictureBitmap == null) {
            pictureBitmap = puzzlePack.getPictureOverlay(this, pictureNumber, mask, boardWidth, boardHeight);
        }
        // The mask is recycled once the picture has been built from it and must not be used after
        // this point.
        if (mask != null) {
            mask.recycle();
        }
        if (flavor.showHints) {
            PointF tapPoint = flavor.pivot;
            if (tapPoint != null) {
                saveProgress(game.width * tapPoint.x, game.height * tapPoint.y);
            }
        }
        // The timer is zeroed before the delayed restore, which may replace the value with the
        // saved time.
        timer.setElapsedMillis(0);
        // In the hint flavour the restore waits three seconds; otherwise it is posted to run right
        // after this callback.
        messageHandler.postDelayed(() -> restoreSavedGame(), flavor.showHints ? 3000 : 0);
    }

    /**
     * Replays any save with a fade transition. The random seed is set before the layout is applied
     * so pieces regenerate as saved. A corrupt save is deleted, so the second contains check also
     * logs a fresh start for it.
     */
    private void restoreSavedGame() {
        if (preferences.contains(saveKey)) {
            Transition transition = new Fade()
                    .setDuration(500)
                    .setStartDelay(200);
            TransitionManager.beginDelayedTransition(pieceContainer, transition);
            try {
                String jsonState = Strings.nullToEmpty(preferences.getString(saveKey, ""));
                JSONObject json = new JSONObject(jsonState);
                timer.setElapsedMillis(json.optLong("timeTaken", 0));
                JigsawBoard.setSeed(json.optLong("randomSeed"));
                gameStateSaver.apply(game, pieceContainer, json, pictureView, boardWidth, boardHeight);
            } catch (JSONException e) {
                Log.e(ActivityJigsaw.class.getSimpleName(), "initialise: JSON Error reading game state");
                preferences.edit().remove(saveKey).apply();
            }
        }
        if (!preferences.contains(saveKey)) {
            ThemePack currentTheme = Catalogue.instance.getPack(puzzlePack.uid);
            if (currentTheme != null) {
                Analytics.getInstance(ActivityJigsaw.this).logEvent("select_content", bundle -> fillAnalyticsBundle(currentTheme, bundle));
            }
        }
        // Runs after the restore so only pieces still off the board get new rotations.
        if (rotationEnabled) {
            // Rotations are randomised after restoring, for the pieces not on the board.
            game.randomizeRotations(pieceContainer);
        }
        // The filter is cleared before the new adapter collects the tray pieces, so the tray
        // starts unfiltered.
        autoFilterRect = null;
        pieceList.setAdapter(new PieceAdapter(this));
        // Posted so PictureLoaded fires after this callback returns, not from inside the
        // LoadingPicture handling.
        messageHandler.post(() -> onPictureLoaded());
    }

    private void onPictureLoaded() {
        stateMachine.handleEvent(GameEvent.PictureLoaded);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.puzzle_view:
                PuzzlePieceView.flashPieces(pieceContainer);
                break;
            case R.id.menu_button:
                showPieceMenu(view);
                break;
        }
    }

    /**
     * In the hint flavour without rotation, a touched piece and its tagged companion view are
     * removed from the board, and 100 progress forces a save. With rotation off otherwise, false
     * passes the touch on. With rotation on, the piece turns a quarter clockwise with an animated
     * shadow and is dropped back in place.
     */
    @Override
    public boolean onTouch(PuzzlePieceView2 piece, View view, MotionEvent event) {
        if (AppConfig.defaults.showHints && !rotationEnabled) {
            PuzzlePieceView c = (PuzzlePieceView) piece;
            c.unlink();
            if (c.getTag() instanceof View) {
                pieceContainer.removeView((View) c.getTag());
                c.setTag(null);
            }
            pieceContainer.removeView(c);
            addProgress(100);
            refreshPieceList(false);
            return false;
        }
        if (!rotationEnabled) {
            return false;
        }
        PuzzlePieceView c = (PuzzlePieceView) piece;
        c.hideChain();
        dragLayout.getLocationOnScreen(locationBuffer);
        float eventX = event.getRawX() - locationBuffer[0];
        float eventY = event.getRawY() - locationBuffer[1];
        PointF rootScale = ViewGeometry.getCumulativeScale(pieceContainer);
        Rect tempRect = new Rect();
        c.unionBounds(tempRect);
        // Percentage of the board area covered by the touched chain. A 200x150 chain on a 1200x800
        // board gives 100*30000/960000 = 3, so it gets a separate shadow layer, which is only
        // drawn below 25 percent.
        int areaPcTimes100 = 100 * tempRect.width() * tempRect.height() /
                (game.getHeight() * game.getWidth());
        DragShadowView alphaShadowView = null;
        if (areaPcTimes100 < 25) {
            PieceDragShadowBuilder alphaShadowBuilder =
                    new PieceDragShadowBuilder(this, c,
                            event.getX(), event.getY(),
                            EnumSet.of(PieceDragShadowBuilder.ShadowLayer.SHADOW));
            alphaShadowView = new DragShadowView(this, c, alphaShadowBuilder);
            alphaShadowView.setLayoutParams(new FrameLayout.LayoutParams(
                    alphaShadowView.getShadowWidth(), alphaShadowView.getShadowHeight()));
            alphaShadowView.setScaleX(rootScale.x);
            alphaShadowView.setScaleY(rootScale.y);
            rightDragLayer.addView(alphaShadowView);
            // The separate shadow is offset by the bevel plus blur and by the shadow plus
            // highlight distances, scaled to the screen, so it sits under the face as on the
            // board.
            alphaShadowView.moveTo(
                    eventX + (JigsawBoard.bevelRadius + JigsawBoard.shadowBlur) * rootScale.x,
                    eventY + (JigsawBoard.shadowOffset + JigsawBoard.highlightOffset) * rootScale.y);
        }
        PieceDragShadowBuilder shadowBuilder =
                new PieceDragShadowBuilder(this, c,
                        event.getX(), event.getY(),
                        EnumSet.of(PieceDragShadowBuilder.ShadowLayer.FACE));
        DragShadowView shadowView = new DragShadowView(this, c, shadowBuilder);
        shadowView.setLayoutParams(new FrameLayout.LayoutParams(
                shadowView.getShadowWidth(), shadowView.getShadowHeight()));
        shadowView.setScaleX(rootScale.x);
        shadowView.setScaleY(rootScale.y);
        // A hardware layer keeps the rotating face from being redrawn on each animation frame.
        shadowView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        rightDragLayer.addView(shadowView);
        shadowView.moveTo(eventX, eventY);
        // The piece model turns before the animation, and the drop point is mapped into
        // board-frame coordinates now, while the touch point is still valid.
        c.rotateClockwise();
        final PointF dropPoint = ViewGeometry.mapPoint(eventX, eventY, dragLayout, boardFrame, dragLayout);
        final DragShadowView alphaShadow = alphaShadowView;
        if (alphaShadowView != null) {
            alphaShadowView.animate().setListener(null)
                    .setDuration(185)
                    .setInterpolator(linearInterpolator)
                    .rotationBy(90);
        }
        shadowView.animate()
                .setDuration(185)
                .setInterpolator(linearInterpolator)
                .rotationBy(90)
                .setListener(new AnimatorListenerAdapter() {

                    // Removes both shadows and drops the piece at the point mapped through the
                    // builder's rotated coordinates. It then checks for completion and, unless the
                    // game just ended, adds 20 progress for a bonus drop or 4 otherwise.
                    private void finishRotation(DragShadowView shadowView,
                                                DragShadowView alphaShadow,
                                                PuzzlePieceView c, PointF dropPoint) {
                        PieceDragShadowBuilder shadowBuilder = shadowView.getShadowBuilder();
                        if (alphaShadow != null) {
                            alphaShadow.detach();
                        }
                        shadowView.detach();
                        boolean pieceBonus;
                        pieceBonus = c.drop(pieceContainer, pictureView,
                                shadowBuilder.rotateX((int) dropPoint.x),
                                shadowBuilder.rotateY((int) dropPoint.y), 0);
                        checkGameComplete(c);
                        if (!gameCompleted) {
                            addProgress(pieceBonus ? 20 : 4);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        SoundManager.playEffect(SoundManager.SoundEffect.PIECE_ROTATE);
                        // Posted so the drop runs after the animator has finished its end
                        // callbacks.
                        pieceContainer.post(() -> finishRotation(shadowView, alphaShadow, c, dropPoint));
                    }
                });
        return true;
    }

    /**
     * Starts a drag. A tray piece (a PieceView) gets a new board view; any tagged view is added
     * before the piece so it sits below it, the tray entry is removed on the next frame, and the
     * shadow grows from the tray scale to the board scale over 200 ms. Pieces already on the board
     * drag at board scale.
     */
    @Override
    public boolean onDrag(PuzzlePieceView2 piece, View v, MotionEvent event, float dragShadowPt, float touchPtY) {
        final boolean newPiece = piece instanceof PieceView;

        dragLayout.getLocationOnScreen(locationBuffer);

        int touchX = (int) event.getRawX() - locationBuffer[0];
        int touchY = (int) event.getRawY() - locationBuffer[1];

        PuzzlePieceView c = newPiece ?
                PuzzlePieceView.create(this, piece.getPuzzlePiece()) :
                (PuzzlePieceView) piece;
        PieceDragShadowBuilder shadowBuilder = new PieceDragShadowBuilder(this, c, event.getX(), event.getY(), null);
        DragShadowView shadowView = new DragShadowView(this, c, shadowBuilder);
        shadowView.setLayoutParams(new FrameLayout.LayoutParams(
                shadowView.getShadowWidth(), shadowView.getShadowHeight()));

        PointF rootScale = ViewGeometry.getCumulativeScale(pieceContainer);

        if (newPiece) {
            if (c.getTag() != null) {
                pieceContainer.addView((PuzzlePieceView) c.getTag());
            }
            pieceContainer.addView(c);
            piece.post(() -> removePieceFromList(piece));
            final float listScale = ((PieceView) piece).getScaleBy();
            shadowView.setScaleX(listScale);
            shadowView.setScaleY(listScale);
            shadowView.animate()
                    .setListener(null)
                    .setDuration(200)
                    .scaleX(rootScale.x)
                    .scaleY(rootScale.y);
        } else {
            shadowView.setScaleX(rootScale.x);
            shadowView.setScaleY(rootScale.y);
        }

        c.hideChain();

        (c.isUnchained() ? leftDragLayer : rightDragLayer).addView(shadowView);
        shadowView.moveTo(touchX, touchY);
        dragLayout.clearListeners();
        dragLayout.setOnDragListener(this);

        dragLayout.startDrag(shadowView, event);
        return true;
    }

    /**
     * Moves the shadow on each move event. On release or cancel, an unchained piece over the tray
     * goes back into the list; anything else is dropped on the board, checked for completion and,
     * if the game goes on, adds progress and sends PiecePlayed.
     */
    @Override
    public boolean onDrag(View v, MotionEvent event) {
        if (gameCompleted) return false;
        final int action = event.getAction();
        if (pieceContainer == null) return false;
        DragShadowView shadowView = (v instanceof DragShadowView) ? (DragShadowView) v : null;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return true;

            case MotionEvent.ACTION_MOVE:
                if (shadowView == null) {
                    return false;
                }
                shadowView.moveTo((int) event.getX(), (int) event.getY());
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (shadowView != null) {
                    PuzzlePieceView c = shadowView.getLocalState();
                    shadowView.detach();
                    if (c.isUnchained()) {
                        // The tray's screen rectangle is widened by one piece width, to the right
                        // when right-handed and to the left otherwise, before testing the release
                        // point.
                        tempRect.set(0, 0, pieceList.getWidth(), pieceList.getHeight());

                        pieceList.getLocationOnScreen(locationBuffer);
                        tempRect.offset(locationBuffer[0], locationBuffer[1]);
                        if (rightHanded) {
                            tempRect.right += c.getWidth();
                        } else {
                            tempRect.left -= c.getWidth();
                        }
                        if (tempRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                            c.removeFromParent();
                            PieceAdapter adapter = (PieceAdapter) pieceList.getAdapter();
                            if (adapter != null) {
                                // The piece goes in at the horizontal centre of the list and at
                                // the release height relative to the list, which insertPiece uses
                                // to pick a slot.
                                adapter.insertPiece(c.getPuzzlePiece(), pieceList.getWidth() / 2f, event.getRawY() - locationBuffer[1]);
                            }
                            return true;
                        }
                    }
                    PointF mappedPt = ViewGeometry.mapPoint(event.getX(), event.getY(),
                            dragLayout, boardFrame, dragLayout);
                    PieceDragShadowBuilder builder = shadowView.getShadowBuilder();
                    int x = builder.rotateX((int) mappedPt.x);
                    int y = builder.rotateY((int) mappedPt.y);
                    boolean pieceBonus = c.drop(pieceContainer, pictureView, x, y, 0);
                    checkGameComplete(c);
                    if (!gameCompleted) {
                        addProgress(pieceBonus ? 20 : 4);
                        stateMachine.handleEvent(GameEvent.PiecePlayed);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * The puzzle is complete when the dropped piece's chain is locked and holds at least the total
     * piece count. The bonus is read before saveGame writes the completion flag, and gameCompleted
     * is set first so saveGame deletes the save and records completion.
     */
    private void checkGameComplete(PuzzlePieceView c) {
        if (c.isChainLocked() && (c.getChainCount() >= JigsawPiece.getPieceCount())) {
            // puzzle complete
            gameCompleted = true;
            stateMachine.transitionTo(GameState.GameCompleted);
            int bonusCoins = preferences.getBoolean(completedKey, false) ?
                    0 : BillingManager.getInstance(this).getCompletionBonus() + puzzleStyle.getCoinCost(this);
            // Progress is set to 100 so saveGame does not return early for lack of changes.
            progress = 100;
            saveGame(true);
            recordPuzzleResult(puzzlePack.getUid(), pictureNumber);
            hidePreview();
            zoomLayout.setZoom(boardScale, true);
            applyFilter(null);
            // The end dialog waits 750 ms, or 1750 ms in the hint flavour, so the zoom-out and
            // preview hide can finish first.
            messageHandler.postDelayed(() -> showGameOverDialog(bonusCoins),
                    AppConfig.defaults.showHints ? 1750 : 750);
        }
    }

    /**
     * Only the first item gets an offset: half of the space the visible pieces leave unused. A
     * list of 800 whose pieces fill 600 gets a 100 inset at the top.
     */
    public static final class PieceSpacingDecoration extends RecyclerView.ItemDecoration {
        public enum Orientation {VERTICAL, HORIZONTAL}

        private final boolean vertical;

        PieceSpacingDecoration(Orientation orientation) {
            vertical = (orientation == Orientation.VERTICAL);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.setEmpty();
            if (parent.getChildAdapterPosition(view) == 0) {
                RecyclerView.Adapter adapter = parent.getAdapter();
                if (adapter instanceof PieceAdapter) {
                    int inset = ((PieceAdapter) adapter).computeSpacing(parent, view, vertical);
                    if (inset > 0) {
                        if (vertical) {
                            outRect.top = inset / 2;
                        } else {
                            outRect.left = inset / 2;
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the tray's pieces as collected from the board renderer. The list order sets the
     * display order, and insertPiece keeps each piece's scale between those of its neighbours.
     */
    private class PieceAdapter extends RecyclerView.Adapter {
        private final int noIndex = -1;
        private int cachedSpacing = -1;
        private final LayoutInflater inflater;
        private List pieces;

        /**
         * The tray is filled at construction time without the filter rect, which restoreSavedGame
         * has just cleared.
         */
        PieceAdapter(Activity activity) {
            inflater = LayoutInflater.from(activity);
            setHasStableIds(false);
            LayoutAnimationController lac = AnimationUtils.loadLayoutAnimation(
                    pieceList.getContext(), R.anim.puzzle_pieces);
            pieceList.setLayoutAnimation(lac);
            game.setScale(zoomLayout.getZoom());
            pieces = game.collectVisiblePieces(pieceContainer, edgePiecesOnly, null);
        }

        /**
         * Adds up estimated slot lengths along the list until the available span is filled, and
         * returns what is left, never below 0. The result is cached until a reload, removal or
         * insertion sets it back to -1.
         */
        int computeSpacing(RecyclerView parent, View view, boolean vertical) {
            if (cachedSpacing != -1) {
                return cachedSpacing;
            }
            int availWidth = parent.getWidth() - parent.getPaddingStart() - parent.getPaddingEnd();
            int availHeight = parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
            int availSpace = Math.min(availWidth, availHeight) - 2;
            int padX = view.getPaddingStart() + view.getPaddingEnd();
            int padY = view.getPaddingTop() + view.getPaddingBottom();
            int availSpan = vertical ? availHeight : availWidth;
            // The largest cutter size plus the larger of bevel and shadow on both sides gives the
            // box a piece may need. The scale is the smaller of what fits that box in the panel
            // and the board's own scale.
            int boxSide = JigsawBoard.cutterCache.max() + 2 * Math.max(JigsawBoard.bevelRadius, JigsawBoard.shadowOffset);
            int lengthUsed = 0;
            float scale = Math.min((float) availSpace / boxSide, JigsawBoard.scale);
            if (vertical) {
                for (Object p : pieces) {
                    JigsawPiece piece = (JigsawPiece) p;
                    int pieceHeight;
                    // Pieces at 0 or 180 degrees use one padded dimension. Turned pieces take the
                    // larger of their two padded dimensions, since the slot must fit either
                    // orientation.
                    if ((piece.rotation == 0) || (piece.rotation == 180)) {
                        int shadowWidth = 2 * JigsawBoard.shadowOffset;
                        pieceHeight = (int) Math.floor((piece.getWidth() + shadowWidth) * scale) + 2;
                    } else {
                        int vShadowWidth = 2 * JigsawBoard.shadowOffset;
                        int hBevelWidth = 2 * JigsawBoard.bevelRadius;
                        int vWidth = (int) Math.floor((piece.getHeight() + vShadowWidth) * scale) + 2;
                        int hWidth = (int) Math.floor((piece.getWidth() + hBevelWidth) * scale) + 2;
                        pieceHeight = Math.max(vWidth, hWidth);
                    }
                    // For example, three slots of 170 each in an 800 span leave 290, and the
                    // decoration then insets the first item by 145.
                    lengthUsed += pieceHeight + padY;
                    if (lengthUsed >= availSpan) {
                        break;
                    }
                }
            } else {
                for (Object p : pieces) {
                    JigsawPiece piece = (JigsawPiece) p;
                    int pieceWidth;
                    if ((piece.rotation == 0) || (piece.rotation == 180)) {
                        int hBevelWidth = 2 * JigsawBoard.bevelRadius;
                        pieceWidth = (int) Math.floor((piece.getHeight() + hBevelWidth) * scale) + 2;
                    } else {
                        int vShadowWidth = 2 * JigsawBoard.shadowOffset;
                        int hBevelWidth = 2 * JigsawBoard.bevelRadius;
                        int vWidth = (int) Math.floor((piece.getHeight() + vShadowWidth) * scale) + 2;
                        int hWidth = (int) Math.floor((piece.getWidth() + hBevelWidth) * scale) + 2;
                        pieceWidth = Math.max(vWidth, hWidth);
                    }
                    lengthUsed += pieceWidth + padX;
                    if (lengthUsed >= availSpan) {
                        break;
                    }
                }
            }
            return cachedSpacing = Math.max(0, availSpan - lengthUsed);
        }

        @Override
        public PieceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View pieceView = inflater.inflate(R.layout.item_puzzle_piece, parent, false);
            return new PieceViewHolder(pieceView);
        }

        /**
         * Builds two PieceViews per slot. The one created with false is added last, and
         * findPieceAt picks the last child, so that view is the one handed to onDrag.
         */
        public void bindPieces(PieceViewHolder holder, int position) {
            JigsawPiece piece = (JigsawPiece) pieces.get(position);
            ViewGroup vg = (ViewGroup) holder.itemView;
            vg.removeAllViews();
            PieceView face = new PieceView(ActivityJigsaw.this, piece, true);
            FrameLayout.LayoutParams fParams = PieceViewHolder.getFaceParams(holder);
            vg.addView(face, fParams);
            PieceView shadow = new PieceView(ActivityJigsaw.this, piece, false);
            FrameLayout.LayoutParams sParams = PieceViewHolder.getShadowParams(holder);
            vg.addView(shadow, sParams);
        }

        /**
         * Clearing the children stops a recycled holder from keeping the old piece's views.
         */
        public void unbindViewHolder(PieceViewHolder holder) {
            super.onViewRecycled(holder);
            ((ViewGroup) holder.itemView).removeAllViews();
        }

        /**
         * Applies the current zoom to the renderer, collects the pieces again unless asked to keep
         * the list, and replays the tray's entrance animation.
         */
        void reloadPieces(boolean useExisting) {
            game.setScale(zoomLayout.getZoom());
            if (!useExisting) {
                pieces = game.collectVisiblePieces(pieceContainer, edgePiecesOnly, autoFilterRect);
            }
            LayoutAnimationController lac = AnimationUtils.loadLayoutAnimation(
                    pieceList.getContext(), R.anim.puzzle_pieces);
            pieceList.setLayoutAnimation(lac);
            cachedSpacing = -1;
            notifyDataSetChanged();
            pieceList.scheduleLayoutAnimation();
        }

        /**
         * When the last listed piece leaves, the list is collected again so any pieces now visible
         * appear. Otherwise item 0 is refreshed so its decoration inset is recomputed.
         */
        void removePiece(JigsawPiece piece) {
            int pos = pieces.indexOf(piece);
            if (pos != -1) {
                pieces.remove(pos);
                cachedSpacing = -1;
                if (pieces.isEmpty()) {
                    reloadPieces(false);
                } else {
                    notifyItemRemoved(pos);
                    if (pos != 0) notifyItemChanged(0);
                }
            }
        }

        @Override
        public int getItemCount() {
            return pieces.size();
        }

        @Override
        public long getItemId(int position) {
            // Out-of-range positions return 0 instead of throwing.
            if (position >= pieces.size()) return 0;
            return ((JigsawPiece) pieces.get(position)).getGroup();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPieces((PieceViewHolder) holder, position);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            unbindViewHolder((PieceViewHolder) holder);
        }

        /**
         * Pieces that are not edges are refused when the renderer shows only visible pieces. The
         * slot is the item under the touch, or the start or end depending on which half of the
         * list was hit, clamped to 0..size.
         */
        void insertPiece(JigsawPiece jigsawPiece, float touchX, float touchY) {
            float insertY = touchY;
            if (game.onlyVisible && !jigsawPiece.isEdge()) {
                return;
            }
            int pos = noIndex;
            int size = pieces.size();
            View listView = pieceList.findChildViewUnder(touchX, touchY);
            if (listView != null) {
                pos = pieceList.getChildAdapterPosition(listView);
            }
            if (pos == noIndex) {
                if (insertY < pieceList.getHeight() / 2.0) {
                    pos = 0;
                } else {
                    pos = size;
                }
            }
            pos = Math.max(0, Math.min(size, pos));
            float prev = (pos > 0) ? ((JigsawPiece) pieces.get(pos - 1)).scale : 0;
            float next = (pos < size) ? ((JigsawPiece) pieces.get(pos)).scale : 10000;
            // The new scale is the midpoint of its neighbours, for example 2 and 4 give 3. The
            // ends use 0 and 10000, so adding after a last piece of 5 gives 5002.5.
            jigsawPiece.scale = (prev + next) / 2;
            pieces.add(pos, jigsawPiece);
            cachedSpacing = -1;
            notifyItemInserted(pos);
            if (pos != 0) notifyItemChanged(0);
        }

        /**
         * Each holder has its own centred params for the face and shadow, so the views can be
         * re-added on every bind without reallocating.
         */
        static class PieceViewHolder extends RecyclerView.ViewHolder {
            private final FrameLayout.LayoutParams shadowParams
                    = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            private final FrameLayout.LayoutParams faceParams
                    = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);

            PieceViewHolder(View itemView) {
                super(itemView);
            }

            static FrameLayout.LayoutParams getFaceParams(PieceViewHolder holder) {
                return holder.faceParams;
            }

            static FrameLayout.LayoutParams getShadowParams(PieceViewHolder holder) {
                return holder.shadowParams;
            }
        }
    }

    /**
     * Steals a touch from the tray once the pointer moves past the touch slop toward the board:
     * left when right-handed, right otherwise. It then starts the drag through the given listener
     * and lets the list keep every other gesture.
     */
    private class PieceListTouchListener extends RecyclerView.SimpleOnItemTouchListener {
        private final int touchSlop;
        private float lastX;
        private float lastY;
        private boolean dragging = false;
        private final PuzzlePieceView2.PieceTouchListener dragListener;

        PieceListTouchListener(Activity activity, PuzzlePieceView2.PieceTouchListener dragListener) {
            this.dragListener = dragListener;
            touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        }

        private PieceView findPieceAt(RecyclerView rv, float x, float y) {
            View scrapView = rv.findChildViewUnder(x, y);
            if (scrapView instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) scrapView;
                int lastIndex = viewGroup.getChildCount() - 1;
                if ((lastIndex >= 0) && (viewGroup.getChildAt(lastIndex) instanceof PieceView)) {
                    return (PieceView) viewGroup.getChildAt(lastIndex);
                }
            }
            return null;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent event) {
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
            // Averages the pointers and leaves out the one lifting on POINTER_UP. Fingers at x 100
            // and 200 give 150; when the second lifts, only the first counts.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if ((action == MotionEvent.ACTION_DOWN)
                    || (action == MotionEvent.ACTION_CANCEL)
                    || (action == MotionEvent.ACTION_UP)) {
                dragging = false;
            }
            final int pointerIndexPressed = (action == MotionEvent.ACTION_POINTER_UP) ?
                    event.getActionIndex() : -1;
            float x = 0;
            float y = 0;
            final int pointerCount = event.getPointerCount();
            for (int i = 0; i < pointerCount; i++) {
                if (pointerIndexPressed == i) continue;
                x += event.getX(i);
                y += event.getY(i);
            }
            final float div = (pointerIndexPressed == -1) ? pointerCount : pointerCount - 1;
            x /= div;
            y /= div;
            boolean handled = false;
            // No drag starts while a child has disallowed interception or while the list is
            // scrolling or settling.
            if (dragging || (rv.getScrollState() != RecyclerView.SCROLL_STATE_IDLE)) {
                return handled;
            }
            switch (action) {
                case MotionEvent.ACTION_MOVE: {
                    // lastX is only updated on down, up, cancel or a started drag, so the slop is
                    // measured from where the finger went down.
                    float dx = rightHanded ? lastX - x : x - lastX;
                    if (dx > touchSlop) {
                        PuzzlePieceView2 v = findPieceAt(rv, lastX, lastY);
                        // A tray piece is only dragged out if its group is not already on the
                        // board.
                        handled = (v != null) && !PuzzlePieceView.containsGroup(pieceContainer, v.getPuzzlePiece());
                        if (handled) {
                            dragListener.onDrag(v, rv, event, 0, 0);
                            lastX = x;
                            lastY = y;
                        }
                        return handled;
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_DOWN: {
                    lastX = x;
                    lastY = y;
                    break;
                }
            }
            return false;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            dragging = disallowIntercept;
        }
    }

    /**
     * Moves the picture preview only while the pointer stays inside the zoom layout inset by 20
     * dp. The position is kept in pictureOrigin, so the next preview opens where it was left.
     */
    class PreviewDragListener implements DragLayout.DragListener {
        @Override
        public boolean onDrag(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    break;
                case MotionEvent.ACTION_MOVE:
                    int xPos = (int) event.getX();
                    int yPos = (int) event.getY();
                    final int dipMargin = (int) (displayMetrics.density * 20);
                    tempRect.set(
                            zoomLayout.getLeft(),
                            zoomLayout.getTop(),
                            zoomLayout.getRight(),
                            zoomLayout.getBottom());
                    tempRect.inset(dipMargin, dipMargin);
                    if (tempRect.contains(xPos, yPos)) {
                        PointF pt = ViewGeometry.mapPoint(event.getX(), event.getY(),
                                dragLayout, boardFrame, dragLayout);
                        pictureOrigin.set(pt.x - touchPoint.x, pt.y - touchPoint.y);
                        dragPreview.setX(pictureOrigin.x);
                        dragPreview.setY(pictureOrigin.y);
                    }
                    break;
                default:
                    // An unknown action type was received.
                    return false;
            }
            return true;
        }
    }


    /**
     * Fills the select_content analytics event with the renderer name, the theme's base name with
     * the picture number and the rotation flag.
     */
    private void fillAnalyticsBundle(ThemePack currentTheme, Bundle bundle) {
        bundle.putString("content_type", game.getName());
        bundle.putString("item_id", currentTheme.getBaseName() + " - puzzle " + pictureNumber);
        bundle.putString("rotation", String.valueOf(rotationEnabled));
    }


    private void pingIdleClock() {
        lastActivityTime.setTime(System.currentTimeMillis());
    }


    private void showInterstitial() {
        interstitialAds.showInterstitial(this, prefs.getBoolean("pImmersive", false));
    }

    private void loadInterstitial() {
        interstitialAds.loadInterstitial();
    }


    /**
     * Builds the picture frame as a transparent shape with only a themed stroke, oval for oval
     * puzzles, sized to the picture view's current size.
     */
    private void applyColorTheme(ThemeManager.Theme.ThemeGameStyle theme, int borderWidth) {
        boardBackground.setBackgroundColor(theme.controlBackground);
        dragPreview.setBackgroundColor(theme.controlBackground);
        rootLayout.setBackground(theme.getBackgroundDrawable(this, null));
        pieceContainer.setBackground(null);
        panelBackground.setBackgroundColor(theme.controlBackground);
        panelHighlight.setBackgroundColor(theme.controlBackground);
        menuButton.setColorFilter(theme.controlButton);
        adContainer.setBackgroundColor(theme.controlBackground);
        GradientDrawable gd = new GradientDrawable();
        gd.setAlpha(255);
        gd.setShape((ovalShape) ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        gd.setColor(Color.TRANSPARENT);
        gd.setStroke(borderWidth, theme.gameFrame);
        gd.setSize(pictureView.getWidth(), pictureView.getHeight());
        pictureView.setImageDrawable(gd);
    }

    /**
     * Order matters here. The saved edge filter must override the pref read just before it,
     * loadPuzzleConfig must precede loadPreferences and bindViews because both read puzzleStyle,
     * and ads must exist before the lifecycle-bound state machine starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoringState = (savedInstanceState != null);
        tabletLayout = ScreenUtils.isLandscapeSmallScreen(getResources());
        messageHandler = new ActivityHandler(this);
        this.getOnBackPressedDispatcher().addCallback(backPressCallback);
        tutorialPrompts = new TutorialManager(this, "ActivityJigsaw");
        ActivityJigsaw self = this;
        tutorialPrompts.setHelpListener(z -> self.showHelp(z));
        // Interstitials become possible only when the hint flavour is off and the consent manager
        // reports ads as enabled.
        hasFirstUse = !AppConfig.defaults.showHints && (consentManager.areAdsEnabled());
        edgePiecesOnly = prefs.getBoolean("pEdgesSelected", true);
        restoreGameState(savedInstanceState);
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        boardPadding = getResources().getDimensionPixelOffset(R.dimen.board_padding);
        SoundManager.initSoundPool(this);
        SoundManager.loadSounds(this,
                R.raw.tap,
                R.raw.yahoo,
                R.raw.claps);
        SoundManager.setSoundEnabled(prefs.getBoolean("pSoundRequired", true));
        // The puzzle pack arrives as a JSON string in prefs, and its uid names the pack
        // preferences file.
        puzzlePack = PuzzlePack.fromJson(prefs.getString("jsPuzzlePack", ""));
        packName = puzzlePack.getUid();
        loadPuzzleConfig();
        loadPreferences();
        bindViews();
        rightHanded = prefs.getBoolean("pRightHanded", true);
        // Margins are only rewritten for left-handed play; right-handed play keeps the params as
        // inflated.
        if (!rightHanded) {
            updateLayoutMargins();
        }
        setupAds();
        stateMachine.start(getLifecycle(), GameState.WaitingForLayout);
    }

    /**
     * Looks up every view and installs the zoom, tray, theme and hint-flavour touch handlers. It
     * runs after puzzleStyle exists because the first maximum zoom comes from it; layoutBoard
     * replaces that value later.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.root);
        toolbarHost = findViewById(R.id.drag_host);
        dragLayout = findViewById(R.id.drag_layout);
        zoomLayout = findViewById(R.id.zoom_layout);
        boardFrame = findViewById(R.id.board_frame);
        pieceContainer = findViewById(R.id.puzzle_content);
        pictureView = findViewById(R.id.puzzle_view);
        // A tap on the picture (not on a piece) flashes the loose pieces
        pictureView.setOnClickListener(this);
        zoomLayout.setMaximumZoom(puzzleStyle.maxZoom);
        // When a pinch or pan ends, the tray filter follows the visible area, and the filter hint
        // shows once after a filter rect first exists.
        zoomLayout.setListener(new ZoomLayout.ZoomListener() {

            private boolean hasAutoFilterRect(TutorialManager.Stats prompt) {
                return autoFilterRect != null;
            }

            @Override
            public void onGestureEnd() {
                updateFilterRect();
                if (tutorialPrompts.shouldShow("explainFilter", 1, prompt -> hasAutoFilterRect(prompt))) {
                    showFilterHint();
                }
            }
        });
        sidePanel = findViewById(R.id.side_panel);
        panelHighlight = sidePanel.findViewById(R.id.side_panel_shadow);
        panelBackground = sidePanel.findViewById(R.id.side_panel_background);
        menuButton = sidePanel.findViewById(R.id.menu_button);
        menuButton.setOnClickListener(this);
        LinearLayoutManager llm = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        pieceList = sidePanel.findViewById(R.id.piece_list);
        pieceList.setHasFixedSize(true);
        pieceList.setLayoutManager(llm);
        // A holder that is no longer in the adapter finishes its removal at once without
        // animating.
        pieceList.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public boolean animateRemove(RecyclerView.ViewHolder v) {
                if (v.getAdapterPosition() == -1) {
                    dispatchRemoveFinished(v);
                    return false;
                }
                return super.animateRemove(v);
            }
        });
        pieceList.addItemDecoration(new PieceSpacingDecoration(PieceSpacingDecoration.Orientation.VERTICAL));
        pieceList.addOnItemTouchListener(new PieceListTouchListener(this, this));
        rightDragLayer = findViewById(R.id.start_drop_target);
        leftDragLayer = findViewById(R.id.piece_drop_target);
        dragPreview = findViewById(R.id.drag_preview);
        boardBackground = dragPreview.findViewById(R.id.puzzle_piece_face);
        boardBackground.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        lockedLabel = dragPreview.findViewById(R.id.puzzle_photo_locked);
        legendContainer = findViewById(R.id.controls);
        legendView = legendContainer.findViewById(R.id.legend);
        legendText = legendView.findViewById(R.id.legend_text);
        ThemeUtils.applyTheme(this, legendView, R.string.legend_title);
        legendContainer.setVisibility(View.VISIBLE);
        // The empty listener makes the legend clickable, so taps on it do not reach the board
        // beneath.
        legendContainer.setOnClickListener(v -> {
        });
        final AppConfig.Options flavor = AppConfig.defaults;
        if (flavor.showHints) {
            legendView.setVisibility(View.INVISIBLE);
        }
        adContainer = findViewById(R.id.ad_container);
        StateListAnimator stateListAnimator =
                AnimatorInflater.loadStateListAnimator(this, R.animator.menu_button_state_animator);
        menuButton.setStateListAnimator(stateListAnimator);
        // In the hint flavour each touch on the picture stores a progress snapshot around the
        // tapped point.
        if (flavor.showHints) {
            //noinspection ClickableViewAccessibility
            final GestureDetector gestureDetector = new GestureDetector(this,
                    new GestureDetector.SimpleOnGestureListener() {

                        @Override
                        public boolean onDown(MotionEvent e) {
                            Log.d("ActivityJigsaw", "loadWidgetReferences: Tap detected");
                            saveProgress(e.getX(), e.getY());
                            return super.onDown(e);
                        }
                    });
            pictureView.setOnTouchListener((touchedView, motionEvent) -> gestureDetector.onTouchEvent(motionEvent));
        }
    }

    /**
     * When a banner will show, the local placeholder is sized to the banner; otherwise the whole
     * ad container is removed from the layout.
     */
    private void setupAds() {
        interstitialAds = AdFactory.createBannerAd(this, new InterstitialListener());
        if (interstitialAds.isBannerShown()) {
            Size adSize = interstitialAds.createBannerSize(this);
            View localAd = adContainer.findViewById(R.id.ad_local);
            ViewGroup.LayoutParams adParams = new FrameLayout.LayoutParams(adSize.width, adSize.height);
            localAd.setLayoutParams(adParams);
        } else {
            adContainer.setVisibility(View.GONE);
        }
    }

    private boolean hasPendingState() {
        return (pendingState != null);
    }

    /**
     * Rebuilds the saved back stack first, then jumps to the saved active state, and clears it so
     * a later PictureLoaded goes to Running.
     */
    private void restoreStateMachine(StateMachine machine) {
        machine.restoreBackStack(stateBackstack);
        machine.transitionTo(pendingState);
        pendingState = null;
    }

    /**
     * Runs on entering FinalisingInitialization. The menu button pulse plays only on a fresh start
     * after onPostResume has run.
     */
    private void onInitializationCompleted() {
        applyTheme();
        dragLayout.setVisibility(View.VISIBLE);
        if (!restoringState && postResumed) {
            animateMenuButton();
        }
        stateMachine.handleEvent(GameEvent.InitializationCompleted);
    }

    /**
     * Runs on the executor thread, then hands control back to the main thread to fire the next
     * state event.
     */
    private void initBackground() {
        game.shuffleAndLayout(this);
        messageHandler.post(() -> onBackgroundInitialized());
    }

    private void onBackgroundInitialized() {
        stateMachine.handleEvent(GameEvent.BackgroundInitializationCompleted);
    }

    /**
     * Jumps straight to LoadingPicture, skipping the layout and shuffle states, so the board size
     * from layoutBoard is reused.
     */
    private void reloadPicture() {
        stateMachine.transitionTo(GameState.LoadingPicture);
    }

    /**
     * On a fresh start, a pending tutorial prompt takes precedence and the interstitial check is
     * skipped for this entry.
     */
    private void startGame() {
        if (!restoringState) {
            if (showNextPrompt(false)) {
                return;
            }
        }
        maybeShowInterstitial(GameEvent.PuzzleStarted);
    }

    /**
     * Saves on every pause. When finishing, queued messages are dropped before resources are
     * released so no delayed callback touches cleared views.
     */
    @Override
    protected void onPause() {
        postResumed = false;
        interstitialAds.onPause();
        saveGame(true);
        if (isFinishing()) {
            messageHandler.removeCallbacksAndMessages(null);
            releaseResources();
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        interstitialAds.onResume();
    }

    private boolean postResumed = false;

    @Override
    protected void onPostResume() {
        super.onPostResume();
        postResumed = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Stores the active state and back stack by name, with the edge filter, for restoreGameState
     * to read in the next onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        postResumed = false;
        if (stateMachine.getCurrentState() != null) {
            // State names are saved as strings and read back with valueOf in restoreGameState, so
            // renaming a GameState loses that saved state.
            outState.putString("activeState", stateMachine.getCurrentState().getName());
        }
        AbstractCollection backstack = stateMachine.getBackStack();
        ArrayList<String> names = new ArrayList<>();
        for (Object state : backstack) {
            names.add(((StateCallbacks) state).getName());
        }
        outState.putStringArrayList("stateBackstack", names);
        outState.putBoolean("edgePiecesOnly", edgePiecesOnly);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        messageHandler.removeCallbacksAndMessages(null);
        releaseResources();
        super.onDestroy();
    }


    private void resetIdleClock() {
        lastActivityTime.setTime(System.currentTimeMillis());
    }

    private void resetIdleDate() {
        lastActivityTime.setTime(System.currentTimeMillis());
    }

    /**
     * Needs more than a quarter of an hour since the stored first-use time, and first use must be
     * allowed by hasFirstUse.
     */
    private boolean hasPlayedLongEnough() {
        if (!hasFirstUse) return false;
        long firstUsed = prefs.getLong("pFirstUsed", 0L);
        float elapsed = DateTimeUtils.hoursSince(firstUsed);
        return (elapsed > 0.25f);
    }


    private void bumpIdleClock() {
        lastActivityTime.setTime(System.currentTimeMillis());
    }


    private void animateMenuButton() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in_and_out);
        anim.setFillAfter(false);
        menuButton.startAnimation(anim);
    }


    /**
     * Skips when nothing changed or startup is not finished. With pieces on the board and the game
     * not done, it writes the layout JSON; otherwise it deletes the save and, if completed, marks
     * the picture. Either way the progress is queued to user data.
     */
    private void saveGame(boolean complete) {
        if (progress == 0) return;
        // Don't save the game if it's not reached the interactive state
        StateCallbacks active = stateMachine.getCurrentState();
        if (active instanceof GameState && ((GameState) active).isInteractive()) {
            UserDataManager userData = UserDataManager.getInstance(this);
            boolean finished;
            if (PuzzlePieceView.containsPiece(pieceContainer) && !gameCompleted) {
                JSONObject json = new JSONObject();
                try {
                    // The version number is stored in the saved JSON alongside the seed and
                    // elapsed time.
                    json.put("version", 140);
                    json.put("randomSeed", JigsawBoard.getSeed());
                    json.put("timeTaken", timer.elapsedMillis);
                    gameStateSaver.encodeBoard(json, pieceContainer,
                            pictureView.getLeft(), pictureView.getTop(),
                            boardWidth, boardHeight);
                    preferences
                            .edit()
                            .putString(saveKey, json.toString())
                            .putInt("pSelectedPicture", pictureNumber)
                            .apply();
                } catch (JSONException e) {
                    Log.e(ActivityJigsaw.class.getSimpleName(), "initialise: JSON Error formatting game state");
                    preferences.edit().remove(saveKey).apply();
                }
                finished = complete;
            } else {
                SharedPreferences.Editor prefEd = preferences.edit();
                prefEd.remove(saveKey);
                if (gameCompleted) {
                    prefEd.putBoolean(completedKey, true);
                }
                prefEd.putInt("pSelectedPicture", pictureNumber).apply();
                finished = true;
            }

            userData.enqueueProgress(
                    puzzleStyle.cutterId, packName, pictureNumber,
                    rotationEnabled, gameCompleted, finished);
            complete = finished;
        }
        // Reset number of changes
        progress = (complete) ? 0 : 1;
    }

    /**
     * Leaving GameCompleted replaces the idle clock with a new Date from
     * DateTimeUtils.year2014Date.
     */
    private void updateIdleTime() {
        lastActivityTime = DateTimeUtils.year2014Date();
    }

    /**
     * Gives the end dialog the board's bounds in the toolbar host's coordinates and its on-screen
     * size. The board units are multiplied by boardScale, so a 978x652 board at scale 1.0015 gives
     * about 979x652. The fanfare follows 425 ms later through message 2.
     */
    private void showGameOverDialog(int coins) {
        boolean nextAvailable = puzzlePack.isPictureAvailable(pictureNumber + 1);
        RectF boundsInAncestor = ViewGeometry.getRectInAncestor(pictureView, toolbarHost);
        int boardLeft = (int) boundsInAncestor.left;
        int boardTop = (int) boundsInAncestor.top;
        int boardWidth = (int) (this.boardWidth * boardScale);
        int boardHeight = (int) (this.boardHeight * boardScale);
        PuzzleEndDialog.newInstance(5, packName, pictureNumber,
                ovalShape,
                nextAvailable, isAdFree(),
                boardLeft, boardTop, boardWidth, boardHeight, coins, timer.elapsedMillis)
                .show(getSupportFragmentManager(), "dialog");
        playEffectDelayed(SoundManager.SoundEffect.GAME_OVER, 425);
    }

    /**
     * Points the two filter hints at the tray and then at the menu button, recorded under
     * explainFilter.
     */
    private void showFilterHint() {
        ArrayList<HintItem> hints = new ArrayList<>();
        hints.add(new HintItem(R.string.hint_filter_4, pieceList, 0.0f, AnchorPosition.AUTO));
        hints.add(new HintItem(R.string.hint_filter_5, menuButton, 0.0f, AnchorPosition.AUTO));
        HintSequence sequence = new HintSequence(hints);
        tutorialPrompts.showHints(sequence, pictureView, "explainFilter");
    }

    private void showZoomHint() {
        ArrayList<HintItem> hints = new ArrayList<>();
        hints.add(new HintItem(R.string.hint_zoom_puzzle_1, pictureView, 0.0f, AnchorPosition.NONE));
        hints.add(new HintItem(R.string.hint_zoom_puzzle_2, pictureView, 0.0f, AnchorPosition.NONE));
        HintSequence sequence = new HintSequence(hints);
        tutorialPrompts.showHints(sequence, pictureView, "explainZoom");
    }

    /**
     * The zoom hint is only offered when the cutter allows zooming beyond 1x.
     */
    private boolean isZoomHintNeeded(TutorialManager.Stats prompt) {
        return puzzleStyle.maxZoom > 1.0f;
    }

    /**
     * Picks the first eligible prompt in a fixed order: first run, rotation, zoom, then menu. With
     * checkOnly it only reports whether one is pending. It returns true when a prompt was shown or
     * is pending.
     */
    private boolean showNextPrompt(boolean checkOnly) {
        if (tutorialPrompts.shouldShow("firstAppearance", 1, null)) {
            if (!checkOnly) {
                showFirstRunHints();
                return true;
            }
        } else if (tutorialPrompts.shouldShow("explainRotation", 1, prompt -> isRotationHintNeeded(prompt))) {
            if (!checkOnly) {
                showRotationHint();
                return true;
            }
        } else if (tutorialPrompts.shouldShow("explainZoom", 1, prompt -> isZoomHintNeeded(prompt))) {
            if (!checkOnly) {
                showZoomHint();
                return true;
            }
        } else {
            if (!tutorialPrompts.shouldShow("explainMenu", 1, null)) {
                return false;
            }
            if (!checkOnly) {
                showMenuHint();
            }
        }
        return true;
    }

    private void showMenuHint() {
        ArrayList<HintItem> hints = new ArrayList<>();
        hints.add(new HintItem(R.string.hint_puzzle_menu_1, pictureView, 0.0f,
                AnchorPosition.NONE));
        hints.add(new HintItem(R.string.hint_puzzle_menu_2, menuButton, 0.0f,
                AnchorPosition.AUTO));
        HintSequence sequence = new HintSequence(hints);
        tutorialPrompts.showHints(sequence, pictureView, "explainMenu");
    }

    private void showRotationHint() {
        ArrayList<HintItem> hints = new ArrayList<>();
        hints.add(new HintItem(R.string.hint_rotate_puzzle_1, pictureView, 0.0f,
                AnchorPosition.NONE));
        hints.add(new HintItem(R.string.hint_rotate_puzzle_2, pictureView, 0.0f,
                AnchorPosition.NONE));
        HintSequence sequence = new HintSequence(hints);
        tutorialPrompts.showHints(sequence, pictureView, "explainRotation");
    }

    /**
     * When the first hint appears the piece menu opens, and 1200 ms after the menu hint appears
     * the bubble is hidden. Showing this sequence also records the menu and zoom prompts, so they
     * do not follow separately.
     */
    private void showFirstRunHints() {
        ArrayList<HintItem> hints = new ArrayList<>();
        hints.add(new HintItem(R.string.hint_first_run_picture, pictureView, 0.0f, AnchorPosition.NONE));
        hints.add(new HintItem(R.string.hint_first_run_menu, menuButton, 0.0f, AnchorPosition.AUTO));
        HintSequence sequence = new HintSequence(hints);
        sequence.setHintListener(new HintSequence.HintListener() {
            @Override
            public void onHintShown(HintItem hint) {
                int textRes = hint.getTextResId();
                if (textRes == R.string.hint_first_run_picture) {
                    showPieceMenu(menuButton);
                } else if (textRes == R.string.hint_first_run_menu) {
                    messageHandler.postDelayed(OverlayHelpBubble::hideCurrent, 1200);
                }
            }

            @Override
            public boolean shouldShow(HintItem hint) {
                if (hint.getTextResId() == R.string.hint_first_run_menu) {
                    // point the hint at the menu button
                    hint.setAnchor(menuButton);
                }
                return true;
            }

            @Override
            public void onHintDismissed(HintItem hint) {
            }
        });
        // The first-run sequence waits 2.5 seconds before its first hint.
        sequence.delayMillis = 2500;
        tutorialPrompts.showHints(sequence, pictureView, z -> OverlayHelpBubble.hideCurrent(), "firstAppearance", "explainMenu", "explainZoom");
    }

    /**
     * Includes the rotation tip only when explainRotation is still due. The callback marks it
     * shown only if it was included and viewed long enough.
     */
    private void showTipsHints() {
        ArrayList<HintItem> hints = new ArrayList<>();
        hints.add(new HintItem(R.string.hint_tips_tray, pieceList, 0.0f, AnchorPosition.AUTO));
        hints.add(new HintItem(R.string.hint_tips_drag, pictureView, 0.0f, AnchorPosition.NONE));
        ActivityJigsaw self = this;
        TutorialManager.Condition rotationCondition = prompt -> self.isRotationEnabled(prompt);
        boolean rotationPrompted = true;
        if (tutorialPrompts.shouldShow("explainRotation", 1, rotationCondition)) {
            hints.add(new HintItem(R.string.hint_rotate_puzzle_2, pictureView, 0.0f, AnchorPosition.NONE));
        } else {
            rotationPrompted = false;
        }
        hints.add(new HintItem(R.string.hint_zoom_puzzle_2, pictureView, 0.0f, AnchorPosition.NONE));
        hints.add(new HintItem(R.string.hint_tips_link, pictureView, 0.0f, AnchorPosition.NONE));
        hints.add(new HintItem(R.string.hint_tips_menu, menuButton, 0.0f, AnchorPosition.AUTO));
        final boolean prompted = rotationPrompted;
        tutorialPrompts.showHints(new HintSequence(hints), pictureView, enoughDuration -> self.onRotationPromptDone(prompted, enoughDuration), "firstAppearance", "explainMenu", "explainZoom");
    }

    private boolean isRotationHintNeeded(TutorialManager.Stats prompt) {
        return rotationEnabled;
    }

    private void onRotationPromptDone(boolean prompted, boolean enoughDuration) {
        if (enoughDuration && prompted) {
            tutorialPrompts.markShown("explainRotation");
        }
    }

    private void onReturnFromBackground() {
        maybeShowInterstitial(GameEvent.ReturnFromBackground);
    }


    private void onPiecePlayed(StateEvent event, Bundle bundle) {
        maybeShowInterstitial(GameEvent.PiecePlayed);
    }

    /**
     * PuzzleStarted needs only the play-time check. A piece played needs more minutes since the
     * idle clock than the ad manager's interval, and a return from background needs more than one
     * minute. Passing pushes LoadInterstitial over the current state.
     */
    private void maybeShowInterstitial(GameEvent event) {
        if (!hasPlayedLongEnough()) {
            return;
        }
        switch (event) {
            case PiecePlayed:
                if (!(DateTimeUtils.minutesSinceDate(lastActivityTime) > interstitialAds.interstitialInterval)) {
                    return;
                }
                break;
            case ReturnFromBackground:
                if (!(DateTimeUtils.minutesSinceDate(lastActivityTime) > 1.0f)) {
                    return;
                }
                break;
            default:
                break;
        }
        stateMachine.pushState(GameState.LoadInterstitial);
    }

    /**
     * The timer runs only when Running becomes the active state, and every other change stops it.
     * On a real state change the legend is shown during setup, shown with progress while loading,
     * hidden during play or overlays, and cleared at completion.
     */
    private void onStateChanged(StateCallbacks from, StateCallbacks to, boolean isActive) {
        if (to == GameState.Running && isActive) {
            timer.start();
        } else {
            timer.stop();
        }
        if (from != to) {
            switch ((GameState) to) {
                case WaitingForLayout:
                case BackgroundInitialization:
                case FinalisingInitialization:
                    setLegendState(LegendState.WITH_LEGEND);
                    break;
                case LoadingPicture:
                case Recreating:
                case LoadInterstitial:
                    setLegendState(LegendState.CLEAR_WITH_PROGRESS);
                    break;
                case Running:
                case ShowingHelp:
                case ShowingInterstitial:
                case ShowingDialog:
                    setLegendState(LegendState.GONE);
                    break;
                case GameCompleted:
                    setLegendState(LegendState.CLEAR_NO_PROGRESS);
                    break;
                default:
                    break;
            }
        }
    }


    private void playEffect(SoundManager.SoundEffect effect) {
        SoundManager.playEffect(effect);
    }

    /**
     * A zero delay plays at once; any other delay goes through message 2 on the handler.
     */
    private void playEffectDelayed(SoundManager.SoundEffect effect, long delayMillis) {
        if (0 == delayMillis) {
            playEffect(effect);
        } else {
            Message message = messageHandler.obtainMessage(2, effect);
            messageHandler.sendMessageDelayed(message, delayMillis);
        }
    }

    /**
     * Reaching 100 forces a save, which then sets progress to 1, so the next count starts nearly
     * from zero.
     */
    private void addProgress(int amount) {
        progress += amount;
        if (progress >= 100) {
            saveGame(false);
        }
    }

    private void removePieceFromList(PuzzlePieceView2 piece) {
        PieceAdapter adapter = (PieceAdapter) pieceList.getAdapter();
        if (adapter != null) {
            adapter.removePiece(piece.getPuzzlePiece());
        }
    }

    /**
     * Scans board children from the top down and takes up to five faces (only movable ones unless
     * all is set). Each is sent as a shadow to the edge of the zoom area enlarged by one cutter
     * size, 30 ms apart. A full batch schedules another pass 10 ms later; the last one adds 100
     * progress and refreshes the tray.
     */
    private void animatePiecesIn(boolean all) {
        tempRect.set(0, 0, zoomLayout.getWidth(), zoomLayout.getHeight());
        Size size = JigsawBoard.cutterCache;
        tempRect.inset(-size.width, -size.height);
        Point centre = new Point(tempRect.centerX(), tempRect.centerY());
        Point pt = new Point();
        PointF rootScale = ViewGeometry.getCumulativeScale(pieceContainer);

        visiblePieces.clear();
        int numChildren = pieceContainer.getChildCount();
        for (int i = numChildren; --i >= 0; ) {
            View v = pieceContainer.getChildAt(i);
            if (PuzzlePieceView.isFace(v)) {
                PuzzlePieceView piece = (PuzzlePieceView) v;
                if (all || piece.canMove()) {
                    visiblePieces.add(piece);
                    if (visiblePieces.size() >= 5) {
                        break;
                    }
                }
            }
        }

        long startDelay = 0;
        int duration = 500;
        for (Object p : visiblePieces) {
            PuzzlePieceView piece = (PuzzlePieceView) p;
            piece.unlink();
            PointF origin = ViewGeometry.mapPoint(piece.getTrueX(), piece.getTrueY(),
                    pieceContainer, zoomLayout, zoomLayout);
            piece.fillOrigin(pt);
            PieceDragShadowBuilder shadowBuilder = new PieceDragShadowBuilder(this, piece,
                    pt.x, pt.y, null);
            pt.x *= rootScale.x;
            pt.y *= rootScale.y;
            piece.detach();
            DragShadowView shadowView = new DragShadowView(this, piece, shadowBuilder);
            shadowView.setLayoutParams(new FrameLayout.LayoutParams(
                    shadowView.getShadowWidth(), shadowView.getShadowHeight(), Gravity.TOP | Gravity.LEFT));
            shadowView.setScaleX(rootScale.x);
            shadowView.setScaleY(rootScale.y);
            shadowView.moveTo(origin.x + pt.x, origin.y + pt.y);
            zoomLayout.addView(shadowView);
            shadowView.release();

            // dx and dy hold the gap between the piece's anchor point and the shadow's position.
            // Subtracting them after clamping makes the anchor, not the shadow's corner, land on
            // the edge.
            pt.offset((int) origin.x, (int) origin.y);
            final int dx = (int) (pt.x - shadowView.getX());
            final int dy = (int) (pt.y - shadowView.getY());

            clampToRect(tempRect, centre, pt);
            shadowView.animate()
                    .setStartDelay(startDelay)
                    .setDuration(duration)
                    .x(pt.x - dx)
                    .y(pt.y - dy)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            shadowView.detach();
                        }
                    });
            startDelay += 30;
        }

        final boolean continueAnimating = visiblePieces.size() == 5;
        visiblePieces.clear();
        if (continueAnimating) {
            // see if there are more pieces to animate
            pieceContainer.postDelayed(() -> startPieceAnimation(all), 10);
        } else {
            addProgress(100);
            // The tray refresh runs 150 ms before the last animation ends. With three pieces,
            // startDelay ends at 90, so the refresh comes at 90 + 500 - 150 = 440 ms.
            pieceList.postDelayed(() -> resetPieceList(), startDelay + duration - 150);
        }
    }

    /**
     * Moves pt along the line from centre through pt until it lies on the edge of rect.
     */
    private void clampToRect(Rect rect, Point centre, Point pt) {
        int centreX = centre.x;
        int pointX = pt.x;
        int centreY = centre.y;
        float slope = (float) (centreX - pointX) / (centreY - pt.y);
        int edgeX;
        if (pointX < centreX) {
            edgeX = rect.left;
        } else {
            edgeX = rect.right - 1;
        }
        int edgeXY = (int) ((edgeX - centreX) / slope + centreY);
        if (rect.contains(edgeX, edgeXY)) {
            pt.set(edgeX, edgeXY);
            return;
        }
        int pointY = pt.y;
        int edgeY;
        if (pointY < centreY) {
            edgeY = rect.top;
        } else {
            edgeY = rect.bottom - 1;
        }
        int edgeYX = (int) (slope * (edgeY - centreY) + centre.x);
        if (rect.contains(edgeYX, edgeY)) {
            pt.set(edgeYX, edgeY);
        }
    }

    private void startPieceAnimation(boolean all) {
        animatePiecesIn(all);
    }

    /**
     * Uses dialog id 2, for which onDialogAction ends the screen only when the yes key is in the
     * result.
     */
    private void showQuitDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment.Builder(2)
                .setTitleRes(R.string.dialog_title_question)
                .setBodyRes(R.string.dialog_quit_puzzle)
                .setYesButton(R.string.button_yes)
                .setNoButton(R.string.button_no)
                .build();
        dialog.enableAccentPositiveButton();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    private void resetPieceList() {
        refreshPieceList(false);
    }

    /**
     * The image is cleared and the preview hidden only after the shrink-and-fade animation ends.
     */
    private void hidePreview() {
        dragPreview.animate()
                .alpha(0)
                .scaleX(0.75f)
                .scaleY(0.75f)
                .setInterpolator(anticipateInterpolator)
                .setDuration(400)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        boardBackground.setImageDrawable(null);
                        dragPreview.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The first time, the preview opens at the picture's position at 40 percent of its size; later
     * it opens wherever it was last dragged. Hidden-picture packs show the locked image until the
     * picture is marked seen. Long press or scroll drags it, and a confirmed tap closes it.
     */
    private void togglePreview() {
        if (dragPreview.getVisibility() == View.VISIBLE) {
            hidePreview();
            return;
        }
        if (pictureOrigin == null) {
            pictureOrigin = new PointF(pictureView.getX(), pictureView.getY());
            previewSize = new Point((int) (pictureView.getWidth() * 0.4f), (int) (pictureView.getHeight() * 0.4f));
        }
        dragPreview.setX(pictureOrigin.x);
        dragPreview.setY(pictureOrigin.y);
        ViewGroup.LayoutParams previewParams = boardBackground.getLayoutParams();
        previewParams.width = previewSize.x + boardBackground.getPaddingLeft() + boardBackground.getPaddingRight();
        previewParams.height = previewSize.y + boardBackground.getPaddingTop() + boardBackground.getPaddingBottom();
        if (puzzlePack.isHidePictures() && !isPictureSeen(puzzlePack, pictureNumber)) {
            lockedLabel.setVisibility(View.VISIBLE);
            boardBackground.setImageResource(R.drawable.picture_locked);
        } else {
            lockedLabel.setVisibility(View.GONE);
            Drawable drawable = ovalShape ? new CircleBitmapDrawable(pictureBitmap) : new BitmapDrawable(getResources(), pictureBitmap);
            boardBackground.setImageDrawable(drawable);
        }
        dragPreview.setVisibility(View.VISIBLE);
        dragPreview.setScaleX(0.5f);
        dragPreview.setScaleY(0.5f);
        dragPreview.setAlpha(0);
        dragPreview.animate()
                .setListener(null)
                .setInterpolator(anticipateInterpolator)
                .alpha(1)
                .scaleX(1)
                .scaleY(1)
                .setDuration(400);
        final GestureDetector gestureDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        startPreviewDrag(e);
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        startPreviewDrag(e2);
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        togglePreview();
                        return true;
                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }
                });
        dragPreview.setOnTouchListener((view, motionEvent) -> gestureDetector.onTouchEvent(motionEvent));
        if (tutorialPrompts.shouldShow("peekViewPrompt", 1, null)) {
            ArrayList<HintItem> hints = new ArrayList<>();
            hints.add(new HintItem(R.string.hint_peek_view_1, dragPreview, 0.0f, AnchorPosition.LEFT_CENTER));
            hints.add(new HintItem(R.string.hint_peek_view_2, dragPreview, 0.0f, AnchorPosition.LEFT_CENTER));
            tutorialPrompts.showHints(new HintSequence(hints), pictureView, "peekViewPrompt");
        }
    }

    /**
     * Swaps in the preview drag listener; onDrag for pieces clears it again before its own drag.
     */
    private void startPreviewDrag(MotionEvent event) {
        touchPoint.set(event.getX(), event.getY());
        dragLayout.clearListeners();
        dragLayout.setOnDragListener(new PreviewDragListener());
        dragLayout.startDrag(dragPreview, event);
    }

    /**
     * Clears the board and tray, recycles the finished picture, stores the next picture number and
     * rebuilds the keys. Loading is posted so it starts after this callback returns.
     */
    private void startNextPuzzle() {
        gameCompleted = false;
        edgePiecesOnly = prefs.getBoolean("pEdgesSelected", true);
        boardBackground.setImageDrawable(null);
        dragPreview.setVisibility(View.GONE);
        pieceList.setAdapter(null);
        PuzzlePieceView.detachAll(pieceContainer);
        Bitmap bitmap = pictureBitmap;
        if (bitmap != null) {
            bitmap.recycle();
            pictureBitmap = null;
        }
        pictureNumber++;
        prefs.edit().putInt("jsPictureNumber", pictureNumber).apply();
        loadPreferences();
        pieceContainer.post(() -> reloadPicture());
    }

    /**
     * Adds a More entry when the items exceed the resource limit. Previewing most entries zooms
     * fully out and clears the filter, so the board is seen whole while choosing.
     */
    private void showPieceMenu(View anchor) {
        final int numVisibleItems = getResources().getInteger(R.integer.visible_menu_items);
        OverlayHelpBubble.ItemType level1 = OverlayHelpBubble.ItemType.LEVEL1;
        OverlayHelpBubble.ItemType level2 = OverlayHelpBubble.ItemType.LEVEL2;
        ArrayList<OverlayHelpBubble.MenuItem> items = new ArrayList<>();
        items.add(new OverlayHelpBubble.MenuItem(level1, R.string.prompt_menu, R.drawable.ic_tips));
        items.add(new OverlayHelpBubble.MenuItem(level1, R.string.prompt_filter, R.drawable.ic_filter_list));
        items.add(new OverlayHelpBubble.MenuItem(level1, R.string.prompt_auto_arrange, R.drawable.ic_auto_arrange));
        items.add(new OverlayHelpBubble.MenuItem(level1, R.string.prompt_peep, R.drawable.ic_peep));
        items.add(new OverlayHelpBubble.MenuItem(level2, R.string.prompt_restart, R.drawable.ic_restart));
        items.add(new OverlayHelpBubble.MenuItem(level2, R.string.prompt_change_theme, R.drawable.ic_change_theme));
        items.add(new OverlayHelpBubble.MenuItem(level2, R.string.prompt_settings, R.drawable.ic_settings));
        items.add(new OverlayHelpBubble.MenuItem(level1, R.string.prompt_quit_puzzle, R.drawable.ic_quit));
        if (items.size() > numVisibleItems) {
            items.add(new OverlayHelpBubble.MenuItem(OverlayHelpBubble.ItemType.MORE, R.string.prompt_more, R.drawable.ic_more));
        }
        OverlayHelpBubble popup = new OverlayHelpBubble(items, new OverlayHelpBubble.Callback() {
            @Override
            public void onItemPreview(OverlayHelpBubble.MenuItem item) {
                if (Arrays.asList(R.string.prompt_menu,
                        R.string.prompt_settings,
                        R.string.prompt_auto_arrange,
                        R.string.prompt_restart,
                        R.string.prompt_change_theme)
                        .contains(item.titleRes)) {
                    zoomLayout.setZoom(boardScale, true);
                    applyFilter(null);
                }
            }

            @Override
            public void onItemChosen(OverlayHelpBubble.MenuItem item) {
                if (item.titleRes == R.string.prompt_menu) {
                    showTipsHints();
                } else if (item.titleRes == R.string.prompt_filter) {
                    // Toggling the edge filter collects the tray again with the new setting.
                    edgePiecesOnly = !edgePiecesOnly;
                    refreshPieceList(false);
                } else if (item.titleRes == R.string.prompt_auto_arrange) {
                    startPieceAnimation(false);
                } else if (item.titleRes == R.string.prompt_restart) {
                    new AlertDialogFragment.Builder(22)
                            .setTitleRes(R.string.dialog_title_question)
                            .setBodyRes(R.string.dialog_confirm_restart_puzzle)
                            .setYesButton(R.string.button_restart)
                            .setNoButton(R.string.button_no)
                            .build()
                            .show(getSupportFragmentManager(), "dialog");
                } else if (item.titleRes == R.string.prompt_peep) {
                    togglePreview();
                } else if (item.titleRes == R.string.prompt_change_theme) {
                    ThemeDialogFragment.newInstance(21, pictureView).show(getSupportFragmentManager(), "dialog");
                } else if (item.titleRes == R.string.prompt_settings) {
                    GallerySettingsDialog.newInstance(3, 1).show(getSupportFragmentManager(), "dialog");
                } else if (item.titleRes == R.string.prompt_quit_puzzle) {
                    finish();
                } else if (item.titleRes == R.string.prompt_ad_options) {
                    if (interstitialAds.canShowOptions()) {
                        interstitialAds.showOptions();
                    }
                }
            }

            @Override
            public void onItemsUpdated(Collection items) {
            }
        });
        popup.show(anchor, AnchorPosition.AUTO);
    }

    /**
     * Help prompts push ShowingHelp while they wait for an event and pop it when done, which
     * pauses Running and its timer in between.
     */
    private void showHelp(boolean waitForEvent) {
        if (waitForEvent) {
            stateMachine.pushState(GameState.ShowingHelp);
        } else {
            stateMachine.popState(GameState.ShowingHelp);
        }
    }

    /**
     * Null means the tray is unfiltered; set from the zoomed visible area by applyFilter.
     */
    private Rect autoFilterRect = null;
    private final Rect tempRect = new Rect();
    private final int[] locationBuffer = new int[2];
    private final PointF touchPoint = new PointF();
    private FrameLayout dragPreview, leftDragLayer, rightDragLayer, pieceContainer;
    private TextView lockedLabel, legendText;
    private ImageView boardBackground, pictureView;
    private ViewGroup legendView;
    private FrameLayout legendContainer;
    /**
     * Null until the preview is first opened; after that it tracks the preview's last dragged
     * position.
     */
    private PointF pictureOrigin;

    private enum LegendState {
        GONE,
        WITH_LEGEND,
        WITH_PROGRESS,
        CLEAR_WITH_PROGRESS,
        CLEAR_NO_PROGRESS
    }

    private LegendState legendState = null;

    /**
     * Does nothing for the current state. Otherwise it cancels any running fade, then either fades
     * the legend out over 200 ms and hides it, or applies the new look and fades in from a
     * near-zero alpha if the legend was not visible.
     */
    private void setLegendState(LegendState legendState) {
        if (legendState != this.legendState) {
            this.legendState = legendState;
            legendContainer.animate().cancel();
            Resources resources = getResources();
            switch (legendState) {
                case GONE:
                    if (legendContainer.getVisibility() != View.GONE) {
                        legendContainer.animate()
                                .alpha(0).setDuration(200)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        legendContainer.setVisibility(View.GONE);
                                    }
                                });
                    }
                    return;
                case WITH_LEGEND:
                    ThemeUtils.applyTheme(this, legendView, R.string.legend_title);
                    legendView.setVisibility(View.VISIBLE);
                    legendText.setVisibility(View.VISIBLE);
                    legendContainer.setBackgroundColor(resources.getColor(R.color.transparent_dark, null));
                    break;
                case WITH_PROGRESS:
                    legendView.setBackground(null);
                    legendView.setVisibility(View.VISIBLE);
                    legendText.setVisibility(View.GONE);
                    legendContainer.setBackgroundColor(resources.getColor(R.color.transparent_dark, null));
                    break;
                case CLEAR_WITH_PROGRESS: {
                    legendView.setBackground(null);
                    legendView.setVisibility(View.VISIBLE);
                    legendText.setVisibility(View.GONE);
                    legendContainer.setBackgroundColor(resources.getColor(R.color.colorAccent_low, null));
                    break;
                }
                case CLEAR_NO_PROGRESS: {
                    legendView.setVisibility(View.GONE);
                    legendContainer.setBackgroundColor(resources.getColor(R.color.activity_paint_background, null));
                    break;
                }
            }
            if (legendContainer.getVisibility() == View.VISIBLE) {
                legendContainer.setAlpha(1);
            } else {
                legendContainer.setAlpha(0.003921569f);
                legendContainer.setVisibility(View.VISIBLE);
                legendContainer.animate()
                        .alpha(1).setDuration(200).setListener(null);
            }
        }
    }

    private enum GameEvent implements StateEvent {
        LayoutCompleted,
        BackgroundInitializationCompleted,
        InitializationCompleted,
        PictureLoaded,
        ShowingHelp,
        InterstitialLoaded,
        EndOfInterstitial,
        PiecePlayed,
        ReturnFromBackground,
        PuzzleStarted,
        PuzzleCompleted,
        BackPressed
    }

    /**
     * getName returns the enum constant's name, which onSaveInstanceState stores and
     * restoreGameState parses back.
     */
    private enum GameState implements StateCallbacks {
        WaitingForLayout,
        BackgroundInitialization,
        FinalisingInitialization,
        LoadingPicture,
        Recreating,
        Running,
        GameCompleted,
        ShowingHelp,
        LoadInterstitial,
        ShowingInterstitial,
        ShowingDialog;

        @Override
        public String getName() {
            return name();
        }

        boolean isInteractive() {
            return !initialisingStates.contains(this);
        }
    }


    /**
     * Both a closed and a failed interstitial send EndOfInterstitial, so whichever ad state is
     * current pops back to what was under it.
     */
    private class InterstitialListener implements AdManager.AdCallbacks {
        @Override
        public void onInterstitialClosed() {
            stateMachine.handleEvent(GameEvent.EndOfInterstitial);
        }

        @Override
        public void onInterstitialOpened() {

        }

        @Override
        public void onInterstitialFailed() {
            stateMachine.handleEvent(GameEvent.EndOfInterstitial);
        }

        /**
         * Removes every child except the local placeholder, counting down so removals do not shift
         * indices not yet visited, then adds the new banner.
         */
        @Override
        public void onBannerLoaded(View adView) {
            if (adContainer != null) {
                int toRemove = adContainer.getChildCount();
                while (--toRemove >= 0) {
                    View child = adContainer.getChildAt(toRemove);
                    if (child.getId() != R.id.ad_local) {
                        adContainer.removeView(child);
                    }
                }
                adContainer.addView(adView);
            }
        }

        @Override
        public void onBannerFailed() {

        }

        @Override
        public void onInterstitialLoaded() {
            stateMachine.handleEvent(GameEvent.InterstitialLoaded);
        }
    }
}
