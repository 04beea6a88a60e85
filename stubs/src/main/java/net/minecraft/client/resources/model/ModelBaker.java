// Stand-in for Minecraft's ModelBaker: there are no block or item model files here, so every base model has no display transforms and no textures.
package net.minecraft.client.resources.model;

import net.minecraft.client.resources.model.cuboid.ItemTransforms;
import net.minecraft.client.resources.model.cuboid.TextureSlots;
import net.minecraft.resources.Identifier;

public class ModelBaker {
    public ResolvedModel getModel(Identifier id) {
        return new ResolvedModel(ItemTransforms.NO_TRANSFORMS, new TextureSlots());
    }
}
