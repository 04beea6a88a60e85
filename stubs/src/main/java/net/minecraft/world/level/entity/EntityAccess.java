// Stand-in for Minecraft's EntityAccess (the game is not available here): what the level's entity storage knows of an entity.
package net.minecraft.world.level.entity;

import net.minecraft.core.BlockPos;

public interface EntityAccess {
    BlockPos blockPosition();
}
