// Stand-in for Minecraft's ClientChunkCache (the game is not available here): the chunks the client was sent.
package net.minecraft.client.multiplayer;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;
    /**
     * An unbounded map in this stub; Minecraft keeps a fixed-size storage sized by the view
     * distance.
     */
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final BlockState[] empty;

    ClientChunkCache(ClientLevel level) {
        this.level = level;
        this.empty = new BlockState[level.getHeight()];
        Arrays.fill(empty, Blocks.AIR.defaultBlockState());
    }

    /** The chunk if the client has it, else (when asked to load) an empty one: the client never loads chunks itself. */
    @Override
    @Nullable
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(x, z));
        return chunk != null || !load ? chunk : new LevelChunk(level, new ChunkPos(x, z), empty);
    }

    /**
     * Takes a chunk the server sent: its blocks, and a new block entity for each of the server's (their
     * data follows as block-entity packets); then tells the chunk-load listeners.
     */
    public LevelChunk replaceWithPacketData(LevelChunk sent) {
        LevelChunk chunk = new LevelChunk(level, sent);
        for (BlockEntity from : sent.getBlockEntities().values()) {
            BlockState state = chunk.getBlockState(from.getBlockPos());
            BlockEntity made = state.getBlock() instanceof BaseEntityBlock block
                    ? block.newBlockEntity(from.getBlockPos(), state) : null;
            if (made != null) {
                made.setLevel(level);
                chunk.setBlockEntity(made);
            }
        }
        chunks.put(ChunkPos.pack(sent.getPos().x(), sent.getPos().z()), chunk);
        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
        return chunk;
    }

    /** The server stopped sending the chunk. */
    public void drop(int x, int z) {
        // No listener is told in this stub, unlike Minecraft, where Fabric's client chunk-unload
        // event fires on a drop.
        chunks.remove(ChunkPos.pack(x, z));
    }

    public Collection<LevelChunk> chunks() {
        return chunks.values();
    }
}
