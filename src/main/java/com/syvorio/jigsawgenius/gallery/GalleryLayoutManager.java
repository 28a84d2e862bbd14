package com.syvorio.jigsawgenius.gallery;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A linear layout manager that smooth scrolls the target item to the centre.
 */
public class GalleryLayoutManager extends LinearLayoutManager {

    public GalleryLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * Creates a <code>LinearLayoutManager</code> from XML attributes.
     *
     * @param context       Current context, will be used to access resources.
     * @param attrs         The attribute set.
     * @param defStyleAttr  The default attribute style.
     * @param defStyleRes   The default attribute style resource.
     */
    public GalleryLayoutManager(Context context, AttributeSet attrs,
                               int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(
            RecyclerView recyclerView,
            RecyclerView.State state, int position) {

        // This replaces the default smooth scroll so that the target stops at the middle of the
        // list.
        RecyclerView.SmoothScroller smoothScroller
                = new androidx.recyclerview.widget.LinearSmoothScroller(recyclerView.getContext()) {

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return GalleryLayoutManager.this
                        .computeScrollVectorForPosition(targetPosition);
            }

            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
                    int snapPreference) {
                // Ignore the snap preference and always snap the target to
                // the centre.
                return (boxStart + (boxEnd - boxStart) / 2)
                        - (viewStart + (viewEnd - viewStart) / 2);
            }

            @Override
            public int calculateDxToMakeVisible(View targetView, int snapPreference) {
                RecyclerView.LayoutManager layoutManager = getLayoutManager();
                // When the layout manager gives false here, no horizontal correction is applied
                // and the method returns 0.
                if (!layoutManager.canScrollHorizontally()) {
                    return 0;
                }

                RecyclerView.LayoutParams params =
                        (RecyclerView.LayoutParams)targetView
                                .getLayoutParams();
                // Margins are included so that the item's whole footprint, not just its view, is
                // centred between the padded edges.
                return calculateDtToFit(targetView.getLeft() - params.leftMargin,
                        targetView.getRight() + params.rightMargin,
                        layoutManager.getPaddingLeft(),
                        layoutManager.getWidth()
                                - layoutManager.getPaddingRight(),
                        snapPreference);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Four times the time per pixel makes the scroll run at a quarter of the inherited
                // speed.
                return super.calculateSpeedPerPixel(displayMetrics) * 4;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
