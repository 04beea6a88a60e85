// Stand-in for Minecraft's BlockEntityRenderers: the renderer providers registered per block-entity type.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

public final class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> PROVIDERS = new HashMap<>();

    public static <T extends BlockEntity, S extends BlockEntityRenderState> void register(
            BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
        PROVIDERS.put(type, provider);
    }

    /** A new renderer for the type, or null when none is registered. */
    @Nullable
    public static BlockEntityRenderer<?, ?> create(BlockEntityType<?> type) {
        BlockEntityRendererProvider<?, ?> provider = PROVIDERS.get(type);
        // Each call makes a new renderer with an empty context; Minecraft builds one renderer per
        // type when resources load.
        return provider == null ? null : provider.create(new BlockEntityRendererProvider.Context());
    }
}
