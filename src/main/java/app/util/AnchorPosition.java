package app.util;

import android.graphics.Rect;

public enum AnchorPosition {
    AUTO,
    NONE,
    LEFT_TOP,
    LEFT_CENTER,
    LEFT_BOTTOM,
    TOP_LEFT,
    TOP_CENTER,
    TOP_RIGHT,
    RIGHT_TOP,
    RIGHT_CENTER,
    RIGHT_BOTTOM,
    BOTTOM_LEFT,
    BOTTOM_CENTER,
    BOTTOM_RIGHT;

    // Locates rect within a 3x3 grid laid over rect2.
    public static AnchorPosition getAnchorPosition(Rect rect, Rect rect2) {
        // Integer division; for containers under 3px on an axis the cell size is 0.
        int width = rect2.width() / 3;
        int height = rect2.height() / 3;
        Rect rect3 = new Rect();
        Rect rect4 = new Rect();
        // Splits off the top third into rect3; rect4 keeps the lower two thirds.
        splitRect(rect2, rect3, rect4, height, true);
        if (rect3.contains(rect)) {
            splitRect(rect3, rect3, rect4, width, false);
            if (rect3.contains(rect)) {
                return TOP_LEFT;
            }
            splitRect(rect4, rect3, rect4, width, false);
            return rect4.contains(rect) ? TOP_RIGHT : TOP_CENTER;
        }
        // Splits the remaining two thirds into the middle row (rect3) and bottom row (rect4).
        splitRect(rect4, rect3, rect4, height, true);
        if (rect3.contains(rect)) {
            splitRect(rect3, rect3, rect4, width, false);
            if (rect3.contains(rect)) {
                return LEFT_CENTER;
            }
            splitRect(rect4, rect3, rect4, width, false);
            // A middle-row rect outside both side cells is reported as BOTTOM_CENTER, not as a
            // center position.
            return rect4.contains(rect) ? RIGHT_CENTER : BOTTOM_CENTER;
        } else if (rect4.contains(rect)) {
            splitRect(rect4, rect3, rect4, width, false);
            if (rect3.contains(rect)) {
                return BOTTOM_LEFT;
            }
            splitRect(rect4, rect3, rect4, width, false);
            return rect4.contains(rect) ? BOTTOM_RIGHT : BOTTOM_CENTER;
        } else {
            // The rect spans rows, so only the columns over the full height are checked.
            splitRect(rect2, rect3, rect4, width, false);
            if (rect3.contains(rect)) {
                return LEFT_CENTER;
            }
            splitRect(rect4, rect3, rect4, width, false);
            // Matches RIGHT_CENTER only when the rect lies in the right two thirds but not the
            // middle third.
            return !rect3.contains(rect) ? rect4.contains(rect) ? RIGHT_CENTER : NONE : NONE;
        }
    }

    // Splits rect at offset i (vertically if z, else horizontally) into rect2 (leading part) and rect3 (rest).
    private static void splitRect(Rect rect, Rect rect2, Rect rect3, int i, boolean z) {
        rect2.set(rect);
        if (z) {
            if (i >= rect.height()) {
                rect3.set(0, 0, 0, 0);
                return;
            }
            rect3.set(rect);
            // Moves rect3's top down by i and ends rect2 at the same edge, so the parts touch
            // without overlap.
            rect2.bottom = rect3.top += i;
            return;
        }
        if (i >= rect.width()) {
            rect3.set(0, 0, 0, 0);
            return;
        }
        rect3.set(rect);
        rect2.right = rect3.left += i;
    }

    /**
     * AUTO and NONE have no side and map to Side.NONE.
     */
    public Side getSide() {
        switch (this) {
            case LEFT_TOP:
            case LEFT_CENTER:
            case LEFT_BOTTOM:
                return Side.LEFT;
            case TOP_LEFT:
            case TOP_CENTER:
            case TOP_RIGHT:
                return Side.TOP;
            case RIGHT_TOP:
            case RIGHT_CENTER:
            case RIGHT_BOTTOM:
                return Side.RIGHT;
            case BOTTOM_LEFT:
            case BOTTOM_CENTER:
            case BOTTOM_RIGHT:
                return Side.BOTTOM;
            default:
                return Side.NONE;
        }
    }

    public boolean isAutoOrNone() {
        return this == AUTO || this == NONE;
    }

    public enum Side {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        NONE;

        // Steps clockwise: LEFT -> TOP -> RIGHT -> BOTTOM -> LEFT; NONE maps to TOP.
        public Side opposite() {
            switch (this) {
                case LEFT:
                    return TOP;
                case TOP:
                    return RIGHT;
                case RIGHT:
                    return BOTTOM;
                case BOTTOM:
                    return LEFT;
                default:
                    return TOP;
            }
        }
    }
}
