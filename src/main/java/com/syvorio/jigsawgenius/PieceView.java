/*
 * Draws one jigsaw piece as its own view, filled either with its region of the puzzle picture or,
 * when flipped, with the frame bitmap. onMeasure must run first: it sets scaleBy from the largest
 * cutter size plus bevel and shadow margins, and sizes the view for the piece's orientation.
 * onDraw then centres the scaled piece and draws the piece's alpha bitmap with SRC. It then draws
 * the picture or frame with SRC_IN, so only pixels inside the piece's shape remain.
 */
package com.syvorio.jigsawgenius;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;

public final class PieceView extends PuzzlePieceView2
{

    /** Paint that copies source pixels, with anti-aliasing */
    private final static Paint srcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Paint used as an alpha 'stencil' for images, with anti-aliasing */
    private final static Paint srcInPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    static
    {
        // SRC overwrites the destination, laying down the piece's alpha shape exactly.
        srcPaint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC) );
        // SRC_IN keeps source pixels only where the destination already has alpha, so the shape
        // drawn first acts as the stencil.
        srcInPaint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_IN) );
    }

    /** Rectangle to re-use */
    private static final Rect tmpRect = new Rect();

    private final Activity activity;
    private float scaleBy;
    private final boolean flipped;

    @Override
    public int getOrientation()
    {
        return orientation;
    }

    public float getScaleBy()
    {
        return this.scaleBy;
    }

    public PieceView( Activity context, JigsawPiece piece, boolean flipped )
    {
        super( context, piece );
        this.activity = context;
        this.flipped = flipped;
        setBackgroundResource( 0 );
        setSoundEffectsEnabled( false );
        setSaveEnabled( false );
        // preferred orientation
        this.orientation = piece.getRotation();
        super.setRotation( this.orientation );
        setLayerType( View.LAYER_TYPE_SOFTWARE, null );
        // Keeps the low 16 bits of the group and sets bit 16, so group 3 gives 0x10003 and group 0
        // still gives a non-zero id.
        setId( (piece.getGroup() & 0x0000FFFF) | 0x00010000 );
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );
        ActivityJigsaw activityJigsaw = (ActivityJigsaw)this.activity;
        int layerSave = canvas.save();
        // The margin is split evenly, e.g. a 120px-wide view with a 100px piece at scale 1 gives
        // dx = 10.
        int dx = (int)((getWidth() - (this.piece.getWidth()* this.scaleBy)) * 0.5f);
        int dy = (int)((getHeight() - (this.piece.getHeight()* this.scaleBy)) * 0.5f);
        if ( this.flipped )
        {
            // adjust for bevel and shadow offsets depending on orientation
            int bevelSize = (int)(JigsawBoard.bevelRadius * this.scaleBy);
            int shadowSize = (int)(JigsawBoard.shadowOffset * this.scaleBy);
            // The bevel/shadow pair turns with the piece: each 90° step swaps the axes and flips a
            // sign, and any other orientation gets no offset.
            switch ( this.orientation )
            {
                case 0:
                    dx += bevelSize;
                    dy += shadowSize;
                    break;
                case 90:
                    dx += shadowSize;
                    dy -= bevelSize;
                    break;
                case 180:
                    dx -= bevelSize;
                    dy -= shadowSize;
                    break;
                case 270:
                    dx -= shadowSize;
                    dy += bevelSize;
                    break;
                default:
                    break;
            }
        }
        canvas.translate( dx, dy );
        // Scaling is skipped when scaleBy is exactly 1.
        if ( Float.compare(1f,this.scaleBy) != 0 )
        {
            canvas.scale( this.scaleBy, this.scaleBy );
        }
        // copy the source rectangle, and reset left and top for drawing from destination position
        Rect bounds = this.piece.bounds;
        Rect rect = tmpRect;
        rect.set( bounds );
        // The destination rect is piece-local, starting at the origin after the translate above.
        rect.offsetTo( 0, 0 );
        // draw the piece shape as the base layer
        canvas.drawBitmap( this.piece.getBitmap(), rect, rect, srcPaint );
        // draw canvas bitmap onto the canvas as an alpha-'stencil'
        if ( this.flipped )
        {
            canvas.drawBitmap( activityJigsaw.frameBitmap, rect, rect, srcInPaint );
        }
        else
        {
            // The picture is read from the piece's board bounds, while the frame above is read
            // from the origin-based rect.
            canvas.drawBitmap( activityJigsaw.pictureBitmap, bounds, rect, srcInPaint );
        }

        // Undoes the translate and scale so the canvas returns to the state the superclass left.
        canvas.restoreToCount( layerSave );
    } //onDraw

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        // calculate internal scaling
        final int sizeLimit = Math.min( View.getDefaultSize(5000,widthMeasureSpec), View.getDefaultSize(5000,heightMeasureSpec) ) - 2;
        // The required size is the cutter size plus the larger of bevel and shadow on both sides.
        // scaleBy never exceeds JigsawBoard.scale.
        int sizeRequired = JigsawBoard.cutterCache.max() + Math.max(JigsawBoard.bevelRadius, JigsawBoard.shadowOffset) * 2;
        // For example, sizeLimit 300 with cutter max 140 and margins max(5, 4) * 2 gives 300 / 150
        // = 2.0, then capped by JigsawBoard.scale.
        this.scaleBy = Math.min( sizeLimit / (float)sizeRequired, JigsawBoard.scale );
        // find ideal size, including shadow and highlights (possibly on opposite edges)
        int legitSize;
        int legitHeight;
        if ( this.orientation == 0 || this.orientation == 180 )
        {
            // For example, width 100, bevel 5 and scaleBy 1.5 give floor(110 * 1.5) + 2 = 167.
            int reqdWidth = (int)Math.floor( (this.piece.getWidth() + JigsawBoard.bevelRadius * 2) * this.scaleBy ) + 2;
            int reqdHeight = (int)Math.floor( (this.piece.getHeight() + JigsawBoard.shadowOffset * 2) * this.scaleBy ) + 2;
            int minWidth = reqdWidth;
            int minHeight = reqdHeight;
            // resolveSize uses an exact spec as given and caps the wanted size under an at-most
            // spec.
            legitSize = View.resolveSize(minWidth, widthMeasureSpec);
            legitHeight = View.resolveSize(minHeight, heightMeasureSpec);
        }
        else
        {
            // At 90 or 270 degrees the piece's axes swap, so a square view is sized to fit the
            // larger of the two rotated extents.
            int shortSide = Math.max( (int)Math.floor( (this.piece.getWidth() + JigsawBoard.shadowOffset * 2) * this.scaleBy ) + 2,
                                      (int)Math.floor( (this.piece.getHeight() + JigsawBoard.bevelRadius * 2) * this.scaleBy ) + 2 );
            int minWidth = shortSide;
            int minHeight = shortSide;
            legitSize = View.resolveSize(minWidth, widthMeasureSpec);
            legitHeight = View.resolveSize(minHeight, heightMeasureSpec);
        }
        setMeasuredDimension( legitSize, legitHeight );
    } //onMeasure

}
