/*
 * Finds jigsaw piece rectangles by scanning the alpha of cutter mask images. initialize draws each
 * cutter resource into an alpha-only bitmap and copies it into a byte mask of one byte per pixel;
 * collectPieces then samples that mask along a few rows, and findPieceBounds grows each opaque hit
 * into a bounding box that is stored as a piece. cutterCache ends up holding the largest piece
 * width and height seen across all cutters. The mask exists only during initialize and is dropped
 * afterwards.
 */
package com.syvorio.jigsawgenius;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import app.util.BitmapDecoder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class MaskPieceRenderer extends JigsawBoard
{
    /**
     * SRC transfer mode replaces the bitmap's alpha with each new cutter rather than blending it
     * with the previous one.
     */
    private static final Paint maskPaint;
    private byte[] mask = null;

    MaskPieceRenderer( Context context, CutterCollection.Cutter settings )
    {
        super( context, settings );
    }

    /**
     * Oval cutters are sampled every third row from row 3; other cutters are sampled once per band
     * at the band's middle, e.g. height 600 with 4 down pieces gives rows 75, 225, 375 and 525.
     * Columns are sampled every third pixel.
     */
    private void collectPieces()
    {
        float startRow;
        float rowHeight;
        if ( settings.ovalCutter ) //circular or elliptical
        {
            startRow = 3;
            rowHeight = 3;
        }
        else
        {
            rowHeight = ( float )height / settings.downPieces;
            startRow = rowHeight / 2;
        }

        JigsawPiece piece;
        for ( float rowPos = startRow; ( int )rowPos < height; rowPos += rowHeight )
        {
            int y = ( int )rowPos;
            int row = width * y;
            for ( int x = 0; x < width; x += 3 )
            {
                // -1 is the signed form of 0xFF, a fully opaque pixel, so partly transparent edges
                // never start a piece.
                if ( mask[row + x] == -1 /*0xFF*/ )
                {
                    piece = findPieceBounds( x, y );
                    pieces[index++] = piece;
                    Rect bounds = piece.bounds;
                    if ( cutterCache.width < bounds.width() )
                    {
                        cutterCache.width = bounds.width();
                    }
                    if ( cutterCache.height < bounds.height() )
                    {
                        cutterCache.height = bounds.height();
                    }

                    //clear the piece from the next scanned row down, so it is not found again
                    for ( int r = ( int )( rowPos + rowHeight ); r < bounds.bottom; r++ )
                    {
                        int rowToClear = width * r;
                        Arrays.fill( mask, rowToClear + bounds.left, rowToClear + bounds.right, ( byte )0x00 );
                    }
                    // Jumping to the right edge stops this piece from being found again on the
                    // same row, just as the clearing above does for lower sampled rows.
                    x = bounds.right;
                }
            }
        }
    }

    /**
     * Starts from the non-zero run through (x, y), extends it vertically through the run's centre
     * column, then widens the box while the line just outside any side holds a non-zero byte
     * within the box's span, repeating until no side moves. This takes in tabs that stick out past
     * the first estimate, and the four bounds are inclusive pixel positions.
     */
    private JigsawPiece findPieceBounds( int x, int y )
    {
        int left;
        int right;
        int top;
        int bottom;

        int row = width * y;

        //first, find horizontal piece limits starting from the given point
        for ( left = x; left >= 0; left-- )
        {
            if ( mask[row + left] == 0x00 )
            {
                break;
            }
        }
        // The loop stops on the first zero or at -1, so stepping back by one gives the leftmost
        // non-zero column; right, top and bottom mirror this.
        left++;
        for ( right = x + 1; right < width; right++ )
        {
            if ( mask[row + right] == 0x00 )
            {
                break;
            }
        }
        right--;

        //second, find vertical piece limits starting from the centre of found horizontal limits
        int pieceCentre = (left + right) / 2;
        for ( top = y; top >= 0; top-- )
        {
            if ( mask[(width * top) + pieceCentre] == 0x00 )
            {
                break;
            }
        }
        top++;
        for ( bottom = y + 1; bottom < height; bottom++ )
        {
            if ( mask[(width * bottom) + pieceCentre] == 0x00 )
            {
                break;
            }
        }
        bottom--;

        boolean growing = true;
        //expand the bounds while a neighbouring line still touches the piece
        while ( growing )
        {
            growing = false;
            while ( top > 0 )
            {
                row = width * (top - 1);
                int i;
                for ( i = left; i <= right && mask[row + i] == 0; i++ )
                {
                }
                if ( i > right ) //line above is empty
                {
                    break; //no more moves watching at top
                }
                top--;
                growing = true;
            }

            while ( bottom + 1 < height )
            {
                row = width * (bottom + 1);
                int i;
                for ( i = left; i <= right && mask[row + i] == 0; i++ )
                {
                }
                if ( i > right )
                {
                    break; //no more moves watching at bottom
                }
                bottom++;
                growing = true;
            }

            while ( left > 0 )
            {
                int col = width * top + left - 1;
                int i;
                for ( i = top; i <= bottom && mask[col] == 0; i++ )
                {
                    col += width;
                }
                if ( i > bottom )
                {
                    break; //no more moves watching at left side
                }
                left--;
                growing = true;
            }

            while ( right + 1 < width )
            {
                int col = width * top + right + 1;
                int i;
                for ( i = top; i <= bottom && mask[col] == 0; i++ )
                {
                    col += width;
                }
                if ( i > bottom )
                {
                    break; //no more moves watching at right side
                }
                right++;
                growing = true;
            }
        }

        return new JigsawPiece( left, top, right, bottom, mask );
    }

    @Override
    public void clear()
    {
        super.clear();
    }

    /**
     * Resets the piece count and the largest-size tracker, then scans every cutter in turn, so the
     * pieces from all cutters go into one pieces array.
     */
    @Override
    protected void initialize( Context context )
    {
        fromCutters = false;
        int SIZE = width * height;
        index = 0;
        cutterCache.set( 0, 0 );
        JigsawPiece.configure( width, height, settings );

        mask = new byte[SIZE];
        ByteBuffer dst = ByteBuffer.wrap( mask );

        Bitmap bm = Bitmap.createBitmap( width, height, Bitmap.Config.ALPHA_8 );
        bm.setHasAlpha( true );
        bm.setDensity( Bitmap.DENSITY_NONE );

        Canvas canvas = new Canvas( bm );
        Bitmap work = null;
        for ( int cutter : settings.getCutterResIds( context ) )
        {
            // The previously decoded bitmap is passed back in, and only the last one is recycled
            // after the loop.
            work = BitmapDecoder.decodeResource( context, cutter, width, height, Bitmap.Config.ARGB_8888, work );
            canvas.drawBitmap( work, 0f, 0f, MaskPieceRenderer.maskPaint );
            ( ( Buffer )dst ).position( 0 );

            // The buffer is rewound first, so each copy overwrites the mask from index 0 before
            // the scan.
            bm.copyPixelsToBuffer( dst );
            collectPieces();
        }

        if ( work != null )
        {
            work.recycle();
        }
        bm.recycle();
        // Dropping the mask frees its width * height bytes once all pieces are found.
        mask = null;
        JigsawPiece.clearBuffer();
    }

    static
    {
        maskPaint = new Paint();
        maskPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC ) );
    }
}
