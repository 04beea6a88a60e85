// Stand-in for Minecraft's ResolvedModel: a base model's display transforms and texture slots.
package net.minecraft.client.resources.model;

import net.minecraft.client.resources.model.cuboid.ItemTransforms;
import net.minecraft.client.resources.model.cuboid.TextureSlots;

public record ResolvedModel(ItemTransforms transforms, TextureSlots textureSlots) {

    public ItemTransforms getTopTransforms() {
        return transforms;
    }

    public TextureSlots getTopTextureSlots() {
        return textureSlots;
    }
}
