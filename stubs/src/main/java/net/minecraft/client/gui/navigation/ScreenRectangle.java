// Stand-in for Minecraft's ScreenRectangle (the game is not available here): a rectangle in GUI pixels.
package net.minecraft.client.gui.navigation;

import org.jetbrains.annotations.Nullable;

public record ScreenRectangle(int left, int top, int width, int height) {
    public int right() {
        return left + width;
    }

    public int bottom() {
        return top + height;
    }

    /** The overlap of the two, or null when they do not overlap. */
    @Nullable
    public ScreenRectangle intersection(ScreenRectangle other) {
        int l = Math.max(left, other.left), t = Math.max(top, other.top);
        int r = Math.min(right(), other.right()), b = Math.min(bottom(), other.bottom());
        return l < r && t < b ? new ScreenRectangle(l, t, r - l, b - t) : null;
    }
}
