// Stand-in for Minecraft's QuartPos (the game is not available here): block to biome-cell (4 blocks) coordinates.
package net.minecraft.core;

public final class QuartPos {
    public static int fromBlock(int block) {
        return block >> 2;
    }
}
