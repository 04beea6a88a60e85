// Stand-in for Minecraft's ProjectileUtil (the game is not available here): the first entity box a segment passes through.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public final class ProjectileUtil {
    /**
     * The nearest entity in {@code box} passing {@code filter} whose bounding box the segment
     * from {@code from} to {@code to} hits within {@code maxDistSqr}; a box containing the start
     * is hit at the start.
     */
    @Nullable
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box,
                                                     Predicate<Entity> filter, double maxDistSqr) {
        double best = maxDistSqr;
        EntityHitResult result = null;
        for (Entity e : shooter.level().getEntities(shooter, box, filter)) {
            // This stub clips against the bare bounding box, while Minecraft first inflates each
            // box by the entity's pick radius.
            AABB b = e.getBoundingBox();
            boolean inside = from.x >= b.minX && from.x <= b.maxX && from.y >= b.minY && from.y <= b.maxY
                    && from.z >= b.minZ && from.z <= b.maxZ;
            Optional<Vec3> hit = inside ? Optional.of(from) : b.clip(from, to);
            if (hit.isEmpty()) continue;
            double d = from.distanceToSqr(hit.get());
            if (d < best) {
                best = d;
                result = new EntityHitResult(e, hit.get());
            }
        }
        return result;
    }
}
