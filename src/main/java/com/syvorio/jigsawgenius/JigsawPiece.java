package com.syvorio.jigsawgenius;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import app.util.BitArray;

import java.nio.ByteBuffer;
import java.util.BitSet;

/** Represents a single piece in a jigsaw, including its position, shape and neighbours */
public final class JigsawPiece implements Comparable
{

    private static final Rect scratchRect = new Rect();
    private static byte[] pixelBuffer;

    private static int boardHeight;
    private static int boardWidth;
    private static int pieceCount;
    private static int columns;
    private static float columnWidth;
    private static int rows;
    private static float rowHeight;

    final Rect bounds;

    /**
     * The bit set is sized from the static piece count when the piece is created, so configure
     * must run before pieces are built.
     */
    private final BitSet neighbours = new BitSet( pieceCount );

    private final int width;
    private final int height;
    private final BitArray mask;
    private final int orientation;
    int rotation = 0;
    private final Bitmap bitmap;
    private boolean edge;
    private int group;
    float scale;

    /** An instance constructor for this class */
    JigsawPiece( int minX, int minY, int maxX, int maxY, byte[] framePixels )
    {
        // The max coordinates are inclusive, so 1 is added. For example, minX 10 and maxX 19 give
        // a width of 10.
        this.bounds = new Rect( minX, minY, maxX + 1, maxY + 1 );
        this.width = this.bounds.width();
        this.height = this.bounds.height();
        this.orientation = 0;
        this.mask = new BitArray( this.width * this.height );
        this.bitmap = extractBitmap( framePixels );
    } //ctor

    /** Returns the index of a piece from a list that contains the given point, or -1 if none */
    private static int findAt( final JigsawPiece[] pieces, final int x, final int y )
    {
        for ( int i = 0 ; i < pieces.length ; ++i )
        {
            final JigsawPiece piece = pieces[ i ];
            if ( piece.containsPoint( x, y ) )
            {
                return i;
            }
        }
        return -1;
    } //findAt

    /** Returns true if this piece contains the given point */
    private boolean containsPoint( int x, int y )
    {
        // The point is converted to piece-local coordinates before the mask is tested.
        return this.bounds.contains( x, y ) && isOpaque( x - getLeft(), y - getTop() );
    }

    /** Returns true if the pixel in this piece's mask at given co-ordinates is opaque */
    private boolean isOpaque( int x, int y )
    {
        return x >= 0 && x < this.width && y >= 0 && y < this.height
                && this.mask.get( (y * this.width) + x );
    }

    /** Links the pieces found at each pair of scaled connection points as neighbours */
    static void linkNeighbours(JigsawPiece[] pieces, int[] connections,
                               float xScaleRatio, float yScaleRatio )
    {
        if ( connections == null )
        {
            return;
        }
        // Connections come in groups of four: point A x, y, then point B x, y, each scaled. The
        // length must be a multiple of 4. Pairs that fall outside the pieces or inside one piece
        // are ignored.
        for ( int i=0; i < connections.length; i+=4 )
        {
            int pieceA = findAt( pieces,
                    (int)(connections[ i     ] * xScaleRatio),
                    (int)(connections[ i + 1 ] * yScaleRatio) );
            int pieceB = findAt( pieces,
                    (int)(connections[ i + 2 ] * xScaleRatio),
                    (int)(connections[ i + 3 ] * yScaleRatio) );
            if ( pieceA != -1 && pieceB != -1
                    && pieceA != pieceB )
            {
                pieces[ pieceA ].neighbours.set( pieceB );
                pieces[ pieceB ].neighbours.set( pieceA );
            }
        }
    } //linkNeighbours

    /** Links all pieces that are neighbours of each other, then marks the edge pieces */
    static void findNeighbours( JigsawPiece[] pieces, float snapDistance )
    {
        // Each pair is tested once, with j below i, and both sides are marked so the relation
        // stays symmetric.
        for ( int i = 1; i < pieces.length; ++i )
        {
            final JigsawPiece piece = pieces[ i ];
            for ( int j = 0; j < i; ++j )
            {
                if ( piece.isNeighbour( pieces[ j ], snapDistance ) )
                {
                    piece.neighbours.set( j );
                    pieces[ j ].neighbours.set( i );
                }
            }
        }
        for ( JigsawPiece piece : pieces )
        {
            piece.edge = piece.computeEdge( pieces );
        }
    } //findNeighbours

