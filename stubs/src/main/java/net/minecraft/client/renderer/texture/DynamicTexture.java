// Stand-in for Minecraft's DynamicTexture (no GPU here): an in-memory image; uploading sends nothing.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture {
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, int width, int height, boolean useStb) {
        // The label and useStb are ignored here.
        this.pixels = new NativeImage(width, height);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
    }
}
