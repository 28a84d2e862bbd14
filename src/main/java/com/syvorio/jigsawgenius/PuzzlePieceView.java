/*
 * A jigsaw piece on an Android board is drawn by a face view and, on large boards, a depth view
 * that the face carries as its tag. Pieces joined together form a single-linked circular chain
 * through nextPiece, and most operations walk that ring with forEachPiece. Touches on a face go
 * through a GestureDetector to the activity's PieceTouchListener. drop() lays the chain out at the
 * drop point, links it with nearby neighbours, reorders the z-order, pulls a stray chain back onto
 * the board and animates it to rest. The static rects, paints and id BitSet are shared by every
 * instance and reused on each call, and PieceDragShadowBuilder renders a whole chain as a drag
 * shadow through a cached offscreen bitmap.
 */
package com.syvorio.jigsawgenius;

import androidx.core.view.ViewCompat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import app.util.Size;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumSet;

/**
 * The fields piece, orientation and tilePaint used below are not declared here, so they come from
 * PuzzlePieceView2.
 */
public final class PuzzlePieceView extends PuzzlePieceView2 {
	/**
	 * Read once, by the first view constructed, which also derives touchSlop from its density.
	 */
	private static DisplayMetrics displayMetrics;
	/**
	 * SRC copies source pixels with their alpha, so drawing the piece bitmap with it leaves the
	 * piece's shape as the destination alpha.
	 */
	private static final Paint srcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * SRC_IN keeps the destination alpha and paints the source only where it is opaque, which cuts
	 * the picture to the shape laid down with srcPaint.
	 */
	private static final Paint srcInPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final Interpolator interpolator;
	/**
	 * Bounds of the board, used by drop() when a stray chain is pulled back.
	 */
	private static final Rect groupBounds = new Rect();
	/**
	 * Scratch rects shared by onDraw and the shadow builder; each user overwrites them before
	 * reading, so their values never carry over between calls.
	 */
	private static final Rect pieceBounds = new Rect();
	private static final Rect offsetBounds = new Rect();
	/**
	 * Indexed by base id, which is the group in the low 16 bits of a view id; 600 is only the
	 * initial capacity, because a BitSet grows as needed.
	 */
	private static final BitSet selectedIds = new BitSet(600);
	/**
	 * One listener serves every settle animation started by animateToRest.
	 */
	private static final Animator.AnimatorListener clickListener = new PieceClickSoundListener();
	/**
	 * When true, faces fill with a RippleDrawable over the piece bitmap; otherwise with a
	 * ShapeDrawable that shades the bitmap.
	 */
	private static boolean useRipple = false;
	/**
	 * Time of the last click sound, read and written by PieceClickSoundListener to limit the rate.
	 */
	private static long lastClickTime = 0;
	/**
	 * Pixel radius for the hit test in onTouchEvent; the 7 is replaced by 3 dp once metrics are
	 * read, e.g. density 2.0 gives 6.
	 */
	private static int touchSlop = 7;

	/**
	 * Used for preferences and cast to ActivityJigsaw to reach the picture and frame bitmaps.
	 */
	private final Activity activity;
	/** Single-linked circular list */
	private PuzzlePieceView nextPiece = this;
	public enum PieceSide {FACE, DEPTH}
	/**
	 * Resting position in adjusted coordinates, i.e. after setAdjustedX/Y added the rotation
	 * offset; getRestingX/Y remove that offset again.
	 */
	private float restX;
	private float restY;
	/**
	 * Set only on face views.
	 */
	private PieceTouchListener host;
	/**
	 * Null on depth views; on a face it is the overlay that flashes and presses show.
	 */
	private Drawable fillDrawable;
	/**
	 * Set across the whole chain by setChainLocked when a drop snaps to target; locked faces
	 * ignore touches outside easy mode and are skipped by flashPieces.
	 */
	private boolean chainLocked = false;
	private final boolean isDepth;
	/**
	 * Stays null on depth views, which makes onTouchEvent refuse every event.
	 */
	private GestureDetector gestureDetector = null;

	static {
		srcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		interpolator = new AccelerateDecelerateInterpolator();
	}

	/** Factory method */
	public static PuzzlePieceView create(final Activity activity, final JigsawPiece piece) {
		final PuzzlePieceView depthView;
		if (JigsawBoard.largeBoard) {
			depthView = new PuzzlePieceView(activity, piece, PieceSide.DEPTH);
			depthView.setPadding(0, 0, 0, 0);
			// Pivot at the top-left corner means a rotation swings the piece out of its box, which
			// unrotateX/Y and setAdjustedX/Y make up for.
			depthView.setPivotX(0);
			depthView.setPivotY(0);
			depthView.setLayoutParams(
				new FrameLayout.LayoutParams(piece.getWidth(), piece.getHeight(), Gravity.TOP));
		} else {
			depthView = null;
		}
		final PuzzlePieceView faceView = new PuzzlePieceView(activity, piece, PieceSide.FACE, depthView);
		faceView.setPadding(0, 0, 0, 0);
		faceView.setPivotX(0);
		faceView.setPivotY(0);
		faceView.setLayoutParams(
			new FrameLayout.LayoutParams(piece.getWidth(), piece.getHeight(), Gravity.TOP));
		return faceView;
	}

	private PuzzlePieceView(final Activity activity, final JigsawPiece piece, final PieceSide side) {
		this(activity, piece, side, null);
	}

