// Stand-in for Minecraft's DimensionType (the game is not available here): the fixed traits of a dimension.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height, int logicalHeight) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, -64, 384, 384);
}
