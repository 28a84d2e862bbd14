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
    public void N1(
            RecyclerView recyclerView,
            RecyclerView.C_2 state, int position) {

        // This replaces the default smooth scroll so that the target stops at the middle of the
        // list.
        RecyclerView.B_2 smoothScroller
                = new androidx.recyclerview.widget.g_2(recyclerView.getContext()) {

            @Override
            public PointF a(int targetPosition) {
                return GalleryLayoutManager.this
                        .c(targetPosition);
            }

            @Override
            public int s(int viewStart, int viewEnd, int boxStart, int boxEnd,
                    int snapPreference) {
                // Ignore the snap preference and always snap the target to
                // the centre.
                return (boxStart + (boxEnd - boxStart) / 2)
                        - (viewStart + (viewEnd - viewStart) / 2);
            }

            @Override
            public int t(View targetView, int snapPreference) {
                RecyclerView.q_2 layoutManager = e();
                // When the layout manager gives false here, no horizontal correction is applied
                // and the method returns 0.
                if (!layoutManager.p()) {
                    return 0;
                }

                RecyclerView.r_2 params =
                        (RecyclerView.r_2)targetView
                                .getLayoutParams();
                // Margins are included so that the item's whole footprint, not just its view, is
                // centred between the padded edges.
                return s(targetView.getLeft() - params.leftMargin,
                        targetView.getRight() + params.rightMargin,
                        layoutManager.i0(),
                        layoutManager.s0()
                                - layoutManager.j0(),
                        snapPreference);
            }

            @Override
            protected float v(DisplayMetrics displayMetrics) {
                // Four times the time per pixel makes the scroll run at a quarter of the inherited
                // speed.
                return super.v(displayMetrics) * 4;
            }
        };
        smoothScroller.p(position);
        O1(smoothScroller);
    }
}
