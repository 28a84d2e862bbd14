package com.syvorio.jigsawgenius;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces out the items of a RecyclerView scrolling either horizontally or vertically.
 */
public final class SpacingItemDecoration
    extends RecyclerView.ItemDecoration
{
    private final Orientation orientation;

    // When centred, the outer edges of the first and last items get half the list width plus 90 px
    private final boolean centered;

    private final int halfSpacing;

    private final int endSpacing;

    /** Creates a decoration applying {@code spacing} px around items in {@code orientation}. */
    public SpacingItemDecoration(final Orientation orientation, final int spacing, final boolean centered)
    {
        // Split the spacing between the two sides of each item
        this.orientation = orientation;
        this.centered = centered;
        // An odd spacing gives the extra pixel to the end side, e.g. 7 becomes 3 before and 4
        // after.
        this.halfSpacing = spacing / 2;
        this.endSpacing = spacing - this.halfSpacing;
    }

    /** Sets the inter-item offsets (top/bottom for vertical, left/right for horizontal). */
    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state)
    {
        // Get the position and total count
        final int position = parent.getChildAdapterPosition(view);
		boolean first = position == 0;
		// A single item is both first and last, so it gets
		// the outer spacing on both sides.
		boolean last = state.getItemCount() - 1 == position;

        // If the list is centred the outer spacing is half the list width plus 90 px
        final int firstSpacing = centered ? parent.getWidth() / 2 + 90 : halfSpacing;

        // When the view is the first and we want it centred
		final int startSpacing = first ? firstSpacing : halfSpacing;

		// Set the last-in-list dimension
		final int finishSpacing = last ? firstSpacing : endSpacing;

		if (orientation == Orientation.HORIZONTAL)
        {
            outRect.left   = startSpacing;
            outRect.right  = finishSpacing;
            // The cross-axis offsets are zeroed because the same Rect may carry values from an
            // earlier call.
            outRect.bottom = 0;
            outRect.top    = 0;
        }
        else
        {
            outRect.top    = startSpacing;
            outRect.bottom = finishSpacing;
            outRect.right  = 0;
            outRect.left   = 0;
        }
    }

    /** Scroll axis the spacing is applied along. */
    public enum Orientation
    {
        VERTICAL, HORIZONTAL

    }
}
