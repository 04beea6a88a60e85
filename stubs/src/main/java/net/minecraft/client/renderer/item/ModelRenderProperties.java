// Stand-in for Minecraft's ModelRenderProperties: the display transforms a base model gives the layers of an item model.
package net.minecraft.client.renderer.item;

import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvedModel;
import net.minecraft.client.resources.model.cuboid.ItemTransforms;
import net.minecraft.client.resources.model.cuboid.TextureSlots;
import net.minecraft.world.item.ItemDisplayContext;

public record ModelRenderProperties(ItemTransforms transforms) {

    public static ModelRenderProperties fromResolvedModel(ModelBaker baker, ResolvedModel model, TextureSlots slots) {
        // The baker and the slots are ignored here, and only the transforms are kept; the game
        // also resolves the particle icon and GUI lighting.
        return new ModelRenderProperties(model.getTopTransforms());
    }

    public void applyToLayer(ItemStackRenderState.LayerRenderState layer, ItemDisplayContext displayContext) {
        layer.setTransform(transforms.getTransform(displayContext));
    }
}
