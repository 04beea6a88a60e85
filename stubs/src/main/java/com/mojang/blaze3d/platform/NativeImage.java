// Stand-in for Blaze3D's NativeImage (no GPU here): an ARGB pixel buffer in memory.
package com.mojang.blaze3d.platform;

public class NativeImage {
    private final int width;
    private final int[] pixels;

    public NativeImage(int width, int height) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public void setPixel(int x, int y, int color) {
        pixels[y * width + x] = color;
    }
}