	private PuzzlePieceView(final Activity activity,
	                        final JigsawPiece piece,
	                        final PieceSide side,
	                        PuzzlePieceView depthView) {
		super(activity, piece);
		// The transition name is FACE or DEPTH, taken from the side.
		ViewCompat.setTransitionName(this, side.name());

		// View attributes
		setBackgroundResource(0);
		setSoundEffectsEnabled(false);
		setSaveEnabled(false);

		this.activity = activity;
		this.piece = piece;
		isDepth = side == PieceSide.DEPTH;
		switch (side) {
			// Only the face view handles touches; the depth view is carried as its tag
			case FACE: {
				gestureDetector = new GestureDetector(activity, new PuzzlePieceView.PieceGestureListener());
				gestureDetector.setIsLongpressEnabled(false);
				// The activity must implement PieceTouchListener or this cast throws.
				host = (PieceTouchListener)activity; // throws ClassCastException
				if (useRipple) {
					final Drawable bitmap = new BitmapDrawable(activity.getResources(), piece.getBitmap());
					fillDrawable = new RippleDrawable(ColorStateList.valueOf(Color.WHITE), null, bitmap);
				} else {
					final BitmapShader shader = new BitmapShader(piece.getBitmap(),
					                                             Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					final ShapeDrawable sd = new ShapeDrawable();
					sd.getPaint().setShader(shader);
					fillDrawable = sd;
				}
				// The callback lets the drawable invalidate this view while animating;
				// verifyDrawable accepts it for that reason.
				fillDrawable.setCallback(this);
				setTag(depthView);
			}
			break;
			case DEPTH:
				fillDrawable = null;
		}
		// Renders into a software layer, where the SRC and SRC_IN compositing of onDraw takes
		// place.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		// The static metrics are filled only once, so later views reuse the first view's density
		// and touchSlop.
		if (displayMetrics == null) {
			displayMetrics = new DisplayMetrics();
			(activity.getWindowManager().getDefaultDisplay()).getMetrics(displayMetrics);
			touchSlop = Math.round(3 * displayMetrics.density);
		}

		// face and depth views of the same piece get distinct ids
		setId(piece.getGroup() & 0xffff | (isDepth ? 0x20000 : 0x10000));
		orientation = piece.getRotation();
		// A rotation of 0 needs no work because a new view starts unrotated.
		if (orientation != 0) {
			setRotationDegrees(orientation);
		}
	}
	/**
	 * False for depth views, for views of other classes and for null, since instanceof rejects
	 * null.
	 */
	public static boolean isFace(final View piece) {
		return piece instanceof PuzzlePieceView && !((PuzzlePieceView)piece).isDepth;
	}
	private static int baseIdOf(final View piece) {
		return piece.getId() & 0xffff;
	}

	/**
	 * Renders a dragged chain as its drag shadow; a null sides set draws every layer with margins
	 * for the rotated glyphs, while a non-null set draws only those layers without margins.
	 */
	public static final class PieceDragShadowBuilder extends View.DragShadowBuilder {
		public enum ShadowLayer {SHADOW, DEPTH, FACE}
		private final EnumSet<ShadowLayer> sides;
		private final PuzzlePieceView piece;
		private final Context context;
		/**
		 * Top-left of the chain's union bounds, set by onProvideShadowMetrics, which Android calls
		 * before onDrawShadow; every piece is drawn relative to it.
		 */
		private int offsetX, offsetY;
		private final static Point dragOffset;
		private final static Rect dragBounds;
		private final static Paint srcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final static Paint srcInPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private static final Canvas cacheCanvas;
		/**
		 * Kept between drags and replaced only when the size asked for changes.
		 */
		private static Bitmap cacheBitmap;

		static {
			dragOffset  = new Point();
			dragBounds = new Rect();
			srcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			cacheCanvas = new Canvas();
			cacheBitmap = null;
		}

		/**
		 * An attached piece takes the touch point as drag offset; a detached piece uses the centre
		 * of its model piece instead.
		 */
		PieceDragShadowBuilder(final Context context,
		                       final PuzzlePieceView piece,
		                       final float touchX,
		                       final float touchY,
		                       final EnumSet<ShadowLayer> sides) {
			this.context = context;
			this.piece = piece;
			this.sides = sides;
			if (piece.getParent() != null) {
				dragOffset.set((int)touchX, (int)touchY);
			} else {
				piece.fillOrigin(dragOffset);
			}
		}

		/**
		 * A size change recycles the old bitmap before creating the new one; density 0 stops the
		 * bitmap from being scaled for screen density.
		 */
		private static Canvas obtainCanvas(int width, int height) {
			if (cacheBitmap == null  || cacheBitmap.getWidth() != width  || cacheBitmap.getHeight() != height) {
				if (cacheBitmap != null) {
					cacheBitmap.recycle();
				}
				cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				cacheBitmap.setDensity(0);
			}
			cacheCanvas.setBitmap(cacheBitmap);
			return cacheCanvas;
		}

		/**
		 * E.g. at 180 degrees, width 100 and drag offset x 30, x loses 70; an orientation that is
		 * not a right angle leaves x unchanged.
		 */
		int rotateX(int x) {
			// Drag offset measured from rotated top-left corner
			// compensating for rotation gives drag offset measured from natural top-left corner
			final int pieceWidth = piece.getPuzzlePiece().getWidth(),
					         pieceHeight = piece.getPuzzlePiece().getHeight();
			switch (piece.getOrientation()) {
				case 180: x -= (pieceWidth - dragOffset.x); break;
				case 270: x -= dragOffset.y; break;
				case 90:  x -= (pieceHeight - dragOffset.y); break;
				case 0:   x -= dragOffset.x;
			}
			return x;
		}
		/**
		 * The axes swap at 90 and 270, so the y result takes the drag offset's x, e.g. at 90 y
		 * loses dragOffset.x.
		 */
		int rotateY(int y) {
			final int pieceWidth = piece.getPuzzlePiece().getWidth(),
					          pieceHeight = piece.getPuzzlePiece().getHeight();
			switch (piece.getOrientation()) {
				case 270: y -= (pieceWidth - dragOffset.x); break;
				case 90:  y -= dragOffset.x; break;
				case 180: y -= (pieceHeight - dragOffset.y); break;
				case 0:   y -= dragOffset.y;
			}
			return y;
		}

		/**
		 * Margin added on the right for glyphs that rotation pushes out: bevel plus blur at 90 and
		 * 180, none when layers are restricted.
		 */
		int extraWidth() {
			// Drag shadow is larger width/height than unrotated view
			if (sides != null) {
				return 0;
			}
			switch (piece.orientation) {
				case 90: case 180: return JigsawBoard.bevelRadius + JigsawBoard.shadowBlur;
			}
			return 0;
		}
		/**
		 * Margin added below at 180 and 270, shadow offset plus highlight; none when layers are
		 * restricted.
		 */
		int extraHeight() {
			if (sides != null) {
				return 0;
			}
			switch (piece.orientation) {
				case 180:
				case 270: return JigsawBoard.shadowOffset + JigsawBoard.highlightOffset;
			}
			return 0;
		}

		@Override
		public void onDrawShadow(final Canvas shadowCanvas) {
			final ActivityJigsaw activity = (ActivityJigsaw)context;
			// mapping shadow glyph -> x, y offsets from piece origin with respect to current orientation
			final int offX[][] = {{JigsawBoard.bevelRadius + JigsawBoard.shadowBlur, JigsawBoard.bevelRadius, 0},
			                        {JigsawBoard.shadowOffset + JigsawBoard.highlightOffset, JigsawBoard.shadowOffset, 0},
			                        {0, JigsawBoard.shadowBlur, JigsawBoard.bevelRadius + JigsawBoard.shadowBlur},
			                        {0, JigsawBoard.highlightOffset, JigsawBoard.shadowOffset + JigsawBoard.highlightOffset}},
			           offY[][] = {{JigsawBoard.shadowOffset + JigsawBoard.highlightOffset, JigsawBoard.shadowOffset, 0},
			                        {0, JigsawBoard.shadowBlur, JigsawBoard.bevelRadius + JigsawBoard.shadowBlur},
			                        {0, JigsawBoard.highlightOffset, JigsawBoard.shadowOffset + JigsawBoard.highlightOffset},
			                        {JigsawBoard.bevelRadius + JigsawBoard.shadowBlur, JigsawBoard.bevelRadius, 0}};

			int shadowSave = shadowCanvas.save();
			// Each piece is composed in the top-left corner of a bitmap of the cutter cache size
			// before being blitted.
			final Size srcSize = JigsawBoard.cutterCache;
			final Canvas canvas = obtainCanvas(srcSize.width, srcSize.height);
			// After a layer pass this becomes the last piece drawn, so every layer walks the full
			// ring once, each starting at a different node.
			PuzzlePieceView firstPiece = piece; // a rotating node in the draw state machine
			// Layers are drawn in enum order, so faces end up above depth and shadow.
			for (final ShadowLayer s : ShadowLayer.values()) {
				if (sides != null && !sides.contains(s)) {
					// unwanted shadow type
					continue;
				}
				if (s == ShadowLayer.DEPTH && !JigsawBoard.largeBoard) {
					// depth layer is only drawn on large boards
					continue;
				}
				final int xOff, yOff;
				if (sides != null) {
					xOff = yOff = 0;
				} else {
					// rendering margin around piece arranged in group
					final int quarter = piece.orientation / 90 % 4;
					xOff = offX[quarter][s.ordinal()];
					yOff = offY[quarter][s.ordinal()];
				}

				// render each piece in drag group onto shadow canvas
				PuzzlePieceView eachPiece = firstPiece; // another rotating node in the state machine
				for (;;) {
					final JigsawPiece piece = eachPiece.getPuzzlePiece();
					// The piece's rectangle within the whole picture, the source for the face
					// layer.
					getPieceBounds().set(piece.bounds);

					// paint piece bounds pixels onto offscreen canvas
					getOffsetBounds().set(piece.bounds);
					// The same size moved to the origin, which is where the piece is composed in
					// the cache.
					getOffsetBounds().offsetTo(0,0);
					canvas.save();
					canvas.clipRect(getOffsetBounds());
					// Clearing inside the clip removes what the previous piece left there.
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					canvas.drawBitmap(piece.getBitmap(), getOffsetBounds(), getOffsetBounds(), srcPaint);
					// The mask just copied with SRC is filled through SRC_IN, so only the piece
					// shape receives colour.
					switch (s) {
						case FACE :// fill the piece shape with its part of the picture
							canvas.drawBitmap(activity.pictureBitmap, getPieceBounds(), getOffsetBounds(), srcInPaint);
							break;
						case DEPTH: // fill the piece shape from the frame bitmap
							canvas.drawBitmap(activity.frameBitmap, getOffsetBounds(), getOffsetBounds(), srcInPaint);
							break;
						case SHADOW: // fill the piece shape with half-transparent black
							// Half-transparent black.
							canvas.drawColor(0x7F000000, PorterDuff.Mode.SRC_IN);
					}
					canvas.restore();

					// Blit offscreen pixels to shadow canvas with offset to accommodate orientation
					getPieceBounds().offsetTo(0, 0);
					getOffsetBounds().set(piece.bounds);
					// E.g. union left 200, piece left 260 and xOff 0 put the piece at x 60 in the
					// shadow.
					getOffsetBounds().offset(-offsetX + xOff, -offsetY + yOff);
					shadowCanvas.drawBitmap(cacheBitmap, getPieceBounds(), getOffsetBounds(), null);
					final PuzzlePieceView nextPiece = nextOf(eachPiece);
					// The ring is done once the next node is the one this pass started at.
					if (nextPiece == firstPiece) {
						firstPiece = eachPiece;
						break;
					}
					eachPiece = nextPiece;
				}
			}
			shadowCanvas.restoreToCount(shadowSave);
		}
		@Override
		public void onProvideShadowMetrics(final Point size, final Point touch) {
			final JigsawPiece jp = piece.piece;
			final Rect bounds = dragBounds;
			piece.unionBounds(bounds); // set dragShadowBounds to union of chainBounds
			final Point center = dragOffset;
			touch.set(center.x, center.y);  // make touch relative to upper-left corner
			offsetX = bounds.left; offsetY = bounds.top;
			touch.offset(jp.bounds.left - offsetX, jp.bounds.top - offsetY); // offset touch from upper-left corner
			final int extraX, extraY;
			// At 0 and 180 the horizontal margin is bevel plus blur and the vertical one shadow
			// offset plus highlight; 90 and 270 swap them.
			switch (piece.orientation) {
				case 180:
				case 0:
					extraX = JigsawBoard.bevelRadius + JigsawBoard.shadowBlur;
					extraY = JigsawBoard.shadowOffset + JigsawBoard.highlightOffset;
					break;
				default:
					extraX = JigsawBoard.shadowOffset + JigsawBoard.highlightOffset;
					extraY = JigsawBoard.bevelRadius + JigsawBoard.shadowBlur;
			}
			size.x = bounds.width() + (sides != null ? 0 : extraX); // room for glyphs displaced by rotation
			size.y = bounds.height()+ (sides != null ? 0 : extraY);
		}
	}

	/**
	 * Whitens and presses every unlocked face on the board, then releases all of them 275 ms
	 * later.
	 */
	public static void flashPieces(final ViewGroup puzzleBoard) {
		final ArrayList<PuzzlePieceView> flashes = new ArrayList<>();
		for (int ii = 0; ii < puzzleBoard.getChildCount(); ++ii) {
			final View view = puzzleBoard.getChildAt(ii);
			if (isFace(view)) {
				final PuzzlePieceView pv = (PuzzlePieceView) view;
				if (!pv.chainLocked && pv.fillDrawable != null) {
					// draw() shows a ShapeDrawable only while pressed, so this white
					// half-transparent overlay appears just for the pressed moment.
					if (pv.fillDrawable instanceof ShapeDrawable) {
						final ShapeDrawable sd = (ShapeDrawable) pv.fillDrawable;
						sd.getPaint().setColor(Color.WHITE);
						sd.setAlpha(127);
					} else {
						((RippleDrawable) pv.fillDrawable).setColor(ColorStateList.valueOf(Color.WHITE));
					}
					flashes.add(pv);
					pv.setPressed(true);
				}
			}
		}
		// The release runs on the board's handler over the list captured here.
		puzzleBoard.postDelayed(() -> {
			for (final PuzzlePieceView f : flashes) {
				f.setPressed(false);
			}
		}, 275);
	}

	static PuzzlePieceView nextOf(final PuzzlePieceView piece) {
		return piece.nextPiece;
	}

	static Rect getOffsetBounds() {
		return offsetBounds;
	}

	static Rect getPieceBounds() {
		return pieceBounds;
	}

	private static PuzzlePieceView toPiece(final View v) {
		return isFace(v) ? (PuzzlePieceView)v : null;
	}
	/**
	 * Every piece of a settling chain ends its animation at about the same time, so the sound
	 * plays at most once per 25 ms.
	 */
	private static class PieceClickSoundListener extends AnimatorListenerAdapter {
		@Override
		public void onAnimationEnd(Animator animation) {
			final long now = System.currentTimeMillis();
			if (now - getLastClickTime() > 25) {
				// limit sound effect loop rate
				setLastClickTime(now);
				SoundManager.playEffect(SoundManager.SoundEffect.PIECE_CLICK);
			}
		}
	}
	private class PieceGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(final MotionEvent e1,
		                       final MotionEvent e2,
		                       final float velocityX,
		                       final float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public void onLongPress(final MotionEvent e) {
			// Reports a drag with zero distance.
			hostOf(PuzzlePieceView.this).onDrag(PuzzlePieceView.this, PuzzlePieceView.this, e, 0, 0);
		}

		@Override
		public boolean onScroll(final MotionEvent e1,
		                        final MotionEvent e2,
		                        final float distanceX,
		                        final float distanceY) {
			// Scroll distances go to the host as a drag of this piece; the host's result tells the
			// detector whether it was consumed.
			return hostOf(PuzzlePieceView.this)
				       .onDrag(PuzzlePieceView.this, PuzzlePieceView.this, e2, distanceX, distanceY);
		}

		@Override
		public boolean onDoubleTap(final MotionEvent e) {
			// Double and single taps both go to the host as touches.
			return hostOf(PuzzlePieceView.this)
				       .onTouch(PuzzlePieceView.this, PuzzlePieceView.this, e);
		}

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent e) {
			return hostOf(PuzzlePieceView.this)
				       .onTouch(PuzzlePieceView.this, PuzzlePieceView.this, e);
		}
	}

