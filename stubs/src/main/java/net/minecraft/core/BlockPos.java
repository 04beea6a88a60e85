// Stand-in for Minecraft's BlockPos (the game is not available here): a block position, packable into a long.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1;
    private static final long Y_MASK = (1L << Y_BITS) - 1;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    public static BlockPos containing(Vec3 p) {
        return containing(p.x, p.y, p.z);
    }

    /** Packs x and z in 26 bits each and y in 12 bits (x high, then z, then y), two's complement. */
    public static long asLong(int x, int y, int z) {
        return (x & XZ_MASK) << (XZ_BITS + Y_BITS) | (z & XZ_MASK) << Y_BITS | (y & Y_MASK);
    }

    public static int getX(long packed) {
        return (int) (packed >> (XZ_BITS + Y_BITS));
    }

    public static int getY(long packed) {
        return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
    }

    public static int getZ(long packed) {
        return (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
    }

    public static BlockPos of(long packed) {
        return new BlockPos(getX(packed), getY(packed), getZ(packed));
    }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }

    /** Every position in the box spanned by two corners, as fresh immutable positions. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        // Builds the whole box eagerly as a list, with x varying fastest, then z, then y;
        // Minecraft's betweenClosed is lazy and hands out one mutable position that it reuses for
        // every cell.
        List<BlockPos> out = new ArrayList<>();
        for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++) {
            for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++) {
                for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++) {
                    out.add(new BlockPos(x, y, z));
                }
            }
        }
        return out;
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos subtract(Vec3i o) {
        return offset(-o.getX(), -o.getY(), -o.getZ());
    }

    public BlockPos relative(Direction d, int n) {
        return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n);
    }

    public BlockPos relative(Direction d) {
        return relative(d, 1);
    }

    public BlockPos above(int n) {
        return offset(0, n, 0);
    }

    public BlockPos above() {
        return above(1);
    }

    public BlockPos below() {
        return above(-1);
    }

    public BlockPos immutable() {
        return this;
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos set(int x, int y, int z) {
            setCoords(x, y, z);
            return this;
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(getX(), getY(), getZ());
        }
    }
}
