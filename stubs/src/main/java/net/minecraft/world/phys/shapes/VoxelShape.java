// Stand-in for Minecraft's VoxelShape (the game is not available here): a block shape kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** Highest coordinate of the shape on an axis, negative infinity when empty. */
    public double max(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) {
            max = Math.max(max, switch (axis) {
                case X -> b.maxX;
                case Y -> b.maxY;
                case Z -> b.maxZ;
            });
        }
        return max;
    }

    public VoxelShape move(double x, double y, double z) {
        List<AABB> out = new ArrayList<>();
        for (AABB b : boxes) out.add(b.move(x, y, z));
        return new VoxelShape(out);
    }

    /**
     * The first hit of the segment on this shape placed at {@code pos}, or null. A segment that
     * starts inside the shape hits at its start, flagged inside.
     */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        Vec3 d = to.subtract(from);
        if (boxes.isEmpty() || d.lengthSqr() < 1.0E-7) return null;
        List<AABB> placed = move(pos.getX(), pos.getY(), pos.getZ()).boxes;
        Vec3 start = from.add(d.scale(0.001));
        for (AABB b : placed) {
            if (start.x >= b.minX && start.x < b.maxX && start.y >= b.minY && start.y < b.maxY
                    && start.z >= b.minZ && start.z < b.maxZ) {
                return new BlockHitResult(from, Direction.getApproximateNearest(d.x, d.y, d.z).getOpposite(), pos, true);
            }
        }
        Vec3 best = null;
        AABB bestBox = null;
        for (AABB b : placed) {
            Optional<Vec3> hit = b.clip(from, to);
            if (hit.isPresent() && (best == null || from.distanceToSqr(hit.get()) < from.distanceToSqr(best))) {
                best = hit.get();
                bestBox = b;
            }
        }
        return best == null ? null : new BlockHitResult(best, face(bestBox, best, d), pos, false);
    }

    private static Direction face(AABB b, Vec3 p, Vec3 d) {
        double eps = 1.0E-7;
        if (d.x > 0 && Math.abs(p.x - b.minX) < eps) return Direction.WEST;
        if (d.x < 0 && Math.abs(p.x - b.maxX) < eps) return Direction.EAST;
        if (d.y > 0 && Math.abs(p.y - b.minY) < eps) return Direction.DOWN;
        if (d.y < 0 && Math.abs(p.y - b.maxY) < eps) return Direction.UP;
        if (d.z > 0 && Math.abs(p.z - b.minZ) < eps) return Direction.NORTH;
        return Direction.SOUTH;
    }
}
