package net.solvatro.drones.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

/**
 * The four cells of the 2x2 dock, each given as its offset from the main cell: blocks to the
 * right and blocks to the back.
 */
public enum DockPart implements StringRepresentable {
    /**
     * Offsets are in whole blocks, counted from the MAIN cell.
     */
    MAIN("main", 0, 0),
    RIGHT("right", 1, 0),
    BACK("back", 0, 1),
    BACK_RIGHT("back_right", 1, 1);

    private final String id;
    private final int right;
    private final int back;

    DockPart(String id, int right, int back) {
        this.id = id;
        this.right = right;
        this.back = back;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    /**
     * The direction the build's right side extends in, for a build facing {@code facing}.
     */
    private static Direction rightOf(Direction facing) {
        // Example: a build facing NORTH extends right toward WEST.
        return facing.getCounterClockWise();
    }

    /** World position of THIS cell's block, given the main block's position and facing. */
    public BlockPos fromMain(BlockPos main, Direction facing) {
        // Back is opposite the facing. Example: main (0,64,0) facing NORTH gives BACK_RIGHT at
        // (-1,64,1), one block west and one south.
        return main.relative(rightOf(facing), right).relative(facing.getOpposite(), back);
    }

    /** World position of the MAIN cell, given THIS cell's block position and the build facing. */
    public BlockPos toMain(BlockPos pos, Direction facing) {
        // This is the inverse of fromMain: negated distances undo both steps, so
        // toMain(fromMain(m, f), f) returns m.
        return pos.relative(rightOf(facing), -right).relative(facing.getOpposite(), -back);
    }
}
