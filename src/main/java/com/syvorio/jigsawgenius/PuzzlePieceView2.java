package com.syvorio.jigsawgenius;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base view for a puzzle piece; all pieces share one tiled paint.
 */
public abstract class PuzzlePieceView2 extends View
{

    /** Receives touch events and drag deltas from a piece view. */
	public interface PieceTouchListener
	{
        boolean onDrag(PuzzlePieceView2 pView, View dragView, MotionEvent e, float xDelta, float yDelta);

        boolean onTouch(PuzzlePieceView2 pView, View tview, MotionEvent event);
	}

	JigsawPiece piece = null;
    int orientation = 0;
    private static Bitmap tileBitmap;
    static Paint tilePaint = null;

	/** Wraps the given puzzle-piece model. */
	PuzzlePieceView2(Context context, JigsawPiece obj)
	{
        super(context);

		piece = obj;
        // The tiled paint is shared by every piece and created only once
        if(tilePaint == null) {
            tileBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ts_whiteboard);
            tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Both axes repeat, so the texture fills a piece of any size without stretching.
            BitmapShader shader = new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            tilePaint.setShader(shader);
        }
	}

    /** Returns the current orientation. */
	public int getOrientation()
	{
        return orientation;
	}

    /** Returns the backing puzzle-piece model. */
	public JigsawPiece getPuzzlePiece()
	{
		return piece;
	}
}
