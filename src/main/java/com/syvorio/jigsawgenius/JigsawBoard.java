/*
 * Holds one puzzle's pieces together with the sizes and flags taken from a cutter definition. A
 * subclass's initialize builds the pieces, then shuffleAndLayout shuffles them, renumbers their
 * groups and links neighbours. During play, collectVisiblePieces and randomizeRotations read the
 * view tree and match each view to a piece through the low 16 bits of its id. Scale, largeBoard,
 * the bevel and shadow sizes and the rotation generator are static, so every board shares them and
 * they hold whatever board set them last.
 */
package com.syvorio.jigsawgenius;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.ViewGroup;

import app.util.BitmapDecoder;
import app.util.FileUtils;
import app.util.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public abstract class JigsawBoard {

    static float   scale = 1.0f;
    /**
     * Defaults to the current time; getSeed and setSeed let a rotation sequence be saved and
     * replayed.
     */
    private static long   seed  = System.currentTimeMillis();
    private static final Random random      = new Random(seed);
    private static       float  maxPickerZoom;
    static       boolean largeBoard;
    final                JigsawPiece pieces[];
    private final        BitSet occupied;
    static final         Size   cutterCache = new Size();
    boolean fromCutters     = false;
    boolean onlyVisible     = false;
    int     width;
    int     height;
    int     area;
    int     index;
    static int bevelRadius     = 2;
    static int shadowOffset    = 4;
    static int shadowBlur      = 4;
    static int highlightOffset = 4;
    private final List<JigsawPiece>    visiblePieces;
    final CutterCollection.Cutter settings;
    private final float density;

    JigsawBoard(Context context, CutterCollection.Cutter settings) {
        this.settings      = settings;
        pieces             = new JigsawPiece[settings.noOfPieces];
        visiblePieces      = new ArrayList<>(settings.noOfPieces);
        occupied           = new BitSet  (settings.noOfPieces);
        density            = context.getResources().getDisplayMetrics().density;
        // largeBoard is static, so constructing any board overwrites it for all boards.
        largeBoard         = settings.use3D;
    }

    static  long getSeed() {
        return  seed;
    }

    /**
     * Reseeding the shared generator restarts the sequence randomizeRotations draws from, so the
     * same seed on the same pieces gives the same rotations.
     */
    static void setSeed(long seed) {
        JigsawBoard.seed = seed;
        random.setSeed(seed);
    }

    public JigsawBoard shuffleAndLayout(Context context) {
        initialize(context);
        // shuffle the pieces with a fresh, unseeded Random
        var rng = new java.util.Random();
        // Fisher-Yates: each slot from the end swaps with a random slot at or below it, which
        // gives every order the same chance.
        var i   = pieces.length;
        while (  i > 1) {
            var j = rng.nextInt(i);
            var temp = pieces[i - 1];
            pieces[i - 1] = pieces[j];
            pieces[j]     = temp;
            i--;
        }
        // Shuffled positions become scale values 1..n; the order after sorting then depends on
        // JigsawPiece's comparison.
        for  (i  = 0; i < pieces.length; i++) {
            pieces[i].scale = i + 1;
        }
        Arrays.sort(pieces);
        // The group number equals the piece's index after sorting, which getPiece relies on.
        for  (i  = 0; i < pieces.length; i++) {
            pieces[i].setGroup(i);
        }
        // Factors against a 1800 by 1200 reference board; e.g. a 900 by 600 board gives 0.5 and
        // 0.5.
        var fx  = 1.f * width  / 1800;
        var fy  = 1.f * height / 1200;
        JigsawPiece.linkNeighbours(pieces, settings.connections, fx, fy);
        JigsawPiece.findNeighbours(pieces, density);
        return this;
    }

    List collectVisiblePieces(ViewGroup root, boolean visibleOnly, Rect bounds) {
        // Sets a bit for each piece that already has a face view, then flips, so the set bits are
        // the pieces without one; e.g. with 4 pieces and face views for 1 and 3, {1,3} becomes
        // {0,2}.
        occupied.clear();
        for (var i = 0; i < root.getChildCount(); i++) {
            var child = root.getChildAt(i);
            if (PuzzlePieceView.isFace(child)) {
                occupied.set(child.getId() & 0xffff);
            }
        }
        occupied.flip(0, settings.noOfPieces);
        visiblePieces.clear();
        // With visibleOnly, only pieces whose isEdge() is true are kept; the loop runs at most
        // twice.
        do {
            for (var i = occupied.nextSetBit(0); i != -1; i = occupied.nextSetBit(i + 1)) {
                if ((!visibleOnly || pieces[i].isEdge()) && (bounds == null || Rect.intersects(bounds, pieces[i].bounds))) {
                    visiblePieces.add(pieces[i]);
                }
            }
            if (!visibleOnly || !visiblePieces.isEmpty()) break;
            // if there are no pieces... try again without the "visibleOnly" setting
            visibleOnly = false;
        } while (true);
        // Records whether the edge filter was actually applied, since the retry may have dropped
        // it.
        onlyVisible = visibleOnly;
        Collections.sort(visiblePieces, (o1, o2) ->
                Float.compare(o1.scale, o2.scale));
        // The same list object is returned on every call and is cleared and refilled by the next
        // one.
        return visiblePieces;
    }

    Bitmap renderBitmap(Context context) {
        // Returns null when bevels are off; otherwise it decodes the bevel image at the board's
        // width and height, read from the Cutters directory when fromCutters is set and from an
        // app resource when it is not.
        if  (Catalogue.instance.hasFeature("suppressBevels") || !settings.useBevel) {
            return null;
        } else if (  this.fromCutters)  {
            var dir = FileUtils.getDirectory(context, "Cutters");
            var bev = new File(dir, this.settings.getBevelFileName());
            return BitmapDecoder.decodeFile(context, bev, width, height, Bitmap.Config.ARGB_8888);
        } else {
            return BitmapDecoder.decodeResource(context, settings.getBevelResId(context), width, height, Bitmap.Config.ARGB_8888, null);
        }
    }

    public String getName() {
        return settings.displayName;
    }

    JigsawPiece getPiece(int group) {
        // Groups outside 0..length-1 give null.
        if  (group >= 0 && group < pieces.length) {
            return pieces[group];
        }
        return null;
    }

    int          getHeight() {
        return height;
    }

    int          getWidth () {
        return width;
    }

    public void clear() {
        if (pieces != null) {
            // Empties the slots but keeps the array's length.
            Arrays.fill(pieces, null);
        }
        if (visiblePieces != null) {
            visiblePieces.clear();
        }
    }

    /**
     * Every piece draws its number from the seeded generator, so the sequence stays the same, but
     * only pieces without a face view in root take it: restored board pieces keep theirs.
     */
    void randomizeRotations(ViewGroup root) {
        for (JigsawPiece piece:pieces) {
            var rotation = 90 * random.nextInt(4);
            // The face view id is the group's low 16 bits with bit 16 set; e.g. group 5 gives
            // 0x10005.
            if (root.findViewById((piece.getGroup() & 0xffff) | 0x10000) == null) {
                piece.setRotation(rotation);
            }
        }
    }

    protected abstract void initialize(Context context);

    final void setScale(float scale) {
        JigsawBoard.scale = scale;
    }

    final void setDimensions(int width, int height, float scale) {
        this.width   = width;
        this.height  = height;
        // Bevel and shadow sizes scale with width against 1800; e.g. width 900 and xOffset3D 6
        // give bevelRadius 3.
        this.area    = width * height;
        JigsawBoard.scale  = scale;
        maxPickerZoom     = settings.maxPickerZoom;
        var fx       =1.f*width/1800;
        bevelRadius  =Math.round(settings.xOffset3D * fx);
        shadowOffset =Math.round(settings.yOffset3D * fx);
        shadowBlur   =Math.round(settings.xOffsetShadow * fx);
        highlightOffset=Math.round(settings.yOffsetShadow * fx);
    }
}
