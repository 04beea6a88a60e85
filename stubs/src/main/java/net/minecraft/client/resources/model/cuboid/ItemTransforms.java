// Stand-in for Minecraft's ItemTransforms: a model's display transform per display context.
package net.minecraft.client.resources.model.cuboid;

import java.util.Map;

import net.minecraft.world.item.ItemDisplayContext;

public record ItemTransforms(Map<ItemDisplayContext, ItemTransform> transforms) {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms(Map.of());

    public ItemTransform getTransform(ItemDisplayContext context) {
        return transforms.getOrDefault(context, ItemTransform.NO_TRANSFORM);
    }
}
