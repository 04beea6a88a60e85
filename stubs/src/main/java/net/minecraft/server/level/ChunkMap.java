// Stand-in for Minecraft's ChunkMap (the game is not available here): which chunks are loaded, who tracks them, and which take part in spawning.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * Chunks once made stay in {@code saved} (the world's save); the loaded ones have a holder in
 * {@code visible}. Unloading marks a chunk's block entities removed, loading brings them back. A
 * player's view is the square of view-distance chunks round the chunk the player is tracked at.
 */
public class ChunkMap {
    private static final double SPAWN_RANGE = 128.0;

    final ServerLevel level;
    private final Map<Long, LevelChunk> saved = new HashMap<>();
    private final Map<Long, ChunkHolder> visible = new LinkedHashMap<>();
    private final Map<ServerPlayer, SectionPos> playerSections = new HashMap<>();
    private final Map<ServerPlayer, ChunkPos> trackedCentres = new HashMap<>();

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    @Nullable
    protected ChunkHolder getVisibleChunkIfPresent(long chunkPosKey) {
        return visible.get(chunkPosKey);
    }

    /** Loads (making it first if it was never made) the chunk. */
    LevelChunk load(int x, int z) {
        long key = ChunkPos.pack(x, z);
        ChunkHolder holder = visible.get(key);
        if (holder != null) return holder.getTickingChunk();
        LevelChunk chunk = saved.computeIfAbsent(key,
                k -> new LevelChunk(level, new ChunkPos(x, z), level.getChunkSource().getGenerator().column(level)));
        visible.put(key, new ChunkHolder(chunk));
        for (BlockEntity be : chunk.getBlockEntities().values()) {
            be.clearRemoved();
            be.setLevel(level);
        }
        return chunk;
    }

    /** The chunk if it was ever made, loaded or not. */
    @Nullable
    public LevelChunk savedChunk(long key) {
        return saved.get(key);
    }

    /** Every chunk made so far, loaded or not. */
    public Iterable<LevelChunk> savedChunks() {
        return saved.values();
    }

    Iterable<LevelChunk> loadedChunks() {
        List<LevelChunk> out = new ArrayList<>();
        for (ChunkHolder h : visible.values()) out.add(h.getTickingChunk());
        return out;
    }

    /** Loads every chunk in {@code wanted} and every player's view, and unloads the rest. */
    void updateLoaded(Set<Long> wanted) {
        int view = level.getServer().getPlayerList().getViewDistance();
        for (ChunkPos centre : trackedCentres.values()) {
            for (int x = centre.x() - view; x <= centre.x() + view; x++) {
                for (int z = centre.z() - view; z <= centre.z() + view; z++) wanted.add(ChunkPos.pack(x, z));
            }
        }
        visible.entrySet().removeIf(e -> {
            if (wanted.contains(e.getKey())) return false;
            for (BlockEntity be : e.getValue().getTickingChunk().getBlockEntities().values()) be.setRemoved();
            return true;
        });
        for (long k : wanted) load(ChunkPos.getX(k), ChunkPos.getZ(k));
    }

    /** Called as a player moves: a new section re-centres the player's tracking. */
    public void move(ServerPlayer player) {
        SectionPos now = SectionPos.of(player);
        if (!now.equals(playerSections.get(player))) {
            updatePlayerPos(player);
            updateChunkTracking(player);
        }
    }

    private void updatePlayerPos(ServerPlayer player) {
        playerSections.put(player, SectionPos.of(player));
    }

    void updatePlayerStatus(ServerPlayer player, boolean added) {
        if (added) {
            playerSections.put(player, SectionPos.of(player));
            updateChunkTracking(player);
        } else {
            playerSections.remove(player);
            trackedCentres.remove(player);
        }
    }

    private void updateChunkTracking(ServerPlayer player) {
        trackedCentres.put(player, player.chunkPosition());
    }

    /** Whether the player's client is sent the chunk: loaded, and within view distance of where the player is tracked. */
    public boolean isChunkTracked(ServerPlayer player, int x, int z) {
        ChunkPos centre = trackedCentres.get(player);
        int view = level.getServer().getPlayerList().getViewDistance();
        // The view is a square of that radius, unlike Minecraft, whose chunk tracking view is a
        // rough circle.
        return centre != null && visible.containsKey(ChunkPos.pack(x, z))
                && Math.abs(x - centre.x()) <= view && Math.abs(z - centre.z()) <= view;
    }

    private static double euclideanDistanceSquared(ChunkPos chunkPos, Vec3 pos) {
        double dx = chunkPos.getMiddleBlockX() - pos.x;
        double dz = chunkPos.getMiddleBlockZ() - pos.z;
        return dx * dx + dz * dz;
    }

    private boolean playerIsCloseEnoughForSpawning(ServerPlayer player, ChunkPos pos) {
        if (player.isSpectator()) return false;
        return euclideanDistanceSquared(pos, player.position()) < SPAWN_RANGE * SPAWN_RANGE;
    }

    boolean anyPlayerCloseEnoughForSpawning(ChunkPos pos) {
        for (ServerPlayer p : level.players()) {
            if (playerIsCloseEnoughForSpawning(p, pos)) return true;
        }
        return false;
    }

    public List<ServerPlayer> getPlayersCloseForSpawning(ChunkPos pos) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (playerIsCloseEnoughForSpawning(p, pos)) out.add(p);
        }
        return out;
    }

    /** The loaded chunks a player is close enough to for mobs to spawn in. */
    void collectSpawningChunks(List<LevelChunk> output) {
        for (ChunkHolder h : visible.values()) {
            LevelChunk chunk = h.getTickingChunk();
            if (chunk != null && anyPlayerCloseEnoughForSpawning(chunk.getPos())) output.add(chunk);
        }
    }
}
