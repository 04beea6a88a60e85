package net.solvatro.drones.drone.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Finds where a drone can touch down: sturdy ground, no fluid, two clear blocks above, no lava or fire beside it, no hostile mobs close. */
public final class LandingSiteFinder {
    /**
     * Half-width of the hostile-mob check box; it reaches ±5 blocks horizontally and ±3 blocks
     * vertically.
     */
    private static final double MOB_CLEARANCE = 5.0;

    private LandingSiteFinder() {}

    /** Searches square rings of growing size around {@code near}; returns the nearest site (top of the ground block) in the first ring that has one, skipping sites within {@code avoidDistance} of {@code avoid}, or null if nothing within {@code radius} qualifies. */
    @Nullable
    public static Vec3 find(ServerLevel world, Vec3 near, int radius, @Nullable Vec3 avoid, double avoidDistance) {
        int cx = Mth.floor(near.x), cz = Mth.floor(near.z);
        // Ring 0 is the centre column and ring r holds 8r columns. A site in a later ring is never
        // chosen once an earlier ring has one, even if it is nearer in 3D.
        for (int r = 0; r <= radius; r++) {
            Vec3 best = null;
            double bestD = Double.MAX_VALUE;
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // Interior cells were already checked by smaller rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    Vec3 site = checkColumn(world, cx + dx, cz + dz, near.y);
                    if (site == null) continue;
                    // Squared distances are compared, so avoidDistance is squared to match.
                    if (avoid != null && site.distanceToSqr(avoid) < avoidDistance * avoidDistance) continue;
                    double d = site.distanceToSqr(near);
                    if (d < bestD) {
                        bestD = d;
                        best = site;
                    }
                }
            if (best != null) return best;
        }
        return null;
    }

    /** The previously resolved landing is still valid (block may have changed since)? */
    public static boolean stillSafe(ServerLevel world, Vec3 site) {
        // Starting one block above the old site puts the scan at or above the old ground block. A
        // change under 0.6 blocks is accepted, e.g. a half slab becoming a full block (0.5).
        Vec3 again = checkColumn(world, Mth.floor(site.x), Mth.floor(site.z), site.y + 1.0);
        return again != null && Math.abs(again.y - site.y) < 0.6;
    }

    @Nullable
    private static Vec3 checkColumn(ServerLevel world, int x, int z, double fromY) {
        // Unloaded chunks are rejected so the search never forces chunk loading.
        if (!world.hasChunk(x >> 4, z >> 4)) return null;
        int surface = world.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        // Start at the surface or six above fromY, whichever is lower, then scan at most 40 blocks
        // down, never below the world floor. Example: fromY 70.3 and surface 80 give start 76 and
        // stop 36.
        int start = Math.min(surface, Mth.floor(fromY) + 6);
        int stop = Math.max(world.getMinY(), start - 40);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = start; y >= stop; y--) {
            p.set(x, y, z);
            BlockState ground = world.getBlockState(p);
            // Any fluid, including a waterlogged block, rejects the whole column, not just this
            // block.
            if (!ground.getFluidState().isEmpty()) return null;            // fluid in the column — no landing
            VoxelShape shape = ground.getCollisionShape(world, p);
            if (shape.isEmpty()) continue;                                 // no collision here — keep looking down
            // Only the first colliding block counts; if it fails, the search does not go deeper.
            if (!ground.isFaceSturdy(world, p, Direction.UP) || dangerous(ground)
                    || ground.is(BlockTags.LEAVES)) return null;           // first solid block must be a safe, sturdy top
            for (int k = 1; k <= 2; k++) {                                 // two clear blocks above
                BlockPos up = p.above(k);
                BlockState s = world.getBlockState(up);
                if (!s.getCollisionShape(world, up).isEmpty() || !s.getFluidState().isEmpty() || dangerous(s)) return null;
            }
            // Checks the four blocks beside the drone's resting space, one above the ground.
            for (Direction d : Direction.Plane.HORIZONTAL) {               // no lava/fire beside the landing spot
                BlockPos side = p.above().relative(d);
                BlockState s = world.getBlockState(side);
                if (s.getFluidState().is(FluidTags.LAVA) || s.is(BlockTags.FIRE)) return null;
            }
            // Uses the real collision top, so a bottom slab at y=64 gives 64.5.
            double top = y + shape.max(Direction.Axis.Y);
            Vec3 site = new Vec3(x + 0.5, top, z + 0.5);
            AABB around = new AABB(site, site).inflate(MOB_CLEARANCE, 3.0, MOB_CLEARANCE);
            boolean mobs = !world.getEntitiesOfClass(Mob.class, around,
                    m -> m instanceof Enemy && m.isAlive()).isEmpty();
            // Nearby hostile mobs reject the column.
            return mobs ? null : site;
        }
        return null;
    }

    private static boolean dangerous(BlockState s) {
        return s.is(BlockTags.FIRE) || s.is(BlockTags.CAMPFIRES) || s.is(Blocks.MAGMA_BLOCK)
                || s.is(Blocks.CACTUS) || s.is(Blocks.SWEET_BERRY_BUSH) || s.is(Blocks.POWDER_SNOW)
                || s.is(Blocks.WITHER_ROSE) || s.is(Blocks.POINTED_DRIPSTONE);
    }
}
