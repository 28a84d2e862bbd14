/*
 * RelativeLayout that invalidates itself after every non-zero horizontal or vertical offset, so
 * moving it by offset calls redraws its content; a zero offset moves nothing and skips the redraw.
 */
package com.syvorio.jigsawgenius.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A relative layout that redraws itself whenever it is offset.
 */
public class NewGalleryContainer extends RelativeLayout {

    public NewGalleryContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {

    }

    @Override
    public void offsetLeftAndRight(int offset) {
        super.offsetLeftAndRight(offset);
        if (offset != 0) {
            invalidate();
        }
    }

    @Override
    public void offsetTopAndBottom(int offset) {
        super.offsetTopAndBottom(offset);
        if (offset != 0) {
            invalidate();
        }
    }
}
