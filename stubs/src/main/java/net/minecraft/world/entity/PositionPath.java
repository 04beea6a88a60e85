// Stand-in for Minecraft's PositionPath (the game is not available here): a position update on its way to an entity.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public record PositionPath(Vec3 endPosition) {
}
