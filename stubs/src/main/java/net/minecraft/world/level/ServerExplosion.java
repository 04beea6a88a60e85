// Stand-in for Minecraft's ServerExplosion (the game is not available here): a server blast, and how exposed an entity is to one.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** Blasts are not run here (nothing in the mod sets one off); an instance stands for one, and exposure is worked out. */
public class ServerExplosion implements Explosion {
    /**
     * Every argument is ignored in this stub; Minecraft's ServerExplosion keeps them to run the
     * blast.
     */
    public ServerExplosion(ServerLevel level, @Nullable Entity source, DamageSource damageSource,
                           @Nullable ExplosionDamageCalculator damageCalculator, Vec3 center, float radius, boolean fire,
                           BlockInteraction blockInteraction) {
    }

    /**
     * The share of points spread through the entity's box that see {@code center} with no block
     * collision shape in between, 0..1.
     */
    public static float getSeenPercent(Vec3 center, Entity entity) {
        AABB b = entity.getBoundingBox();
        double sx = 1.0 / ((b.maxX - b.minX) * 2.0 + 1.0);
        double sy = 1.0 / ((b.maxY - b.minY) * 2.0 + 1.0);
        double sz = 1.0 / ((b.maxZ - b.minZ) * 2.0 + 1.0);
        int seen = 0;
        int all = 0;
        // Unlike Minecraft, the sample grid is not shifted to centre it in the box along x and z.
        for (double fx = 0; fx <= 1; fx += sx) {
            for (double fy = 0; fy <= 1; fy += sy) {
                for (double fz = 0; fz <= 1; fz += sz) {
                    Vec3 p = new Vec3(Mth.lerp(fx, b.minX, b.maxX), Mth.lerp(fy, b.minY, b.maxY), Mth.lerp(fz, b.minZ, b.maxZ));
                    ClipContext ray = new ClipContext(p, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity);
                    if (entity.level().clip(ray).getType() == HitResult.Type.MISS) seen++;
                    all++;
                }
            }
        }
        return all == 0 ? 0 : (float) seen / all;
    }
}