	/**
	 * With a top-left pivot a 90 degree turn draws the piece left of its X by its height, e.g. X
	 * 300 and height 80 give true left 220; 180 uses the width, and other angles need no offset.
	 */
	private float unrotateX(final float x) {
		int offsetX = 0;
		switch ((int)getRotation()) {
			case 90: offsetX = piece.getHeight(); break;
			case 180: offsetX = piece.getWidth(); break;
		}
		return x - offsetX;
	}

	/**
	 * At 180 the piece extends up by its height, at 270 by its width.
	 */
	private float unrotateY(final float y) {
		int offsetY = 0;
		switch ((int)getRotation()) {
			case 180: offsetY = piece.getHeight();break;
			case 270: offsetY = piece.getWidth();break;
		}
		return y - offsetY;
	}

	static PieceTouchListener hostOf(final PuzzlePieceView piece) {
		return piece.host;
	}

	/**
	 * Counts face and depth views alike.
	 */
	public static boolean containsPiece(final ViewGroup puzzleBoard) {
		int ii = 0;
		for (; ii < puzzleBoard.getChildCount(); ++ii) {
			final View v = puzzleBoard.getChildAt(ii);
			if (v instanceof PuzzlePieceView) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether this piece flashes its neighbours after settling, as set in the preferences.
	 */
	private boolean isFlashRequired() {
		// Depth views never flash because their fillDrawable is null; the preference defaults to
		// true.
		final SharedPreferences prefs = PreferenceDefaults.getPreferences(activity);
		return fillDrawable != null && prefs.getBoolean("pFlashRequired", true);
	}

	private boolean isChained() {
		return nextPiece != this;
	}

	/**
	 * Compares this view's offset from the given origin with the model's target offset, both in
	 * pixels.
	 */
	private boolean isAtTarget(final int left, final int top) {
		final int dx = getLeft() - left;
		final int dy = getTop() - top;
		return dx == getTargetDx() && dy == getTargetDy();
	}

	/**
	 * Finds the group among faces only, via the id's low 16 bits.
	 */
	public static boolean containsGroup(final ViewGroup puzzleBoard, final JigsawPiece piece) {
		final int group = piece.getGroup();
		for (int ii = 0; ii < puzzleBoard.getChildCount(); ++ii) {
			final PuzzlePieceView v = toPiece(puzzleBoard.getChildAt(ii));
			// A face id carries 0x10000 above the group, so only its low 16 bits are compared.
			if (v != null && baseIdOf(v) == group) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Slides every translated piece of the chain back to zero translation, depth views alongside,
	 * then pulses neighbours after the longest slide. Duration is distance*300/roughness clamped
	 * to 180..750 ms; e.g. a 300,400 offset is 500 px, which gives 3000 ms at roughness 50 (capped
	 * to 750) and 37 ms at 4000 (raised to 180).
	 */
	private void animateToRest(final PuzzlePieceView firstPiece, final int roughness, final boolean move) {
		// calculate animation parameters
		long maxDuration = 0;
		PuzzlePieceView current = firstPiece;
		while (true) {
			final int dx = (int)current.getTranslationX();
			final int dy = (int)current.getTranslationY();
			if (dx != 0 || dy != 0) {
				final long duration = Math.min(
					Math.max(distance(dx, dy) * 300L / roughness, 180),     // distance based duration
					750L                                                   // overall animation duration limit
				);
				if (duration > maxDuration) {
					maxDuration = duration;
				}
				final ViewPropertyAnimator pva =
					current.animate().setStartDelay(0).setDuration(duration).setInterpolator(interpolator);
				pva.setListener(move ? clickListener : null);
				// slide the face view back onto its layout position
				if (dx != 0) {
					pva.translationX(0);
				}
				if (dy != 0) {
					pva.translationY(0);
				}
				// move the depth view along with it
				final PuzzlePieceView depthPiece = (PuzzlePieceView)current.getTag();
				if (depthPiece != null) {
					// The same duration and interpolator keep the depth view under its face
					// throughout the slide.
					final ViewPropertyAnimator spva =
						depthPiece.animate().setStartDelay(0).setDuration(duration).setInterpolator(interpolator);
					if (dx != 0) {
						spva.translationX(0);
					}
					if (dy != 0) {
						spva.translationY(0);
					}
				}
			}
			current = current.nextPiece;
			if (current == firstPiece) {
				break;
			}
		}
		// Passing the longest duration as delay starts the pulse once the whole chain has settled.
		if (isFlashRequired()) {
			pulseNeighbours(maxDuration);
		}
	}

	/**
	 * Places otherPiece so it keeps its model offset from this piece at the given position; the
	 * depth view sits bevelRadius right and shadowOffset down, matching its getTargetDx/Dy, and
	 * both are shown again after hideChain.
	 */
	private void layoutAgainst(final int xPosition, final int yPosition, final PuzzlePieceView otherPiece) {
		// move a chained piece to the drag destination, keeping its offset to this piece
		final int x = adjustX(xPosition, otherPiece);
		final int y = adjustY(yPosition, otherPiece);

		final PuzzlePieceView bevelPiece = (PuzzlePieceView)otherPiece.getTag();
		if (bevelPiece != null) {
			bevelPiece.setAdjustedX(x + JigsawBoard.bevelRadius);
			bevelPiece.setAdjustedY(y + JigsawBoard.shadowOffset);
			bevelPiece.setVisibility(View.VISIBLE);
		}
		otherPiece.restX = otherPiece.setAdjustedX(x);
		otherPiece.restY = otherPiece.setAdjustedY(y);
		otherPiece.setVisibility(View.VISIBLE);
	}

	/**
	 * Moves every piece and depth view of the chain by the same offset from its unrotated
	 * position, and updates the rest position to match.
	 */
	private void shiftChain(final int leftOffset, final int topOffset) {
		forEachPiece(piece -> {
			// Re-location of group of pieces, e.g. to bring stray piece onto screen
			// Adjust depth view and notional resting x,y coordinates
			final PuzzlePieceView bevelPiece = (PuzzlePieceView)piece.getTag();
			if (bevelPiece != null) {
				bevelPiece.setAdjustedX(bevelPiece.getTrueX() + leftOffset);
				bevelPiece.setAdjustedY(bevelPiece.getTrueY() + topOffset);
			}
			piece.restX = piece.setAdjustedX(piece.getTrueX() + leftOffset);
			piece.restY = piece.setAdjustedY(piece.getTrueY() + topOffset);
		});
	}

	/**
	 * Sets or clears the base-id bit of each chain member.
	 */
	private void markChain(final BitSet ids, final boolean which) {
		forEachPiece(p -> ids.set(baseIdOf(p), which));
	}

	public interface PieceAction {
		void apply(final PuzzlePieceView piece);
	}

	/**
	 * Walks children from the end so removing one does not shift those not yet visited; each
	 * removed view is reset to a chain of one without a depth tag.
	 */
	public static void detachAll(final ViewGroup views) {
		for (int ii = views.getChildCount(); ii-- > 0; ) {
			final View piece = views.getChildAt(ii);
			if (piece instanceof PuzzlePieceView) {
				final PuzzlePieceView p = (PuzzlePieceView) piece;
				p.nextPiece = p;
				p.setTag(null);
				views.removeView(p);
			}
		}
	}


	/**
	 * Inverse of unrotateX: adds the rotation offset, sets X and returns the value, which callers
	 * keep as rest position.
	 */
	private float setAdjustedX(final float x) {
		int offsetX = 0;
		switch ((int)getRotation()) {
			case 90:  offsetX = piece.getHeight();break;
			case 180: offsetX = piece.getWidth(); break;
		}
		float adjustedX = x + offsetX;
		super.setX(adjustedX);
		return adjustedX;
	}

	private float setAdjustedY(final float y) {
		int offsetY = 0;
		switch ((int)getRotation()) {
			case 180: offsetY = piece.getHeight();break;
			case 270: offsetY = piece.getWidth();break;
		}
		float adjustedY = y + offsetY;
		super.setY(adjustedY);
		return adjustedY;
	}

	/**
	 * Uses the unrotated width even when the piece is turned.
	 */
	private int getCentreX() {
		return (int)(getTrueX() + piece.getWidth() / 2);
	}
	private int getCentreY() {
		return (int)(getTrueY() + piece.getHeight() / 2);
	}
	/**
	 * The board origin this piece implies: its unrotated position minus its target offset, e.g.
	 * trueX 420 with target left 120 gives 300. Pieces that sit correctly together give the same
	 * value, which isNear and drop compare; at 90 and 180 the target is mirrored against
	 * JigsawPiece.maxDimension().
	 */
	private int getXOffsetFromTarget() {
		final int max = JigsawPiece.maxDimension();
		switch (orientation) {
			case 90:  return (int)getTrueX() + piece.getHeight() - (max - getTargetDy());
			case 180: return (int)getTrueX() + piece.getWidth()  - (max - getTargetDx());
			case 270: return (int)getTrueX() - getTargetDy();
			default:  return (int)getTrueX() - getTargetDx();
		}
	}
	private int getYOffsetFromTarget() {
		final int max = JigsawPiece.maxDimension();
		switch (orientation) {
			case 90:  return (int)getTrueY() - getTargetDx();
			case 180: return (int)getTrueY() + piece.getHeight() - (max - getTargetDy());
			case 270: return (int)getTrueY() + piece.getWidth() - (max - getTargetDx());
			default:  return (int)getTrueY() - getTargetDy();
		}
	}

	/** Briefly presses each piece of the chain lying within reach of this piece, after the given delay */
	private void pulseNeighbours(final long delayStart) {
		final Size cutterSize = JigsawBoard.cutterCache;
		final int halfWidth = cutterSize.width >> 1;
		final int halfHeight = cutterSize.height >> 1;
		final int pressDistance = (int)(Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight) * 1.25);
		PuzzlePieceView testPiece = this;
		int baseColour = Color.WHITE; // first piece shown in white
		for (;;) {
			// Measured on the model pieces; this piece's distance to itself is taken as 0.
			final int dist = this.piece.distanceTo(testPiece.getPuzzlePiece());
			// pieces other than this one are pressed 25 milliseconds later
			if (dist <= pressDistance) {
				int releaseDelay;
				// ShapeDrawable overlays stay pressed 175 ms at alpha 111, ripples 125 ms.
				if (testPiece.fillDrawable instanceof ShapeDrawable) {
					final ShapeDrawable sd = (ShapeDrawable) testPiece.fillDrawable;
					sd.getPaint().setColor(baseColour);
					sd.setAlpha(111);
					releaseDelay = 175;
				} else {
					((RippleDrawable) testPiece.fillDrawable).setColor(ColorStateList.valueOf(baseColour));
					releaseDelay = 125;
				}
				final long pressDelay = delayStart + (dist == 0 ? 0 : 25);
				final PuzzlePieceView t = testPiece;
				testPiece.postDelayed(() -> t.setPressed(true), pressDelay);
				testPiece.postDelayed(() -> t.setPressed(false), pressDelay + releaseDelay);
			}
			testPiece = testPiece.nextPiece;
			if (testPiece == this) {
				break;
			}
			baseColour = Color.LTGRAY; // subsequent pieces shown in pale grey
		}
	}
	static long getLastClickTime() {
		return lastClickTime;
	}
	static void setLastClickTime(final long to) {
		lastClickTime = to;
	}
	/**
	 * Applies to face and depth views of every chain member.
	 */
	private void setChainVisibility(final int visibility) {
		forEachPiece(p -> {
			p.setVisibility(visibility);
			final View bevelPiece = (View)p.getTag();
			if (bevelPiece != null) {
				bevelPiece.setVisibility(visibility);
			}
		});
	}
	/**
	 * The x at which otherPiece belongs when this piece is at xPosition; e.g. at 0 degrees, this
	 * targetDx 100 at x 400 and other targetDx 160 give 460. Turned frames swap to the y targets
	 * or mirror by piece size; other angles keep xPosition.
	 */
	private int adjustX(final int xPosition, final PuzzlePieceView otherPiece) {
		int adjustX;
		switch (orientation) {
			case 0:   adjustX = xPosition + (otherPiece.getTargetDx() - getTargetDx()); break;
			case 90:  adjustX = xPosition + (getTargetDy() + piece.getHeight() - (otherPiece.getTargetDy() + otherPiece.piece.getHeight())); break;
			case 180: adjustX = xPosition - (otherPiece.getTargetDx() + otherPiece.piece.getWidth() - (getTargetDx() + piece.getWidth())); break;
			case 270: adjustX = xPosition + (otherPiece.getTargetDy() - getTargetDy()); break;
			default: adjustX = xPosition;
		}
		return adjustX;
	}

	/**
	 * Same for y; at 90 the x targets are used, at 180 and 270 the targets are mirrored by piece
	 * size.
	 */
	private int adjustY(final int yPosition, final PuzzlePieceView otherPiece) {
		int adjustY;
		switch (orientation) {
			case 0:   adjustY = yPosition + (otherPiece.getTargetDy() - getTargetDy());break;
			case 90:  adjustY = yPosition + (otherPiece.getTargetDx() - getTargetDx());break;
			case 180: adjustY = yPosition + (getTargetDy() + piece.getHeight() - (otherPiece.getTargetDy() + otherPiece.piece.getHeight()));break;
			case 270: adjustY = yPosition - (otherPiece.getTargetDx() + otherPiece.piece.getWidth() - (getTargetDx() + piece.getWidth()));break;
			default: adjustY = yPosition;
		}
		return adjustY;
	}

	/**
	 * Compares squared distances so no square root is needed; being exactly touchDistance away
	 * does not count as near.
	 */
	private boolean isNear(final PuzzlePieceView otherPiece,
	                       final int xOffset,
	                       final int yOffset,
	                       final int touchDistance) {
		final int dx = otherPiece.getXOffsetFromTarget() - xOffset;
		final int dy = otherPiece.getYOffsetFromTarget()- yOffset;
		return dx * dx + dy * dy < touchDistance * touchDistance;
	}

	/**
	 * The root is truncated, e.g. 3,4 gives 5 and 1,1 gives 1.
	 */
	private int distance(final int dx, final int dy) {
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	public boolean drop(final ViewGroup puzzleGroup,
	                    final View view,
	                    final int xPosition,
	                    final int yPosition,
	                    final int snapDistance) {
		// Distance in pixels at which drop point is sucked into target.
		final int touchDistance = AppConfig.defaults.easyMode
				                    ? 4000
				                    : (int)(JigsawBoard.cutterCache.width * 0.25f);

		// The passed view's layout position serves as the board origin that targets are measured
		// from.
		final int trueXPosition = view.getLeft();
		final int trueYPosition = view.getTop();
		final int xOffset = xPosition - puzzleGroup.getLeft();
		final int yOffset = yPosition - puzzleGroup.getTop();
		// The chain is laid out first, so the drop distances below reflect the new position.
		layoutChain(xOffset, yOffset);
		int xDropDistance = getXOffsetFromTarget();
		int yDropDistance = getYOffsetFromTarget();
		final int x = trueXPosition + getTargetDx();
		final int y = trueYPosition + getTargetDy();
		// E.g. view at 10,20 with target 100,50 gives 110,70; a drop at 120,75 is 11 px away,
		// under 30, so it snaps. Turned pieces never snap to target.
		final boolean snapped = orientation == 0 && distance(x - xOffset, y - yOffset) < touchDistance;

		// Only faces with this piece's orientation may be linked.
		selectedIds.clear();
		for (int ii = 0; ii < puzzleGroup.getChildCount(); ++ii) {
			final View v = puzzleGroup.getChildAt(ii);
			if (isFace(v)) {
				// Mark all fellow pieces of the same orientation as eligible for linking
				final PuzzlePieceView other = (PuzzlePieceView) v;
				if (orientation == other.orientation) {
					selectedIds.set(baseIdOf(v));
				}
			}
		}

		// Attempt eligible neighbour linking, at most twice
		int xSnap = trueXPosition, ySnap = trueYPosition;
		boolean linked = snapped;
		// A second pass repeats the search using the first annexed neighbour's origin, so pieces
		// aligned with the enlarged chain can join too; a pass that links nothing ends the loop.
		for (int snapIterations = 0; snapIterations < 2; ) {
			// Unselect self so that self is prevented from linking with self
			markChain(selectedIds, false);
			PuzzlePieceView nextLink = null;
			PuzzlePieceView eachSelected = this;
			do {
				// Does a chain of selected pieces link into an unselected neighbour?
				final BitSet neighbours = eachSelected.piece.getNeighbours();
				// Neighbour bits are base ids, so the face is found by adding 0x10000; only faces
				// on this board have their bit set, so the lookup finds one.
				for (int nextId = neighbours.nextSetBit(0); nextId != -1; ++nextId, nextId = neighbours.nextSetBit(nextId)) {
					if (selectedIds.get(nextId)) {
						final PuzzlePieceView neighbour = (PuzzlePieceView) puzzleGroup.findViewById(nextId | 0x10000);
						if (eachSelected.isNear(neighbour, xDropDistance, yDropDistance, touchDistance)) {
							// When the drop already snapped, xSnap stays at the view's layout
							// position, so the chain is moved to land exactly on target.
							if (!linked) {
								// alignment of annexed piece determines group target
								xSnap = neighbour.getXOffsetFromTarget();
								ySnap = neighbour.getYOffsetFromTarget();
								linked = true;
							}
							// ensure annexed not included in attach chain
							neighbour.markChain(selectedIds, false);
							// Annexed chains are gathered into one ring first and spliced into
							// this chain after the walk, so the ring being walked does not change
							// during the walk.
							nextLink = neighbour.mergeChain(nextLink);
						}
					}
				}
				eachSelected = eachSelected.nextPiece;
			} while (eachSelected != this);
			// mergeChain does nothing with null and returns early if the ring is already part of
			// this chain.
			mergeChain(nextLink);
			if (!linked) {
				break;
			}
			++snapIterations;
			xDropDistance = xSnap;
			yDropDistance = ySnap;
		}

		setChainLocked(snapped);
		selectedIds.clear();
		for (int ii = 0; ii < puzzleGroup.getChildCount(); ++ii) {
			final View v = puzzleGroup.getChildAt(ii);
			if (isFace(v)) {
				selectedIds.set(baseIdOf(v));
			}
		}
		// The bits left set now mark exactly the faces outside this chain; depth views share their
		// face's base id.
		markChain(selectedIds, false); // only pieces outside this chain stay marked

		// Bring this chain forward: depth views first, then face views
		boolean broughtForward = false;
		// bringToFront moves the child to the end, so the index stays put and the next child
		// slides into it; count limits the visits to one per child.
		for (int layer = 0; layer < 2; ++layer) {
			int index = 0;
			for (int count = 0; count < puzzleGroup.getChildCount(); ++count) {
				final View v = puzzleGroup.getChildAt(index);
				if (v instanceof PuzzlePieceView && !selectedIds.get(baseIdOf(v))
						    && (layer == 0) == ((PuzzlePieceView) v).isDepth) {
					v.bringToFront();
					broughtForward = true;
				} else {
					++index;
				}
			}
		}
		// Pieces outside the chain that are off their target are raised again, so the locked chain
		// does not cover them.
		if (snapped && broughtForward) {
			// other pieces not lying at their target stay above the snapped chain
			int index = 0;
			for (int count = 0; count < puzzleGroup.getChildCount(); ++count) {
				final View v = puzzleGroup.getChildAt(index);
				if (v instanceof PuzzlePieceView && selectedIds.get(baseIdOf(v))
						    && !((PuzzlePieceView) v).isAtTarget(trueXPosition, trueYPosition)) {
					v.bringToFront();
				} else {
					++index;
				}
			}
		}

		// An unlinked chain lying off the board is moved back onto it
		boolean performRescue = linked;
		if (!linked) {
			final Rect g = groupBounds;
			// The board's top is moved down by snapDistance.
			g.set(puzzleGroup.getLeft(), puzzleGroup.getTop() + snapDistance, puzzleGroup.getRight(), puzzleGroup.getBottom());
			final int unit = (g.width() / 2), scale = (g.height() / 2);
			PuzzlePieceView closestPiece = this;
			int minDistanceToCentre = Integer.MAX_VALUE;
			PuzzlePieceView eachPiece = this;
			do {
				// Only the part of the distance beyond half the board counts, so a centre inside
				// the board scores 0 and ends the search early.
				final int xe = Math.max(Math.abs(g.centerX() - eachPiece.getCentreX()) - unit, 0);
				final int ye = Math.max(Math.abs(g.centerY() - eachPiece.getCentreY()) - scale, 0);
				final int dist = xe * xe + ye * ye;
				if (dist < minDistanceToCentre) {
					closestPiece = eachPiece;
					minDistanceToCentre = dist;
				}
				eachPiece = eachPiece.nextPiece;
			} while (eachPiece != this && minDistanceToCentre > 0);
			// Moves the origin so the closest piece's centre lands on the nearest board edge, e.g.
			// right 1000 and centre 1040 take 40 off xSnap.
			if (minDistanceToCentre > 0) {
				// move piece towards nearest free space
				xSnap = closestPiece.getXOffsetFromTarget();
				ySnap = closestPiece.getYOffsetFromTarget();
				if (closestPiece.getCentreX() > g.right) {
					xSnap -= (closestPiece.getCentreX() - g.right);
				} else if (closestPiece.getCentreX() < g.left) {
					xSnap += (g.left - closestPiece.getCentreX());
				}
				if (closestPiece.getCentreY() > g.bottom) {
					ySnap -= (closestPiece.getCentreY() - g.bottom);
				} else if (closestPiece.getCentreY() < g.top) {
					ySnap += (g.top - closestPiece.getCentreY());
				}
				performRescue = true;
			}
		}

		// Lay out each piece at its new location, translated back to where it is drawn now
		final int xTarget = xSnap, yTarget = ySnap;
		final boolean moveToTarget = performRescue;
		// Layout margins move by dx while a translation of -dx keeps each view drawn where it is,
		// so nothing jumps before animateToRest slides the translation back to zero.
		forEachPiece(p -> {
			final int dx, dy;
			if (moveToTarget) {
				// Correctly assembled members share the same origin, so they all get the same dx.
				dx = xTarget - p.getXOffsetFromTarget(); dy = yTarget - p.getYOffsetFromTarget();
			} else {dx = dy = 0;}
			final FrameLayout.LayoutParams params  = (FrameLayout.LayoutParams)p.getLayoutParams();
			params.leftMargin = (int)p.getX() + dx;
			params.topMargin = (int)p.getY() + dy;
			p.setLayoutParams(params);
			p.setTranslationX(-dx);
			p.setTranslationY(-dy);
			// the resting position, which the saved board keeps, moves with the snap or rescue
			p.restX += dx;
			p.restY += dy;
			final PuzzlePieceView mt = (PuzzlePieceView)p.getTag();
			if (mt != null) {
				final FrameLayout.LayoutParams dParams  =(FrameLayout.LayoutParams)mt.getLayoutParams();
				dParams.leftMargin = (int)mt.getX() + dx;
				dParams.topMargin = (int)mt.getY() + dy;
				mt.setLayoutParams(dParams);
				mt.setTranslationX(-dx);
				mt.setTranslationY(-dy);
			}
		});

		final boolean wasLinked = linked;
		if (performRescue) {
			final PuzzlePieceView pieceOrigin = this;
			final int roughness = touchDistance;
			// Animate the chain from where it is drawn onto its new layout
			pieceOrigin.post(() -> pieceOrigin.animateToRest(pieceOrigin, roughness, wasLinked));
		}
		return wasLinked;
	}

	/**
	 * Pulls a chain whose pieces all lie outside the bounds back in by shifting it until the
	 * closest piece's centre sits on the nearest edge; a chain with any centre inside is left
	 * alone.
	 */
	void snapToRect(final Rect bounds) {
		final int xUnit = (bounds.width() / 2), xScale = (bounds.height() / 2);
		PuzzlePieceView nearestPiece = this; // Most favourite first-piece of rotating set
		PuzzlePieceView eachPiece = this;
		int minDistanceToCentre = Integer.MAX_VALUE;
		do {
			final int xe = Math.max(Math.abs(bounds.centerX() - eachPiece.getCentreX()) - xUnit, 0);
			final int ye = Math.max(Math.abs(bounds.centerY() - eachPiece.getCentreY()) - xScale, 0);
			final int dist = xe * xe + ye * ye;
			if (dist < minDistanceToCentre) {
				nearestPiece = eachPiece;
				minDistanceToCentre = dist;
			}
			eachPiece = eachPiece.nextPiece;
		} while (eachPiece != this && minDistanceToCentre > 0);
		if (minDistanceToCentre > 0) {
			// move piece towards nearest free space
			int rescueAdjustX = 0;
			if (nearestPiece.getCentreX() > bounds.right) {
				rescueAdjustX = -(nearestPiece.getCentreX() - bounds.right);
			} else if (nearestPiece.getCentreX() < bounds.left) {
				rescueAdjustX = (bounds.left - nearestPiece.getCentreX());
			}
			int rescueAdjustY = 0;
			if (nearestPiece.getCentreY() > bounds.bottom) {
				rescueAdjustY = -(nearestPiece.getCentreY() - bounds.bottom);
			} else if (nearestPiece.getCentreY() < bounds.top) {
				rescueAdjustY = bounds.top - nearestPiece.getCentreY();
			}
			nearestPiece.shiftChain(rescueAdjustX, rescueAdjustY);
		}
	}

	/**
	 * The action runs at least once; nextOf is read after it, so an action that relinks p changes
	 * the rest of the walk.
	 */
	void forEachPiece(final PieceAction act) {
		// iterate through circular linked list of chained pieces
		PuzzlePieceView p = this;
		do {
			act.apply(p);
			p = nextOf(p);
		} while (p != this);
	}

	public void fillOrigin(final Point origin) {
		piece.getCenter(origin);
	}

	/**
	 * Union of the model bounds of every chain member, in picture coordinates.
	 */
	void unionBounds(final Rect bounds) {
		bounds.set(piece.bounds);
		for (PuzzlePieceView p = nextPiece; p != this; p = p.nextPiece) {
			bounds.union(p.getPuzzlePiece().bounds);
		}
	}

	/**
	 * layoutAgainst and setChainVisibility make the views visible again.
	 */
	public void hideChain() {
		setChainVisibility(View.INVISIBLE);
	}

	/**
	 * Only a lone piece that is not locked counts as movable.
	 */
	public boolean canMove() {
		return !chainLocked && !isChained();
	}

	public boolean isChainLocked() {
		return chainLocked;
	}

	public boolean isUnchained() {
		return this == nextPiece;
	}

	/**
	 * Removes every chain member and its depth view from this view's parent, on the assumption
	 * that the whole chain shares it; a detached view removes nothing.
	 */
	public void removeFromParent() {
		final ViewGroup vg = (ViewGroup)getParent();
		if (vg != null) {
			// Dual views of each piece must be removed in sync.
			forEachPiece(p -> {
				vg.removeView(p);
				final View mt = (View)p.getTag();
				if (mt != null) {
					vg.removeView(mt);
				}
			});
		}
	}


	/**
	 * Unlinking first means only this piece and its depth view leave the board.
	 */
	public void detach() {
		unlink();
		removeFromParent();
	}

	/**
	 * E.g. 270 becomes 0.
	 */
	public void rotateClockwise() {
		setRotationDegrees((orientation + 90) % 360);
	}

	/**
	 * Face and depth views are turned together, but only the face's model piece is rotated.
	 */
	void setRotationDegrees(final int degrees) {
		forEachPiece(p -> {
			p.getPuzzlePiece().setRotation(degrees);
			p.orientation = degrees; // model piece and view rotated in sync
			p.setRotation(degrees);
			p.invalidate();
			final PuzzlePieceView bPiece = (PuzzlePieceView)p.getTag();
			if (bPiece != null) {
				bPiece.orientation = degrees;
				bPiece.setRotation(degrees);
				bPiece.invalidate();
			}
		});
	}

	/**
	 * Each member is placed relative to this piece at the given position.
	 */
	void layoutChain(final int xPosition, final int yPosition) {
		final PuzzlePieceView origin = this;
		forEachPiece(p -> origin.layoutAgainst(xPosition, yPosition, p));
	}

	public int getChainCount() {
		int result = 1;
		for (PuzzlePieceView p = nextPiece; p != this; p = p.nextPiece) {
			++result;
		}
		return result;
	}

	void setChainLocked(final boolean to) {
		forEachPiece(p -> p.chainLocked = to);
	}

	/**
	 * Crosses the links of this ring's last node and the other ring's last node; e.g. rings T,A
	 * and L,B become T,A,L,B. A single node is its own last node, and this is returned so drop can
	 * accumulate rings.
	 */
	PuzzlePieceView mergeChain(final PuzzlePieceView link) {
		if (link != null) {
			// Ensure not merging two nodes in same chain
			PuzzlePieceView p = this;
			do {
				if (p == link) {
					return this;
				}
				p = p.nextPiece;
			} while (p != this);
			// Splice chains into one
			p = nextPiece;
			while (p.nextPiece != this) {
				p = p.nextPiece;
			}
			PuzzlePieceView nP = link.nextPiece;
			while (nP.nextPiece != link) {
				nP = nP.nextPiece;
			}
			p.nextPiece = link;
			nP.nextPiece = this;
		}
		return this;
	}

	/**
	 * Finds the predecessor so it can skip this node, which then becomes a chain of one.
	 */
	public void unlink() {
		if (this != nextPiece) {
			PuzzlePieceView p = nextPiece;
			while (p.nextPiece != this) {
				p = p.nextPiece;
			}
			p.nextPiece = nextPiece;
			nextPiece = this;
		}
	}

	@SuppressLint("ResourceType")
	int getBaseId() {
		return getId() & 0xffff;
	}

	@Override
	public JigsawPiece getPuzzlePiece() {
		return piece;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	float getRestingX() {
		return unrotateX(restX);
	}
	float getRestingY() {
		return unrotateY(restY);
	}
	/**
	 * Depth views sit bevelRadius right of their face's target.
	 */
	int getTargetDx() {
		return isDepth
		       ? piece.getLeft()+JigsawBoard.bevelRadius
		       : piece.getLeft();
	}
	/**
	 * And shadowOffset below it.
	 */
	int getTargetDy() {
		return isDepth
		       ? piece.getTop() + JigsawBoard.shadowOffset
		       : piece.getTop();
	}
	float getTrueX() {
		return unrotateX(super.getX());
	}
	float getTrueY() {
		return unrotateY(super.getY());
	}
	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (fillDrawable != null) {
			fillDrawable.jumpToCurrentState();
		}
	}

	/**
	 * The fill drawable always covers the whole view.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (fillDrawable != null) {
			fillDrawable.setBounds(0, 0, w, h);
		}
	}

	/**
	 * A rejected down returns false, so the view gets no further events of that gesture; later
	 * events of an accepted gesture all reach the detector.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (gestureDetector == null) {
			return false;
		}
		final boolean accept;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// only accept touches landing on the piece shape
			final int x = (int)event.getX();
			final int y = (int)event.getY();
			if (AppConfig.defaults.easyMode) {
				accept = piece.hasPixelNear(x, y, touchSlop);
			} else {
				accept = !isChainLocked() && piece.hasPixelNear(x, y, touchSlop);
			}
		} else {
			accept = true;
		}
		return accept && gestureDetector.onTouchEvent(event);
	}

	/**
	 * Depth views are added first, so they lie below every face of the chain.
	 */
	void addToGroup(final ViewGroup group) {
		// depth views go below the face views
		forEachPiece(p -> {
			if (p.getTag() != null) {
				group.addView((View)p.getTag());
			}
		});
		forEachPiece(group::addView);
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		if (super.verifyDrawable(who) || fillDrawable != null && who == fillDrawable) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Passes the pressed state on to the fill, which is how presses show up.
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (fillDrawable != null) {
			final int[] state = getDrawableState();
			fillDrawable.setState(state);
			invalidate();
		}
	}

	@Override
	public void draw(final Canvas canvas) {
		// A ShapeDrawable overlay is drawn only while pressed; a ripple is always drawn because it
		// also holds the piece bitmap.
		super.draw(canvas);
		if (fillDrawable != null) {
			if (fillDrawable instanceof ShapeDrawable) {
				if (isPressed()) {
					fillDrawable.draw(canvas);
				}
			} else {
				fillDrawable.draw(canvas);
			}
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		final ActivityJigsaw activity = (ActivityJigsaw)this.activity;
		final Rect bounds = pieceBounds;
		bounds.set(piece.bounds);
		final Rect offsets = offsetBounds;
		offsets.set(bounds);
		offsets.offsetTo(0,0);
		final Bitmap faceBitmap = piece.getBitmap();
		// The face copies its mask and fills it from the picture region at its board position; the
		// depth view draws its bitmap with the superclass's tilePaint.
		if (!isDepth) {
			canvas.drawBitmap(faceBitmap, offsets, offsets, srcPaint); // render alpha-mask from frame
			canvas.drawBitmap(activity.pictureBitmap, bounds, offsets, srcInPaint); // punch alpha-masked piece from picture
		} else {
			canvas.drawBitmap(faceBitmap, offsets, offsets, tilePaint); // render bevel glyph to bevel canvas
		}
	}
}
