// Stand-in for Fabric API's FabricBlockEntityTypeBuilder (Fabric is not available here): builds a block entity type (blocks make their block entities themselves).
package net.fabricmc.fabric.api.object.builder.v1.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class FabricBlockEntityTypeBuilder<T extends BlockEntity> {
    public static <T extends BlockEntity> FabricBlockEntityTypeBuilder<T> create(Factory<? extends T> factory, Block... blocks) {
        // The factory and blocks are ignored, so the built type cannot create block entities or
        // tell which blocks it is valid for, unlike Fabric's, which keeps both.
        return new FabricBlockEntityTypeBuilder<>();
    }

    public BlockEntityType<T> build() {
        return new BlockEntityType<>();
    }

    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
