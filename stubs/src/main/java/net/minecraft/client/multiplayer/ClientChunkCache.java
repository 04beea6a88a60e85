// Stand-in for Minecraft's ClientChunkCache (the game is not available here): the chunks the client was sent.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    /** The chunk if the client has it; the client never loads chunks itself. */
    @Override
    @Nullable
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return chunks.get(ChunkPos.pack(x, z));
    }

    /** Takes a chunk the server sent, made from its generated column, and tells the chunk-load listeners. */
    public LevelChunk replaceWithPacketData(int x, int z, BlockState[] column) {
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(x, z), column);
        chunks.put(ChunkPos.pack(x, z), chunk);
        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
        return chunk;
    }

    Iterable<LevelChunk> chunks() {
        return chunks.values();
    }
}
