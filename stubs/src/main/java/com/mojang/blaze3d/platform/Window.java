// Stand-in for Blaze3D's Window (no window is opened here): the one game window, 854 x 480 pixels at GUI scale 2.
package com.mojang.blaze3d.platform;

public final class Window {
    private static final int GUI_SCALE = 2;

    private final int width = 854;
    private final int height = 480;

    /**
     * Always 1 here, while the game returns the real GLFW window handle.
     */
    public long handle() {
        return 1L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return width / GUI_SCALE;
    }

    public int getGuiScaledHeight() {
        return height / GUI_SCALE;
    }
}
