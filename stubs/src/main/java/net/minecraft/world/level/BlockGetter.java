// Stand-in for Minecraft's BlockGetter (the game is not available here): read access to blocks, and ray walks through them.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public interface BlockGetter {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** The first block or fluid shape the segment hits, as the context chooses them; a miss ends at the segment's end. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        return traverseBlocks(from, to, context, (ctx, pos) -> {
            BlockState state = getBlockState(pos);
            FluidState fluid = state.getFluidState();
            VoxelShape blockShape = ctx.getBlockShape(state, this, pos);
            // Only the plain shape counts here; Minecraft clips through
            // clipWithInteractionOverride, which also lets the block's interaction shape decide
            // the hit.
            BlockHitResult blockHit = blockShape.clip(from, to, pos);
            BlockHitResult fluidHit = ctx.getFluid().canPick(fluid) ? fluid.getShape(this, pos).clip(from, to, pos) : null;
            if (fluidHit == null) return blockHit;
            if (blockHit == null) return fluidHit;
            return from.distanceToSqr(blockHit.getLocation()) <= from.distanceToSqr(fluidHit.getLocation()) ? blockHit : fluidHit;
        }, ctx -> {
            Vec3 d = from.subtract(to);
            return BlockHitResult.miss(to, Direction.getApproximateNearest(d.x, d.y, d.z), BlockPos.containing(to));
        });
    }

    /**
     * Visits the blocks the segment passes through, in order from {@code from}, until {@code hit} gives a
     * non-null answer; otherwise returns {@code miss}'s.
     */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> hit, Function<C, T> miss) {
        if (from.equals(to)) return miss.apply(context);
        // This stub walks the exact segment, while Minecraft first pushes both ends outward by a
        // ten-millionth of its length.
        int x = Mth.floor(from.x);
        int y = Mth.floor(from.y);
        int z = Mth.floor(from.z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
        T first = hit.apply(context, pos);
        if (first != null) return first;
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int sx = (int) Math.signum(dx);
        int sy = (int) Math.signum(dy);
        int sz = (int) Math.signum(dz);
        double stepX = sx == 0 ? Double.MAX_VALUE : sx / dx;
        double stepY = sy == 0 ? Double.MAX_VALUE : sy / dy;
        double stepZ = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = sx == 0 ? Double.MAX_VALUE : stepX * (sx > 0 ? 1.0 - (from.x - x) : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : stepY * (sy > 0 ? 1.0 - (from.y - y) : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : stepZ * (sz > 0 ? 1.0 - (from.z - z) : from.z - z);
        while (tx <= 1.0 || ty <= 1.0 || tz <= 1.0) {
            if (tx < ty && tx < tz) {
                x += sx;
                tx += stepX;
            } else if (ty < tz) {
                y += sy;
                ty += stepY;
            } else {
                z += sz;
                tz += stepZ;
            }
            T r = hit.apply(context, pos.set(x, y, z));
            if (r != null) return r;
        }
        return miss.apply(context);
    }
}
