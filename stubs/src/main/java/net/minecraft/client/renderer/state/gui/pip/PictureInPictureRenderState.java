// Stand-in for Minecraft's PictureInPictureRenderState: a GUI box drawn by a picture-in-picture renderer.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.jetbrains.annotations.Nullable;

public interface PictureInPictureRenderState {
    int x0();

    int y0();

    int x1();

    int y1();

    float scale();

    @Nullable
    ScreenRectangle scissorArea();

    @Nullable
    ScreenRectangle bounds();

    @Nullable
    static ScreenRectangle getBounds(int x0, int y0, int x1, int y1, @Nullable ScreenRectangle scissor) {
        ScreenRectangle box = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
        return scissor == null ? box : scissor.intersection(box);
    }
}
