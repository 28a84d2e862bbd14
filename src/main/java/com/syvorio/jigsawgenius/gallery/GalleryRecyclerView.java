/*
 * Horizontal gallery list that tracks which child sits nearest its centre. A transform policy,
 * chosen from the pTransition preference or a layout attribute, reshapes each child. The selected
 * child is drawn last so it sits on top, and the selection goes to a listener once scrolling stops
 * with that item exactly centred.
 */
package com.syvorio.jigsawgenius.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;

import androidx.recyclerview.widget.RecyclerView;

import com.syvorio.jigsawgenius.R;
import com.syvorio.jigsawgenius.PreferenceDefaults;

/**
 * A recycler view that transforms its children according to their distance
 * from the centre and draws the selected child on top.
 */
@SuppressWarnings({"UnusedReturnValue", "FieldMayBeFinal"})
public class GalleryRecyclerView extends androidx.recyclerview.widget.RecyclerView
        implements RecyclerView.ChildDrawingOrderCallback {

    // Set in initTransition. The null checks below leave children untransformed and spacing at 0
    // if it is ever unset.
    private GalleryTransformPolicy mTransitionPolicy = null;
    // Adapter position of the child nearest the centre; -1 (NO_POSITION) before the first update
    // or when there are no children.
    private int mSelectedPosition = -1;
    // True after the listener has been told about a centred selection; the next drag or fling
    // reports NO_POSITION once and clears it.
    private boolean mIsSelectionPending = false;
    private OnSelectionListener mSelectionListener = null;

    /**
     * Creates a new gallery recycler view.
     */
    public GalleryRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTransition(context, attrs);
    }

    private void initTransition(Context context, AttributeSet attrs) {
        // Without this, getChildStaticTransformation is never called for the children.
        setStaticTransformationsEnabled(true);
        setChildDrawingOrderCallback(this);

        // Get the transition.
        int transition
                = PreferenceDefaults.getPreferences(context)
                .getInt("pTransition", 0);
        // A transition attribute on the layout (styleable index 7) overrides the preference; the
        // layout editor skips the attribute.
        if (!isInEditMode() && attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.GalleryRecyclerView, 0, 0);
            try {
                transition = a.getInteger(7, transition);
            } finally {
                a.recycle();
            }
        }
        switch (transition) {
            // An unknown value, e.g. 9, falls through to case 0 and gets the zoom carousel.
            default:
            case 0: mTransitionPolicy = new ZoomCarouselPolicy(
                    context, attrs);
            break;

            case 1: mTransitionPolicy = new AnticipateCameraPolicy(
                    context, attrs);
            break;

            case 2: mTransitionPolicy = new RotateCarouselPolicy(
                    context, attrs);
            break;

            case 3: mTransitionPolicy = new AnticipateRotatePolicy(
                    context, attrs);
            break;

            case 4: mTransitionPolicy = new RotateTransition(
                    context, attrs);
            break;

            case 5: mTransitionPolicy = new TintCarouselPolicy(
                    context, attrs);
            break;

            case 6: mTransitionPolicy = new ColorAnticipatePolicy(
                    context, attrs);
            break;
        }
    }

    // Exact pixel test with integer halves: with width 1080 the middle is 540, so a child at left
    // 390 and width 300 is centred but one at left 391 is not. No position or no attached view
    // counts as centred, so no correction is attempted.
    private boolean isCentered(int position) {
        if (position != NO_POSITION) {
            RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(position);
            if (holder != null) {
                View view = holder.itemView;
                if (view != null) {
                    int middle = getWidth() / 2;
                    int midChild = view.getLeft() + view.getWidth() / 2;
                    return middle == midChild;
                }
            }
        }
        return true;
    }

    private int updateSelectedPosition() {
        int result = NO_POSITION;
        int middle = getWidth() / 2;
        View selectedView = null;
        int minimumDelta = Integer.MAX_VALUE;
        // Keeps the child whose centre is closest to the middle. The strict less-than keeps the
        // earlier child on ties, and an empty list leaves NO_POSITION.
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            int midChild = child.getLeft() + child.getWidth() / 2;
            int delta = Math.abs(middle - midChild);
            if (delta < minimumDelta) {
                selectedView = child;
                minimumDelta = delta;
            }
        }
        if (selectedView != null) {
            int position = getChildAdapterPosition(selectedView);
            result = position;
        }

        // Stored as a side effect; the callers in this class use the field rather than the return
        // value.
        mSelectedPosition = result;
        return result;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        switch (state) {
            case SCROLL_STATE_DRAGGING:
            case SCROLL_STATE_SETTLING:
                if (mIsSelectionPending) {
                    if (mSelectionListener != null) {
                        mSelectionListener.onSelected(
                                this, RecyclerView.NO_POSITION);
                    }
                    mIsSelectionPending = false;
                }
                break;

            case SCROLL_STATE_IDLE:
                // When motion stops off-centre, a smooth scroll re-centres the selected item; a
                // later IDLE then reaches the notify branch.
                if (!isCentered(mSelectedPosition)) {
                    // Adjust the position if it isn't in the centre.
                    smoothScrollToPosition(mSelectedPosition);
                } else if (mSelectionListener != null) {
                    // Notify the listener of the final selection.
                    RecyclerView.ViewHolder holder =
                            findViewHolderForAdapterPosition(mSelectedPosition);
                    // Reported only while the selected view is attached; the pending flag lets the
                    // next scroll withdraw the selection.
                    if (holder != null && holder.itemView != null) {
                        mSelectionListener.onSelected(
                                this, mSelectedPosition);
                        mIsSelectionPending  = true;
                    }
                }
                break;
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        // Keeps mSelectedPosition current on every scroll step, so the IDLE check and the drawing
        // order see the latest nearest child.
        super.onScrolled(dx, dy);
        // Update the selection.
        updateSelectedPosition();
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int pos) {
        // Turns the selected adapter position into a child index. The last drawing slot gets the
        // selected child and the slots from it onward are reversed: with 5 children and index 1,
        // slots 0 to 4 draw children 0, 4, 3, 2, 1. A negative index keeps the default order.
        int selectedIndex = mSelectedPosition - getChildAdapterPosition(getChildAt(0));
        if (selectedIndex >= 0) {
            if (pos == childCount - 1) {
                pos = selectedIndex;
            } else if (pos >= selectedIndex) {
                pos = childCount - (pos - selectedIndex) - 1;
            }
        }
        return pos;
    }

    @Override
    public int onGetChildDrawingOrder(int childCount, int pos) {
        // Same mapping, reached through the callback registered in initTransition.
        int selectedIndex = mSelectedPosition - getChildAdapterPosition(getChildAt(0));
        if (selectedIndex >= 0) {
            if (pos == childCount - 1) {
                pos = selectedIndex;
            } else if (pos >= selectedIndex) {
                pos = childCount - (pos - selectedIndex) - 1;
            }
        }
        return pos;
    }

    @Override
    protected boolean getChildStaticTransformation(
            View child, Transformation t) {
        // Returning true makes the parent apply the transformation the policy filled in.
        if (mTransitionPolicy == null) {
            return false;
        } else {
            mTransitionPolicy.applyTransformation(this, child, t);
            return true;
        }
    }

    /**
     * Retrieves the recommended distance, in terms of pixels, to space the
     * items in the <code>GalleryRecyclerView</code>.
     *
     * @return  The number of pixels the transition policy uses to space the
     *          items in the <code>GalleryRecyclerView</code>
     */
    public int getItemSpacing() {
        return mTransitionPolicy == null
                ? 0
                : mTransitionPolicy.getBaseOffset();
    }

    /**
     * Retrieves the <code>OnSelectionListener</code> to be notified of changes
     * to the selection.
     *
     * @return  the <code>OnSelectionListener</code>
     */
    public OnSelectionListener getOnSelectionListener() {
        return mSelectionListener;
    }

    /**
     * Retrieves the <code>GalleryTransformPolicy</code> of this
     * <code>GalleryRecyclerView</code>.
     *
     * @return  the <code>GalleryTransformPolicy</code>
     */
    public GalleryTransformPolicy getTransitionPolicy() {
        return mTransitionPolicy;
    }

    @Override
    public void requestLayout() {
        // Recomputes the selection from the children's current positions before each layout
        // request.
        updateSelectedPosition();
        super.requestLayout();
    }

    /**
     * Sets the <code>OnSelectionListener</code> to be notified of changes
     * to the selection.
     *
     * @param listener  the <code>OnSelectionListener</code>
     */
    public void setOnSelectionListener(OnSelectionListener listener) {
        mSelectionListener = listener;
    }


    /**
     * <code>OnSelectionListener</code> is a callback that is invoked when a
     * <code>GalleryRecyclerView</code> view has been selected.
     */
    public interface OnSelectionListener {

        /**
         * Callback called when the selection has changed.
         *
         * @param parent    the <code>GalleryRecyclerView</code> selection that
         *                  is changing
         * @param position  the new position
         */
        void onSelected(RecyclerView parent, int position);
    }
}
