// Stand-in for Minecraft's PictureInPictureRenderer (no texture here): submits a GUI picture's content centred in its box.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> {

    public abstract Class<T> getRenderStateClass();

    /** Submits the picture's content, with the pose set up as for its texture. */
    public void prepare(T state, SubmitNodeCollector collector, int guiScale) {
        int width = (state.x1() - state.x0()) * guiScale;
        int height = (state.y1() - state.y0()) * guiScale;
        PoseStack pose = new PoseStack();
        pose.translate(width / 2.0F, getTranslateY(height, guiScale), 0.0F);
        float scale = guiScale * state.scale();
        pose.scale(scale, scale, -scale);
        collector.setOwner(getTextureLabel());
        renderToTexture(state, pose, collector);
    }

    protected abstract void renderToTexture(T state, PoseStack pose, SubmitNodeCollector collector);

    protected float getTranslateY(int height, int guiScale) {
        return height;
    }

    protected abstract String getTextureLabel();
}