    /** Returns true if this piece lies on the edge of the board */
    private boolean computeEdge(JigsawPiece[] pieces) {
        // A piece with fewer than four neighbours is an edge. Otherwise it is probed 8 px outside
        // the midpoint of each side, and any empty probe marks an edge.
        if (neighbours.cardinality() < 4) {
            return true;
        }
        final Rect rect = scratchRect;
        rect.set(bounds);

        // Grow rect in every direction by 8px. If there is any empty space for this rect,
        // this piece is on the edge.
        rect.inset(-8, -8);
        if ( -1 == findAt( pieces, rect.centerX(), rect.top    ) ) return true;
        if ( -1 == findAt( pieces, rect.centerX(), rect.bottom -1) ) return true;
        if ( -1 == findAt( pieces, rect.left, rect.centerY() ) ) return true;
        if ( -1 == findAt( pieces, rect.right - 1, rect.centerY() ) ) return true;
        return false;
    }

    /** Returns a bitmap representing the frame shape for this piece */
    private Bitmap extractBitmap( byte[] framePixels )
    {
        // Alpha-only bitmap extracted from frame pixels
        final int bufferSize =  this.width * this.height;
        // creating or re-using the pixel buffer
        if ( pixelBuffer == null || pixelBuffer.length < bufferSize)
        {
            // The shared buffer grows with a third extra so slightly larger pieces reuse it.
            // clearBuffer releases it.
            pixelBuffer = new byte[ bufferSize + bufferSize / 3 ];
        }

        // convert the frame-pixel array into an alpha pixel array
        this.mask.setAll(); // assume all in mask
        for ( int source, target = 0, y = this.bounds.top; y < this.bounds.bottom; ++y )
        {
            // framePixels has one byte per board pixel, row-major, so each row starts at y times
            // boardWidth plus left.
            source = ( y * boardWidth ) + this.bounds.left;
            for ( int x = this.bounds.left; x < this.bounds.right; ++x, ++source, ++target )
            {
                pixelBuffer[ target ] = framePixels[ source ];
                // A zero byte is outside the piece and clears that mask bit. Every other value
                // counts as opaque.
                if ( framePixels[ source ] == 0 )
                {
                    this.mask.clear( target );
                }
            }
        }

        final Bitmap.Config bmapConfig = Bitmap.Config.ALPHA_8;
        final Bitmap bmap = Bitmap.createBitmap( this.width, this.height, bmapConfig );
        bmap.setDensity( Bitmap.DENSITY_NONE );
        bmap.setHasAlpha( true );
        // The bitmap is ALPHA_8, one byte per pixel, filled from the first width times height
        // bytes copied above.
        bmap.copyPixelsFromBuffer( ByteBuffer.wrap(pixelBuffer) );
        return bmap;
    } //extractBitmap

    /** Returns true if the given piece is a neighbour of this one */
    private boolean isNeighbour(JigsawPiece piece, float snapDistance) {

        // Inflate the other piece's bounds. If intersection with us, we have at least one
        // common pixel. But they are neighbours only if their centers are in each other.
        final Rect r = scratchRect;
        r.set(piece.bounds);
        // The other piece's bounds are grown by five times the snap distance before the overlap
        // test.
        r.inset((int)(-5.0f * snapDistance), (int)(-5.0f * snapDistance));

        if (!r.intersect(bounds)) {
            return false;
        }

        // pieceCenterX and pieceCenterY hold this piece's centre, and myCenterX and myCenterY hold
        // the other piece's centre.
        final int pieceCenterX = bounds.centerX();
        final int pieceCenterY = bounds.centerY();
        final int myCenterX = piece.bounds.centerX();
        final int myCenterY = piece.bounds.centerY();


        // The pieces are neighbours when each centre lies strictly inside the other's span on one
        // axis, meaning they are stacked or side by side.
        if ((myCenterX < this.bounds.right && myCenterX > this.bounds.left)
                && (pieceCenterX < piece.bounds.right && pieceCenterX > piece.bounds.left)) {
            return true;
        }
        if ((myCenterY < this.bounds.bottom && myCenterY > this.bounds.top)
                && (pieceCenterY < piece.bounds.bottom && pieceCenterY > piece.bounds.top)) {
            return true;
        }

        return false;
    }

