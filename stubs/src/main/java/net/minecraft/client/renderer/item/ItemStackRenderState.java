// Stand-in for Minecraft's ItemStackRenderState: the layers an item model set up for one stack, submitted on demand.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.cuboid.ItemTransform;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3fc;

public class ItemStackRenderState {
    private final List<LayerRenderState> layers = new ArrayList<>();

    public void clear() {
        layers.clear();
    }

    /** No render-state caching here, so a model's identity is not kept. */
    public void appendModelIdentityElement(Object element) {
    }

    /** No render-state caching here, so nothing to mark. */
    public void setAnimated() {
    }

    public LayerRenderState newLayer() {
        LayerRenderState layer = new LayerRenderState();
        layers.add(layer);
        return layer;
    }

    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        for (LayerRenderState layer : layers) {
            layer.submit(pose, collector, light, overlay, outlineColor);
        }
    }

    public static final class LayerRenderState {
        private ItemTransform transform = ItemTransform.NO_TRANSFORM;
        @Nullable
        private SpecialModelRenderer<Object> renderer;
        @Nullable
        private Object argument;

        /** Extents are for GUI bounds, which are not computed here. */
        public void setExtents(Supplier<Vector3fc[]> extents) {
        }

        public void setTransform(ItemTransform transform) {
            this.transform = transform;
        }

        @SuppressWarnings("unchecked")
        public <T> void setupSpecialModel(SpecialModelRenderer<T> renderer, @Nullable T argument) {
            this.renderer = (SpecialModelRenderer<Object>) renderer;
            this.argument = argument;
        }

        void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
            // A layer with no special renderer draws nothing here, unlike the game, which also
            // submits the layer's baked quads.
            if (renderer == null) return;
            pose.pushPose();
            transform.apply(pose);
            pose.translate(-0.5F, -0.5F, -0.5F);
            // Foil is always false here, while the game passes whether the layer has a foil
            // (enchantment glint) type.
            renderer.submit(argument, pose, collector, light, overlay, false, outlineColor);
            pose.popPose();
        }
    }
}
