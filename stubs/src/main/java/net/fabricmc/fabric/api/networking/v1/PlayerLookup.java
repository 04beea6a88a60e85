// Stand-in for Fabric API's PlayerLookup (Fabric is not available here): the players that see an entity or are near a point.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Collection;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class PlayerLookup {
    /** Other players of the entity's level within its type's tracking range (chunks) on both horizontal axes. */
    public static Collection<ServerPlayer> tracking(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            throw new IllegalArgumentException("Only supported on server worlds!");
        }
        // This stub keeps every other player in the level within a square of the type's tracking
        // range in blocks, whereas Fabric returns the players the server's entity tracker has
        // registered for the entity.
        double range = entity.getType().clientTrackingRange() * 16.0;
        return level.players().stream()
                .filter(p -> p != entity && Math.abs(p.getX() - entity.getX()) <= range
                        && Math.abs(p.getZ() - entity.getZ()) <= range)
                .toList();
    }

    public static Collection<ServerPlayer> around(ServerLevel level, Vec3 pos, double radius) {
        return level.players().stream().filter(p -> p.position().distanceToSqr(pos) <= radius * radius).toList();
    }
}
