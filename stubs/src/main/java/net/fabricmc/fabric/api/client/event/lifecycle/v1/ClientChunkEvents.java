// Stand-in for Fabric API's ClientChunkEvents (Fabric is not available here): called when the client level loads a chunk.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ClientChunkEvents {
    public static final Event<Load> CHUNK_LOAD = new Event<>(listeners -> (level, chunk) -> {
        for (Load l : listeners) {
            l.onChunkLoad(level, chunk);
        }
    });

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ClientLevel level, LevelChunk chunk);
    }
}
