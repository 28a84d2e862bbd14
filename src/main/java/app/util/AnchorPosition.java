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

    // Locates target within a 3x3 grid laid over container.
    public static AnchorPosition getAnchorPosition(Rect target, Rect container) {
        // Integer division; for containers under 3px on an axis the cell size is 0.
        int width = container.width() / 3;
        int height = container.height() / 3;
        Rect leading = new Rect();
        Rect rest = new Rect();
        // Splits off the top third into leading; rest keeps the lower two thirds.
        splitRect(container, leading, rest, height, true);
        if (leading.contains(target)) {
            splitRect(leading, leading, rest, width, false);
            if (leading.contains(target)) {
                return TOP_LEFT;
            }
            splitRect(rest, leading, rest, width, false);
            return rest.contains(target) ? TOP_RIGHT : TOP_CENTER;
        }
        // Splits the remaining two thirds into the middle row (leading) and bottom row (rest).
        splitRect(rest, leading, rest, height, true);
        if (leading.contains(target)) {
            splitRect(leading, leading, rest, width, false);
            if (leading.contains(target)) {
                return LEFT_CENTER;
            }
            splitRect(rest, leading, rest, width, false);
            // A middle-row target outside both side cells is reported as BOTTOM_CENTER, not as a
            // center position.
            return rest.contains(target) ? RIGHT_CENTER : BOTTOM_CENTER;
        } else if (rest.contains(target)) {
            splitRect(rest, leading, rest, width, false);
            if (leading.contains(target)) {
                return BOTTOM_LEFT;
            }
            splitRect(rest, leading, rest, width, false);
            return rest.contains(target) ? BOTTOM_RIGHT : BOTTOM_CENTER;
        } else {
            // The target spans rows, so only the columns over the full height are checked.
            splitRect(container, leading, rest, width, false);
            if (leading.contains(target)) {
                return LEFT_CENTER;
            }
            splitRect(rest, leading, rest, width, false);
            // Matches RIGHT_CENTER only when the target lies in the right two thirds but not the
            // middle third.
            return !leading.contains(target) ? rest.contains(target) ? RIGHT_CENTER : NONE : NONE;
        }
    }

    // Splits source at offset (vertically if vertical, else horizontally) into leading and rest.
    private static void splitRect(Rect source, Rect leading, Rect rest, int offset, boolean vertical) {
        leading.set(source);
        if (vertical) {
            if (offset >= source.height()) {
                rest.set(0, 0, 0, 0);
                return;
            }
            rest.set(source);
            // Moves rest's top down by offset and ends leading at the same edge, so the parts touch
            // without overlap.
            leading.bottom = rest.top += offset;
            return;
        }
        if (offset >= source.width()) {
            rest.set(0, 0, 0, 0);
            return;
        }
        rest.set(source);
        leading.right = rest.left += offset;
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
        public Side nextClockwise() {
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
