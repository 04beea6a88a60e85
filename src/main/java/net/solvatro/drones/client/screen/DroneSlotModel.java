/*
 * Draws an item model spinning inside a GUI rectangle by queuing a picture-in-picture state that a
 * separate renderer later draws into a texture. draw works out a padded box around the slot, clips
 * it against the current scissor, and queues a State holding the stack, size and spin angle. The
 * Renderer that register() supplies receives each State, sets UI lighting, scales and tilts the
 * pose, then submits the resolved item model.
 */
package net.solvatro.drones.client.screen;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A small spinning item model, drawn in the GUI as a
 * picture-in-picture state.
 */
public final class DroneSlotModel {

    private DroneSlotModel() {}

    public static void register() {
        PictureInPictureRendererRegistry.register(ctx -> new Renderer());
    }

    public static void draw(GuiGraphicsExtractor ctx, ItemStack stack, int x0, int y0, int size, float spin) {
        // The box is padded by half the slot size on every side and shifted down 2 pixels, so the
        // tilted model has room: for size 16 at (100, 50) it runs from (92, 44) to (124, 76).
        int pad = size / 2;
        int bx0 = x0 - pad;
        int by0 = y0 + 2 - pad;
        int bx1 = x0 + size + pad;
        int by1 = y0 + 2 + size + pad;
        // The top scissor rectangle is kept in the state and also clips the computed bounds.
        ScreenRectangle scissor = ctx.scissorStack.peek();
        ScreenRectangle bounds = PictureInPictureRenderState.getBounds(bx0, by0, bx1, by1, scissor);
        ctx.guiRenderState.addPicturesInPictureState(
                new State(stack, size, spin, bx0, by0, bx1, by1, scissor, bounds));
    }

    /**
     * State hands data from draw to the Renderer: size and spin drive the pose in renderToTexture,
     * while the corners, scissor and bounds place the texture on screen.
     */
    public record State(ItemStack stack, float size, float spin,
                        int x0, int y0, int x1, int y1,
                        @Nullable ScreenRectangle scissorArea,
                        @Nullable ScreenRectangle bounds) implements PictureInPictureRenderState {
        @Override
        public float scale() {
            // The model size is applied through the pose in renderToTexture, so the state reports
            // a scale of 1.
            return 1f;
        }

        @Override
        public @Nullable ScreenRectangle scissorArea() {
            return scissorArea;
        }

        @Override
        public @Nullable ScreenRectangle bounds() {
            return bounds;
        }
    }

    private static final class Renderer extends PictureInPictureRenderer<State> {
        /**
         * One ItemStackRenderState is reused across draws; updateForTopItem refills it before each
         * submit.
         */
        private final ItemStackRenderState item = new ItemStackRenderState();

        @Override
        public Class<State> getRenderStateClass() {
            return State.class;
        }

        @Override
        protected void renderToTexture(State st, PoseStack m, SubmitNodeCollector collector) {
            Minecraft mc = Minecraft.getInstance();
            mc.gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
            // Scales model units to the slot's pixel size plus 5%, with Y and Z negated.
            float sc = st.size() * 1.05f;
            m.scale(sc, -sc, -sc);
            // Because later pose rotations act on the model first, the model spins about its own
            // vertical axis by the caller's angle and is then tilted a fixed 24 degrees.
            m.rotate(Axis.XP.rotationDegrees(24f));
            m.rotate(Axis.YP.rotationDegrees(st.spin()));
            mc.getItemModelResolver()
                    .updateForTopItem(item, st.stack(), ItemDisplayContext.FIXED, mc.level, null, 0);
            // Full-bright packed light.
            item.submit(m, collector, 15728880, OverlayTexture.NO_OVERLAY, 0);
        }

        @Override
        protected float getTranslateY(int height, int guiScale) {
            // Moves the model down by half the texture height, centring it vertically.
            return height / 2f;
        }

        @Override
        protected String getTextureLabel() {
            return "drone slot";
        }
    }
}
