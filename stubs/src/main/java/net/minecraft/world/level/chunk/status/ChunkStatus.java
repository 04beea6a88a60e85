// Stand-in for Minecraft's ChunkStatus (the game is not available here): how far a chunk is generated; the flat world makes chunks whole at once.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus();
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {}
}
