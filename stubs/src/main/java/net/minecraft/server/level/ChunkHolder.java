// Stand-in for Minecraft's ChunkHolder (the game is not available here): a loaded chunk's slot in the chunk map.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;
import org.jetbrains.annotations.Nullable;

public final class ChunkHolder {
    private final LevelChunk chunk;

    ChunkHolder(LevelChunk chunk) {
        this.chunk = chunk;
    }

    /** Every loaded chunk ticks here. */
    @Nullable
    public LevelChunk getTickingChunk() {
        return chunk;
    }
}
