// Stand-in for Minecraft's Rotation (the game is not available here): quarter turns about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    public Direction rotate(Direction d) {
        if (!d.getAxis().isHorizontal()) return d;
        int counterTurns = (4 - ordinal()) % 4;
        for (int i = 0; i < counterTurns; i++) d = d.getCounterClockWise();
        return d;
    }
}
