// Stand-in for the game's screen rectangle (a position plus a width and height); the game can't
// be had here.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public final class class_8030 {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public class_8030(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** The overlap of the two rectangles, or null when they don't overlap. */
    @Nullable
    public class_8030 intersection(class_8030 other) {
        int left = Math.max(x, other.x);
        int top = Math.max(y, other.y);
        int right = Math.min(x + width, other.x + other.width);
        int bottom = Math.min(y + height, other.y + other.height);
        return left < right && top < bottom ? new class_8030(left, top, right - left, bottom - top) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_8030 r && r.x == x && r.y == y && r.width == width && r.height == height;
    }

    @Override
    public int hashCode() {
        return ((x * 31 + y) * 31 + width) * 31 + height;
    }

    @Override
    public String toString() {
        return "class_8030[x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + "]";
    }
}