    void getCenter( Point point) {
        point.set(bounds.width() / 2, bounds.height() / 2);
    }
    int getCenterX() {
        return bounds.centerX();
    }
    int getCenterY() {
        return bounds.centerY();
    }
    public int getHeight() {
        return height;
    }
    int getLeft() {
        return bounds.left;
    }
    public int getRotation() {
        return rotation;
    }
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
    int getTop() {
        return bounds.top;
    }
    public int getWidth() {
        return width;
    }

    int getGroup() {
        return group;
    }
    void setGroup(int group) {
        this.group = group;
    }

    static void configure( final int width, final int height,
                           final CutterCollection.Cutter cutter )
    {
        boardWidth = width;
        boardHeight = height;
        pieceCount = cutter.noOfPieces;
        columns = cutter.acrossPieces;
        rows = cutter.downPieces;
        // This must run before pieces are created or compared, since the neighbour size and the
        // row and column sizes come from here.
        columnWidth = width / (float)columns;
        rowHeight = height / (float)rows;
    } //configure

    /** Returns true if this piece has an opaque pixel at, or the given range around, the given point */
    boolean hasPixelNear( final int left, final int top, final int range )
    {
        boolean wasFound = false;
        for ( int y = top - range; y <= top + range; y += Math.max( range, 1 ) )
        {
            for ( int x = left - range; x <= left + range; x += Math.max( range, 1 ) )
            {
                if ( this.isOpaque(x,y) )
                {
                    wasFound = true;
                    break;
                }
            }
            if ( wasFound )
            {
                break;
            }
        }
        return wasFound;
    } //hasPixelNear

    /** Returns the total count of pieces on the board */
    static int getPieceCount()
    {
        return pieceCount;
    }

    /** Returns the largest dimension of the board */
    static int maxDimension()
    {
        return Math.max(boardHeight, boardWidth);
    } //maxDimension

    /** Instance method to compare itself to another piece in terms of position, for sorting */
    public int compareByPosition( JigsawPiece other )
    {
        // get the row in which this piece is found
        int myRow = (int)(this.bounds.exactCenterY() / rowHeight);
        int otherRow = (int)(other.bounds.exactCenterY() / rowHeight);
        if ( myRow == otherRow )
        {
            // same row then compare column positions
            int myColumn = (int)(this.bounds.exactCenterX() / columnWidth);
            int otherColumn = (int)(other.bounds.exactCenterX() / columnWidth);
            return Integer.compare( myColumn, otherColumn );
        }
        return (myRow < otherRow) ? -1 : 1;
    } //compareByPosition

    /** Makes it work with Collections.sort */
    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(Object other)
    {
        return compareByPosition( (JigsawPiece) other );
    }

    BitSet getNeighbours() { return this.neighbours; }

    /** Calculate the distance between this piece and another */
    int distanceTo(JigsawPiece piece)
    {
        int dx = this.getCenterX() - piece.getCenterX();
        int dy = this.getCenterY() - piece.getCenterY();
        // The distance is truncated to an int, so a distance of 2.9 returns 2.
        return (int)Math.sqrt(dx * dx + dy * dy);
    } //distanceTo

    /** Calculate the distance between this piece and another point */
    int distanceToPoint(int x, int y)
    {
        int dx = this.getCenterX() - x;
        int dy = this.getCenterY() - y;
        return (int)Math.sqrt(dx * dx + dy * dy);
    } //distanceToPoint

    Bitmap getBitmap() {
        return bitmap;
    }

    boolean isEdge() { return this.edge; }

    static void clearBuffer() { pixelBuffer = null; }

}
