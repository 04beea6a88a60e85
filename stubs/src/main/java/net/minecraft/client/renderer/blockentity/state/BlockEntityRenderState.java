// Stand-in for Minecraft's BlockEntityRenderState: what a block-entity renderer extracted for one frame.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderState {
    public int lightCoords;

    public static void extractBase(BlockEntity blockEntity, BlockEntityRenderState state) {
        // Only the light is set; Minecraft also copies the position, block state and type.
        state.lightCoords = blockEntity.getLevel() == null ? 0xF000F0
                : LightCoordsUtil.getLightCoords(blockEntity.getLevel(), blockEntity.getBlockPos());
    }
}
