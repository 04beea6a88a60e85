// Stand-in for Minecraft's BlockEntityType (the game is not available here): the registered kind of a block entity.
package net.minecraft.world.level.block.entity;

/**
 * Empty here; Minecraft's holds a factory and its valid blocks.
 */
public final class BlockEntityType<T extends BlockEntity> {
}
