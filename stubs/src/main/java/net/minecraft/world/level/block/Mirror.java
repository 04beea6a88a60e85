// Stand-in for Minecraft's Mirror (the game is not available here): a flip across the x or z axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    /** Flips z. */
    LEFT_RIGHT,
    /** Flips x. */
    FRONT_BACK;

    /** The turn that has the same effect as this flip on a facing. */
    public Rotation getRotation(Direction d) {
        Direction.Axis flipped = this == LEFT_RIGHT ? Direction.Axis.Z : this == FRONT_BACK ? Direction.Axis.X : null;
        return d.getAxis() == flipped ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
