/*
 * Checks boards cut by MaskPieceRenderer from CutterCollection's cutters, and the PieceLayoutCodec
 * that saves and restores a board's pieces. cut builds a 1200 by 800 board at scale 1 and shuffles
 * it. The tests count the pieces and neighbour links for sizes 0 to 7, encode two dropped pieces
 * and restore them onto a fresh stage, and apply a save that holds no pieces.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the puzzle screen rests on: the cut of each size's mask and the saved board. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaskPieceRendererTest {
    /** Board pieces report their touches to their activity. */
    public static class Host extends Activity implements PuzzlePieceView2.PieceTouchListener {
        /**
         * Returns false, leaving the drag unhandled; no test here drags a piece.
         */
        @Override
        public boolean onDrag(PuzzlePieceView2 piece, View dragView, MotionEvent e, float xDelta, float yDelta) {
            return false;
        }

        @Override
        public boolean onTouch(PuzzlePieceView2 piece, View view, MotionEvent event) {
            return false;
        }
    }

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        DataSingletons.reset();
        // Hosting on Host gives the pieces an activity that is a PieceTouchListener.
        activity = Robolectric.buildActivity(Host.class).setup().get();
    }

    private JigsawBoard cut(CutterCollection.Cutter cutter) {
        JigsawBoard board = new MaskPieceRenderer(activity, cutter);
        // Dimensions are set before shuffleAndLayout, which lays the pieces out within them.
        board.setDimensions(1200, 800, 1f);
        board.shuffleAndLayout(activity);
        return board;
    }

    @Test
    public void eachSizesMaskIsCutIntoDownTimesAcrossPiecesWithTheirNeighboursLinked() {
        // Sizes 0 to 7, each with style 0.
        for (int size = 0; size < 8; size++) {
            CutterCollection.Cutter cutter = CutterCollection.getInstance(activity).getCutter(size, 0);
            JigsawBoard board = cut(cutter);
            int down = cutter.downPieces, across = cutter.acrossPieces;
            assertEquals("size " + size, down * across, board.pieces.length);
            int links = 0;
            for (JigsawPiece piece : board.pieces) {
                // Walks the set bits of the neighbour BitSet; nextSetBit returns -1 once none are
                // left.
                for (int n = piece.getNeighbours().nextSetBit(0); n >= 0; n = piece.getNeighbours().nextSetBit(n + 1)) {
                    links++;
                    // Links must be mutual. The check indexes by getGroup, so on a fresh cut each
                    // piece's group must equal its index in pieces.
                    assertTrue("linked both ways", board.pieces[n].getNeighbours().get(piece.getGroup()));
                }
            }
            // A down by across grid has down*(across-1) side-by-side pairs and across*(down-1)
            // stacked pairs, each counted from both pieces. For example, 4 down by 6 across gives
            // 2*(20+18) = 76.
            assertEquals("size " + size, 2 * (down * (across - 1) + across * (down - 1)), links);
        }
    }

    @Test
    public void aBoardEncodedAndAppliedAgainPutsEachPieceBackWhereItWas() throws Exception {
        CutterCollection.Cutter cutter = CutterCollection.getInstance(activity).getCutter(0, 0);
        JigsawBoard board = cut(cutter);
        FrameLayout stage = new FrameLayout(activity);
        stage.layout(0, 0, 1200, 800);
        FrameLayout picture = new FrameLayout(activity);
        // Uses indices 3 and 17, so a size-0 cut must have at least 18 pieces.
        PuzzlePieceView a = PuzzlePieceView.create(activity, board.pieces[3]);
        PuzzlePieceView b = PuzzlePieceView.create(activity, board.pieces[17]);
        // As the screen adds a piece: its depth view first, under it.
        for (PuzzlePieceView piece : new PuzzlePieceView[] {a, b}) {
            // The tag holds the piece's depth view, added first so it sits beneath the piece.
            if (piece.getTag() != null) stage.addView((View) piece.getTag());
            stage.addView(piece);
        }
        a.drop(stage, picture, 40, 50, 0);
        b.drop(stage, picture, 300, 200, 0);
        JSONObject json = new JSONObject();
        // Encodes every child of the stage within the full 1200 by 800 rectangle.
        new PieceLayoutCodec().encodeBoard(json, stage, 0, 0, 1200, 800);

        FrameLayout again = new FrameLayout(activity);
        again.layout(0, 0, 1200, 800);
        // The JSON is passed through its string form, as a stored save would be, and applied to a
        // new cut from the same cutter.
        new PieceLayoutCodec().apply(cut(cutter), again, new JSONObject(json.toString()), picture, 1200, 800);

        // Depth views are counted too, so they must be restored alongside their pieces.
        assertEquals(stage.getChildCount(), again.getChildCount());
        for (PuzzlePieceView piece : new PuzzlePieceView[] {a, b}) {
            PuzzlePieceView restored = again.findViewById(piece.getId());
            assertEquals(piece.isChainLocked(), restored.isChainLocked());
            // Allows half a pixel of rounding in the encoded positions.
            assertEquals(piece.getRestingX(), restored.getRestingX(), 0.5f);
            assertEquals(piece.getRestingY(), restored.getRestingY(), 0.5f);
        }
    }

    @Test
    public void aProgressSaveWithNoPiecesPutsNoPieceOnTheBoard() throws Exception {
        CutterCollection.Cutter cutter = CutterCollection.getInstance(activity).getCutter(0, 0);
        JSONObject json = new JSONObject();
        // A progress save with an empty id array: no pieces are placed.
        new PieceLayoutCodec().encodeIds(json, 0, 0, 1200, 800, new int[0]);

        FrameLayout stage = new FrameLayout(activity);
        stage.layout(0, 0, 1200, 800);
        new PieceLayoutCodec().apply(cut(cutter), stage, new JSONObject(json.toString()), new FrameLayout(activity), 1200, 800);
        assertEquals(0, stage.getChildCount());
    }
}
