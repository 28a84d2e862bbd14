/*
 * Forwards touch events for one dragged view to registered listeners once startDrag has named that
 * view and the pointer that began it. Until then both touch hooks return false and events pass
 * through. Afterwards onInterceptTouchEvent claims the gesture, and onTouchEvent records raw
 * screen coordinates for the tracked pointer before dispatching. An up or cancel ends the drag,
 * and the last coordinates stay readable through the getters.
 */
package com.syvorio.jigsawgenius;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public final class DragLayout extends FrameLayout
{
    final private ArrayList listeners = new ArrayList(5);
    private int motionX;
    private int motionY;
    private View dragView = null;
    private int pointerId;
    private int downY;
    private int downX;

    /**
     * Returning true from onDrag stops the event from reaching listeners registered after this
     * one.
     */
    interface DragListener
    {
        boolean onDrag(View view, MotionEvent event);
    }

    @SuppressWarnings("UnusedDeclaration")
    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The down position is copied only after listeners run, so during an ACTION_DOWN they still
     * see the previous getMotionDownX/Y. Up or cancel clears the drag view, which makes both touch
     * hooks return false again.
     */
    private void dispatchDragEvent(MotionEvent event) {
        final ArrayList listeners = this.listeners;
        for (final Object l : listeners) {
            if (((DragListener) l).onDrag(this.dragView, event)) {
                break;
            }
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                this.downX = this.motionX;
                this.downY = this.motionY;
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                this.clearDragView();
                break;
            }
        }
    }

    private void clearDragView() {
        this.dragView = null;
    }

    public void clearListeners() {
        this.listeners.clear();
    }

    /**
     * Keeps pointer 0's id so that onTouchEvent ignores other fingers.
     */
    public void startDrag(View dragView, MotionEvent event) {
        this.dragView = dragView;
        this.pointerId = event.getPointerId(0);
    }

    public View getDragView() {
        return this.dragView;
    }

    public int getMotionDownX() {
        return this.downX;
    }

    public int getMotionDownY() {
        return this.downY;
    }

    public int getMotionX() {
        return this.motionX;
    }

    public int getMotionY() {
        return this.motionY;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.dragView == null) {
            return false;
        }
        else {
            // A down is not dispatched from here. For later actions, returning true takes the rest
            // of the gesture away from child views.
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                this.dispatchDragEvent(event);
            }
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The masked action bits give the index of the pointer the action concerns, which is 0 for
        // plain moves. Only the pointer saved in startDrag updates the coordinates; events from
        // other pointers are consumed without dispatch.
        if (event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >>
                           MotionEvent.ACTION_POINTER_ID_SHIFT) == this.pointerId) {
            this.motionX = (int) event.getRawX();
            this.motionY = (int) event.getRawY();
            if (this.dragView == null) {
                return false;
            }
            else {
                this.dispatchDragEvent(event);
                return true;
            }
        }
        else {
            return true;
        }
    }

    public void setOnDragListener(DragListener listener) {
        this.listeners.add(listener);
    }
}
