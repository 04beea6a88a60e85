// Stand-in for Minecraft's ChunkSource (the game is not available here): hands out a level's chunks.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;
import org.jetbrains.annotations.Nullable;

public abstract class ChunkSource {
    /** The chunk, generated and loaded first when {@code load} is set; null when not loaded and not to be. */
    @Nullable
    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);

    @Nullable
    public LevelChunk getChunkNow(int x, int z) {
        return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, false);
    }

    public boolean hasChunk(int x, int z) {
        return getChunkNow(x, z) != null;
    }
}
