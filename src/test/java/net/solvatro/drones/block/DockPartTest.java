/*
 * Checks DockPart's offsets: fromMain maps the main cell to each part's cell for a facing, and
 * toMain maps it back. Facing north, right is −x and back is +z; facing east, the offsets turn
 * with the facing, so back-right lands at −1, 64, −1.
 */
package net.solvatro.drones.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

/** Where the four dock cells lie, which placing and breaking the whole dock rely on. */
class DockPartTest {

    private static final BlockPos MAIN = new BlockPos(0, 64, 0);

    @Test
    void cellsExtendToTheRightAndBack() {
        assertEquals(new BlockPos(-1, 64, 0), DockPart.RIGHT.fromMain(MAIN, Direction.NORTH));
        assertEquals(new BlockPos(0, 64, 1), DockPart.BACK.fromMain(MAIN, Direction.NORTH));
        assertEquals(new BlockPos(-1, 64, 1), DockPart.BACK_RIGHT.fromMain(MAIN, Direction.NORTH));
        assertEquals(new BlockPos(-1, 64, -1), DockPart.BACK_RIGHT.fromMain(MAIN, Direction.EAST));
    }

    @Test
    void everyCellFindsItsMain() {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            for (DockPart part : DockPart.values()) {
                // For each of the four horizontal facings and every part, toMain must undo
                // fromMain exactly.
                assertEquals(MAIN, part.toMain(part.fromMain(MAIN, facing), facing), part + " " + facing);
            }
        }
    }
}
