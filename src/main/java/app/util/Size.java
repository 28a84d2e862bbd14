/*
 * Holds a mutable width and height, with helpers that round sides down to a grid and fit them to
 * an x:y aspect ratio; equality compares both fields.
 */
package app.util;

import java.util.Objects;

public final class Size {
    /** Width. */
    public int width;

    /** Height. */
    public int height;

    /** Creates a new instance. */
    public Size() {
        this(0, 0);
    }

    /** Creates a new instance. */
    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static Size fitAspect(int width, int height, int x, int y) {
        // Each side is rounded down to a multiple of x or y, then the largest x:y box inside is
        // taken. For example, 1000x700 at 16:9 aligns to 992 and 693, giving 992x558. x and y must
        // be nonzero.
        int alignedWidth = width - (width % x);
        int alignedHeight = height - (height % y);
        return new Size(Math.min(alignedWidth, alignedHeight * x / y), Math.min(alignedHeight, alignedWidth * y / x));
    }

    public int max() { return Math.max(width, height); }
    public void set(int width, int height) { this.width = width; this.height = height; }
    public void setHeightRatio(int height, int x, int y) {
        // Height is rounded down to a multiple of y first; for example, 1080 at 16:9 gives width
        // 1920.
        height = height - (height % y);
        this.height = height;
        this.width = height * x / y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Size.class != o.getClass()) return false;
        Size size = (Size) o;
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode() {
        return Objects.hash(width, height);
    }

    @Override
    public String toString() {
        return "Size{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }
}
