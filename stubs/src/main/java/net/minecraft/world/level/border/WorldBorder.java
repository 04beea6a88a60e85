// Stand-in for Minecraft's WorldBorder (the game is not available here): the square edge of the world, centred on 0,0.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    /**
     * The size and centre are fixed. Nothing here moves or resizes the border, as Minecraft's
     * setCenter and setSize do.
     */
    private final double size = 5.9999968E7;

    public double getCenterX() {
        return 0;
    }

    public double getCenterZ() {
        return 0;
    }

    public double getSize() {
        return size;
    }

    public double getMinX() {
        return getCenterX() - size / 2;
    }

    public double getMaxX() {
        return getCenterX() + size / 2;
    }

    public double getMinZ() {
        return getCenterZ() - size / 2;
    }

    public double getMaxZ() {
        return getCenterZ() + size / 2;
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    /** The whole block lies inside. */
    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() >= getMinX() && pos.getX() + 1 <= getMaxX() && pos.getZ() >= getMinZ() && pos.getZ() + 1 <= getMaxZ();
    }
}
