// Stand-in for Minecraft's ItemModel: fills an item's render state; Unbaked is what an item definition decodes to.
package net.minecraft.client.renderer.item;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4fc;

public interface ItemModel {
    void update(ItemStackRenderState output, ItemStack item, ItemModelResolver resolver, ItemDisplayContext displayContext,
            @Nullable ClientLevel level, @Nullable ItemOwner owner, int seed);

    interface Unbaked extends ResolvableModel {
        MapCodec<? extends Unbaked> type();

        ItemModel bake(BakingContext context, Matrix4fc transformation);
    }

    /** The missing-item model leaves the render state empty, so it draws nothing. */
    record BakingContext(ModelBaker blockModelBaker) {
        public ItemModel missingItemModel(Matrix4fc transformation) {
            // Minecraft's missing model draws the missing-texture cube instead.
            return (output, item, resolver, displayContext, level, owner, seed) -> {
            };
        }
    }
}
