/*
 * Drives ActivityJigsaw under Robolectric with native graphics on a landscape 731x411dp screen,
 * over a puzzle pack installed afresh before each test. start opens picture 0 through
 * AppRun.startPuzzle and waits for the tray's adapter. The tests then send touches to the window's
 * decor view, so they pass through the screen's own drag, zoom and tap handling. dragFromTray is
 * the shared step: it drags the tray's first shown piece, drops it at a chosen offset from its
 * place, and returns the dragged piece view for checks on snapping, chains, rotation and restore.
 * Outcomes are read from views, from the fragment tagged "dialog" and from the pack's shared
 * preferences.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.util.ViewGeometry;
import com.syvorio.jigsawgenius.billing.BillingManager;

/**
 * The puzzle screen started as the selector starts it (the preferences it and ShapeSizeDialog
 * write), over the server stand-in's shapes pack, driven by touches through the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w731dp-h411dp-land-xhdpi")
public class ActivityJigsawTest {
    /**
     * Both fields are set by installPack before each test.
     */
    private Context context;
    private PuzzlePack pack;

    /** The server's shapes pack, installed as the sync installs it. */
    @Before
    public void installPack() throws Exception {
        DataSingletons.reset();
        context = RuntimeEnvironment.getApplication();
        pack = AppRun.installPack(context);
        // Every test needs the installed pack, so a null stops the run here.
        assertNotNull(pack);
    }

    /** The screen as the selector starts it after ShapeSizeDialog (7x5 Standard), its pieces in the tray. */
    private ActivityController<ActivityJigsaw> start(boolean rotation, boolean edgesOnly) throws Exception {
        // Opens picture 0 of the pack, with the rotation and edge-only options passed through.
        ActivityController<ActivityJigsaw> controller = AppRun.startPuzzle(context, pack, 0, rotation, edgesOnly);
        ActivityJigsaw activity = controller.get();
        assertTrue(AppRun.runUntil(() -> tray(activity).getAdapter() != null, 20));
        // A condition that is never true makes runUntil last its whole timeout, here 2, so pending
        // layout and posted work can finish before views are measured. The same idiom recurs
        // below.
        AppRun.runUntil(() -> false, 2);
        return controller;
    }

    private static RecyclerView tray(Activity activity) {
        return activity.findViewById(R.id.piece_list);
    }

    private static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Dispatching to the decor view rather than to the target sends the event through every
        // parent's interception, as a real touch would. The event is recycled once it has been
        // handled.
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    private static int[] onScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    /**
     * Drags the tray's first shown piece onto the board as a finger does: down on it, a move
     * toward the board, then up where the piece's top-left lands offset (dx, dy) board pixels from
     * its place in the picture, toward the picture's middle.
     */
    private static PuzzlePieceView dragFromTray(ActivityJigsaw activity, int dx, int dy) throws Exception {
        RecyclerView tray = tray(activity);
        View item = tray.getChildAt(0);
        int[] at = onScreen(item);
        float x = at[0] + item.getWidth() / 2f, y = at[1] + item.getHeight() / 2f;
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        // A move of three touch slops to the left passes the slop, so the gesture becomes a drag
        // rather than a tap.
        touch(activity, MotionEvent.ACTION_MOVE, x - 3 * ViewConfiguration.get(activity).getScaledTouchSlop(), y);
        DragLayout dragLayout = activity.findViewById(R.id.drag_layout);
        DragShadowView shadow = (DragShadowView) dragLayout.getDragView();
        assertNotNull("drag started", shadow);
        // The shadow's local state is the piece view being dragged; it tells the test which piece
        // the tray handed over.
        PuzzlePieceView piece = shadow.getLocalState();
        View board = activity.findViewById(R.id.board_frame);
        View picture = activity.findViewById(R.id.puzzle_view);
        View content = activity.findViewById(R.id.puzzle_content);
        PuzzlePieceView.PieceDragShadowBuilder builder = shadow.getShadowBuilder();
        dx = (piece.getTargetDx() > picture.getWidth() / 2) ? -dx : dx;
        // The offset is flipped toward the picture's middle. For a picture 800 wide and a target x
        // of 600, which is more than 400, dx 150 becomes -150 and the drop stays inside the
        // picture.
        dy = (piece.getTargetDy() > picture.getHeight() / 2) ? -dy : dy;
        float bx = content.getLeft() + picture.getLeft() + piece.getTargetDx() - builder.rotateX(0) + dx;
        // Builds the drop point in board coordinates: the content's and picture's offsets, plus
        // the piece's target in the picture, less the shadow builder's rotateX(0) and rotateY(0),
        // plus the offset.
        float by = content.getTop() + picture.getTop() + piece.getTargetDy() - builder.rotateY(0) + dy;
        // Maps that point from the board into the drag layout; adding the layout's screen position
        // below gives the raw event position.
        PointF drop = ViewGeometry.mapPoint(bx, by, board, dragLayout, dragLayout);
        int[] layout = onScreen(dragLayout);
        touch(activity, MotionEvent.ACTION_MOVE, layout[0] + drop.x, layout[1] + drop.y);
        // The up repeats the last move's position, so the drop lands where the shadow was last
        // moved.
        touch(activity, MotionEvent.ACTION_UP, layout[0] + drop.x, layout[1] + drop.y);
        // Lets the drop's snap or placement finish before the caller inspects the piece.
        AppRun.runUntil(() -> false, 1);
        return piece;
    }

    private static Fragment dialog(ActivityJigsaw activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void cutsThePictureIntoTheCuttersPiecesAndListsTheEdgePiecesInTheTray() throws Exception {
        ActivityJigsaw activity = start(false, true).get();

        // A 7x5 cut gives 7 * 5 = 35 pieces.
        assertEquals(35, JigsawPiece.getPieceCount());
        // 7x5: the edge filter is on, so the tray holds the 20 edge pieces.
        assertEquals(20, tray(activity).getAdapter().getItemCount());
        assertTrue(activity.findViewById(R.id.drag_layout).isShown());
        // The tray's coming-in animation runs on the window's drawing clock, which stands still
        // here; the screen is saved as it looks once it has run.
        dragFromTray(activity, 150, 100);
        tray(activity).setLayoutAnimation(null);
        // Each child is cleared as well, because removing the layout animation does not stop
        // animations already attached to children.
        for (int i = 0; i < tray(activity).getChildCount(); i++) tray(activity).getChildAt(i).clearAnimation();
        AppRun.saveScreen(activity, "ActivityJigsaw");
    }

    @Test
    public void aPieceDroppedAtItsPlaceSnapsAndLinksAndOneDroppedElsewhereStaysLoose() throws Exception {
        ActivityJigsaw activity = start(false, false).get();

        PuzzlePieceView first = dragFromTray(activity, 0, 0);
        // An offset of (0, 0) drops the piece on its place, so it snaps and locks, and the tray
        // falls from 35 to 34.
        assertTrue("snapped", first.isChainLocked());
        assertEquals(34, tray(activity).getAdapter().getItemCount());
        // Pieces taken in tray order until one is a neighbour of the first.
        PuzzlePieceView other;
        do {
            // Each pass takes the tray's new first piece and drops it 3 and 2 pixels off its
            // place, near enough to snap. The loop ends on the first piece whose group is set in
            // the first piece's neighbours.
            other = dragFromTray(activity, 3, 2);
        } while (!first.getPuzzlePiece().getNeighbours().get(other.getPuzzlePiece().getGroup()));
        assertTrue("linked", other.isChainLocked());
        // The linked neighbour joins the first piece's chain, so the chain holds at least these
        // two pieces.
        assertTrue(first.getChainCount() >= 2);

        // Dropped 150 by 100 pixels off its place, the piece is too far away to snap and stays a
        // chain of one.
        PuzzlePieceView loose = dragFromTray(activity, 150, 100);
        assertFalse(loose.isChainLocked());
        assertEquals(1, loose.getChainCount());
    }

    @Test
    public void onARotationPuzzleATapTurnsAPiece() throws Exception {
        ActivityJigsaw activity = start(true, false).get();
        PuzzlePieceView piece = dragFromTray(activity, 150, 100);
        int before = piece.getOrientation();

        // A tap at the middle of the piece, as the board hands it to the piece.
        long now = SystemClock.uptimeMillis();
        // The coordinates are local to the piece, the middle of its width and height, and the
        // events go to the piece directly.
        float x = piece.getPuzzlePiece().getWidth() / 2f, y = piece.getPuzzlePiece().getHeight() / 2f;
        piece.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, so it reads as a tap, not a drag.
        piece.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRun.runUntil(() -> false, 2);

        // One tap turns the piece 90 degrees, wrapping past 360: 270 becomes 0.
        assertEquals((before + 90) % 360, piece.getOrientation());
    }

    private static MotionEvent pinch(long down, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
        }
        coords[0].x = x0; coords[0].y = y0;
        coords[1].x = x1; coords[1].y = y1;
        // Builds a two-finger event from pointer ids 0 and 1. The trailing arguments set meta and
        // button state 0, x and y precision 1, and device, edge flags, source and flags 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchOverThePictureZoomsWithinTheCuttersLimitAndPanStaysOnTheBoard() throws Exception {
        ActivityJigsaw activity = start(false, true).get();
        ZoomLayout zoom = activity.findViewById(R.id.zoom_layout);
        View decor = activity.getWindow().getDecorView();
        int[] at = onScreen(activity.findViewById(R.id.puzzle_view));
        // A point 400 right of and 300 below the picture's top-left, so both fingers start over
        // the picture.
        float cx = at[0] + 400, cy = at[1] + 300;
        long down = SystemClock.uptimeMillis();

        touch(activity, MotionEvent.ACTION_DOWN, cx - 50, cy);
        // The second finger's pointer-down carries its index, 1, shifted into the action's
        // pointer-index bits.
        decor.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 50, cy, cx + 50, cy));
        // 28 moves spread the fingers from 120 to 1200 pixels apart. The 10 ms sleeps give each
        // move a later event time.
        for (int spread = 60; spread <= 600; spread += 20) {
            SystemClock.sleep(10);
            decor.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, cx - spread, cy, cx + spread, cy));
        }
        decor.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 600, cy, cx + 600, cy));
        touch(activity, MotionEvent.ACTION_UP, cx - 600, cy);

        assertTrue("zoomed in", zoom.getZoom() > zoom.getMinimumZoom());
        // The spread far exceeds what is needed, so the zoom stops at its maximum, which is the
        // minimum plus 0.5.
        assertEquals(zoom.getMaximumZoom(), zoom.getZoom(), 0.001f);
        assertEquals(zoom.getMinimumZoom() + 0.5f, zoom.getMaximumZoom(), 0.001f);

        // A long pan over the picture moves the board only as far as its edge.
        View board = zoom.getChildAt(0);
        float before = board.getTranslationX();
        touch(activity, MotionEvent.ACTION_DOWN, cx, cy);
        // 20 moves carry the finger 2000 left and 1200 up, far past the board's edge.
        for (int i = 1; i <= 20; i++) touch(activity, MotionEvent.ACTION_MOVE, cx - 100 * i, cy - 60 * i);
        touch(activity, MotionEvent.ACTION_UP, cx - 2000, cy - 1200);
        assertTrue("panned", board.getTranslationX() < before);
        // The pan stops at the edge: the translation equals the board's size times the zoom above
        // the minimum, negated. For example, a board 1000 wide zoomed 0.5 above the minimum stops
        // at -500.
        assertEquals(-board.getWidth() * (zoom.getZoom() - zoom.getMinimumZoom()), board.getTranslationX(), 1f);
        assertEquals(-board.getHeight() * (zoom.getZoom() - zoom.getMinimumZoom()), board.getTranslationY(), 1f);
        assertTrue(activity.findViewById(R.id.puzzle_view).hasOnClickListeners());
    }

    @Test
    public void theMenuFiltersPeepsRestartsOnConfirmAndOpensThemeAndSettings() throws Exception {
        ActivityJigsaw activity = start(false, true).get();
        assertEquals(20, tray(activity).getAdapter().getItemCount());

        AppRun.chooseFromPuzzleMenu(activity, R.string.prompt_filter);
        // The filter option switches the edge-only filter off, so all 35 pieces are listed.
        assertEquals(35, tray(activity).getAdapter().getItemCount());

        AppRun.chooseFromPuzzleMenu(activity, R.string.prompt_peep);
        assertTrue(activity.findViewById(R.id.drag_preview).isShown());
        AppRun.chooseFromPuzzleMenu(activity, R.string.prompt_peep);
        // Runs 2 before checking, giving the preview time to hide.
        AppRun.runUntil(() -> false, 2);
        assertFalse(activity.findViewById(R.id.drag_preview).isShown());

        dragFromTray(activity, 0, 0);
        dragFromTray(activity, 150, 100);
        ViewGroup content = activity.findViewById(R.id.puzzle_content);
        int onBoard = content.getChildCount();
        assertTrue(onBoard > 0);
        AppRun.chooseFromPuzzleMenu(activity, R.string.prompt_auto_arrange);
        AppRun.runUntil(() -> false, 3);

        AppRun.chooseFromPuzzleMenu(activity, R.string.prompt_restart);
        assertTrue(dialog(activity) instanceof AlertDialogFragment);
        ((AlertDialogFragment) dialog(activity)).getDialog().findViewById(R.id.dbl_positiveButton).performClick();
        // Confirming the restart puts every piece back: the tray holds 35 again and the content
        // holds no piece view.
        AppRun.runUntil(() -> false, 4);
        assertEquals(35, tray(activity).getAdapter().getItemCount());
        assertFalse(PuzzlePieceView.containsPiece(content));

        AppRun.chooseFromPuzzleMenu(activity, R.string.prompt_change_theme);
        assertTrue(dialog(activity) instanceof ThemeDialogFragment);
        ((ThemeDialogFragment) dialog(activity)).dismiss();
        // The theme dialog is dismissed first because both dialogs are looked up by the same
        // "dialog" tag.
        AppRun.runUntil(() -> false, 1);
        AppRun.chooseFromPuzzleMenu(activity, R.string.prompt_settings);
        assertTrue(dialog(activity) instanceof GallerySettingsDialog);
    }

    @Test
    public void backAsksBeforeQuitting() throws Exception {
        ActivityJigsaw activity = start(false, true).get();
        // Back goes through the activity's OnBackPressedDispatcher, the same path the system back
        // key takes.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppRun.runUntil(() -> false, 1);
        assertTrue(dialog(activity) instanceof AlertDialogFragment);
        // The dialog asks first, and the activity keeps running until its positive button is
        // clicked.
        assertFalse(activity.isFinishing());

        ((AlertDialogFragment) dialog(activity)).getDialog().findViewById(R.id.dbl_positiveButton).performClick();
        AppRun.runUntil(activity::isFinishing, 2);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingMidPuzzleAndOpeningItAgainRestoresThePiecesAndTheTimer() throws Exception {
        ActivityController<ActivityJigsaw> controller = start(false, false);
        ActivityJigsaw activity = controller.get();
        PuzzlePieceView placed = dragFromTray(activity, 0, 0);
        PuzzlePieceView loose = dragFromTray(activity, 150, 100);
        AppRun.runUntil(() -> false, 5);
        // The ids and the loose piece's position are read before the screen is destroyed, because
        // the restored screen is checked against them.
        int placedId = placed.getId(), looseId = loose.getId();
        float looseX = loose.getX(), looseY = loose.getY();
        // Pausing, stopping and destroying the screen is the path that saves the game to the
        // pack's preferences.
        controller.pause().stop().destroy();
        SharedPreferences packPrefs = context.getSharedPreferences("shapes_1", 0);
        // The save lives in the "shapes_1" preferences under the key that getCutter(0, 0) builds
        // for picture 0 without rotation; its JSON holds timeTaken.
        String key = CutterCollection.getInstance(context).getCutter(0, 0).getCacheKey("shapes_1", 0, false);
        long timeTaken = new JSONObject(packPrefs.getString(key, "{}")).getLong("timeTaken");
        assertTrue(timeTaken > 0);

        ActivityController<ActivityJigsaw> again = start(false, false);
        ViewGroup content = again.get().findViewById(R.id.puzzle_content);
        PuzzlePieceView placedAgain = content.findViewById(placedId);
        PuzzlePieceView looseAgain = content.findViewById(looseId);
        assertTrue(placedAgain.isChainLocked());
        assertFalse(looseAgain.isChainLocked());
        assertEquals(looseX, looseAgain.getX(), 1f);
        assertEquals(looseY, looseAgain.getY(), 1f);
        // 35 pieces minus the two on the board leaves 33 in the tray.
        assertEquals(33, tray(again.get()).getAdapter().getItemCount());
        // The timer goes on from the saved time.
        again.pause();
        // Pausing saves again; the stored time must not drop below the first save.
        assertTrue(new JSONObject(packPrefs.getString(key, "{}")).getLong("timeTaken") >= timeTaken);
    }

    /** Places every tray piece at its place; the last one completes the puzzle. */
    private static void solve(ActivityJigsaw activity) throws Exception {
        // The cap of 40, above the 35 pieces, ends the loop even if a drop leaves a piece in the
        // tray.
        for (int i = 0; i < 40 && tray(activity).getAdapter().getItemCount() > 0; i++) {
            dragFromTray(activity, 0, 0);
        }
        assertTrue("end dialog", AppRun.runUntil(() -> dialog(activity) instanceof PuzzleEndDialog, 5));
    }

    @Test
    public void theLastPieceOpensTheEndDialogPaysOnceMarksSolvedAndNextOpensTheNextPicture() throws Exception {
        ActivityController<ActivityJigsaw> controller = start(false, false);
        ActivityJigsaw activity = controller.get();
        solve(activity);
        PuzzleEndDialog end = (PuzzleEndDialog) dialog(activity);
        // Expected pay is the completion bonus plus the coin cost of the cutter the puzzle used.
        int coins = BillingManager.getInstance(activity).getCompletionBonus()
                + CutterCollection.getInstance(activity).getCutter(0, 0).getCoinCost(activity);
        assertEquals(coins, end.requireArguments().getInt("coinsAvailable"));
        assertTrue(end.requireArguments().getLong("elapsedTime") > 0);
        assertTrue(pack.hasSeenPicture(0, activity));
        // The first end dialog shows its tip; the game goes to the background and back meanwhile,
        // and the dialog goes on to its congratulations.
        View endWindow = end.getDialog().getWindow().getDecorView();
        ArrayList<View> tip = new ArrayList<>();
        // findViewsWithText appends matches to tip, so the poll ends once the tip's text is in the
        // dialog's window.
        assertTrue("tip", AppRun.runUntil(() -> {
            endWindow.findViewsWithText(tip, activity.getString(R.string.tutorial_text_reward), View.FIND_VIEWS_WITH_TEXT);
            return !tip.isEmpty();
        }, 10));
        // Going to the background and back while the tip shows is the case under test: the dialog
        // must still go on.
        controller.pause().resume();
        AppRun.runUntil(() -> false, 3);
        assertEquals("Red circle", ((android.widget.TextView) endWindow.findViewById(R.id.congratulations_message_text)).getText().toString());
        AppRun.saveScreen(activity, "PuzzleEndDialog");

        end.getDialog().findViewById(R.id.playNextButton).performClick();
        AppRun.runUntil(() -> false, 4);
        // Next moves to picture 1 and recuts it in place, so the tray fills to 35 again and the
        // screen stays open.
        assertEquals(1, PreferenceDefaults.getPreferences(activity).getInt("jsPictureNumber", -1));
        assertEquals(35, tray(activity).getAdapter().getItemCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSecondCompletionPaysNoCoinsAndNewPuzzleReturnsToTheSelector() throws Exception {
        // Sets picture 0's solved flag before starting, so this completion is a second one.
        context.getSharedPreferences("shapes_1", 0).edit().putBoolean("shapes_10", true).commit();
        ActivityJigsaw activity = start(false, false).get();
        solve(activity);
        PuzzleEndDialog end = (PuzzleEndDialog) dialog(activity);
        // A repeat completion offers 0 coins.
        assertEquals(0, end.requireArguments().getInt("coinsAvailable"));

        // Gives the dialog 8 to play out before its button is clicked.
        AppRun.runUntil(() -> false, 8);
        end.getDialog().findViewById(R.id.newPuzzleButton).performClick();
        AppRun.runUntil(activity::isFinishing, 3);
        assertTrue(activity.isFinishing());
        // Finishing with RESULT_OK is what returns the player to the selector.
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(activity).getResultCode());
    }
}
