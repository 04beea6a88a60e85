package net.solvatro.drones.client.slaughterbot;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.solvatro.drones.DronesMod;

import org.jetbrains.annotations.Nullable;

/**
 * The tablet's map: a top-down colour per surface column, filled in as
 * chunks load and persisted per world and dimension in the
 * {@code drones_tablet_maps} folder.
 *
 * Chunks whose blocks change are queued here and recoloured within a small
 * time budget per tick.
 */
public final class MapCache {

    /**
     * Packed chunk position to 256 colours, indexed z << 4 | x within the chunk.
     */
    private static final Long2ObjectMap<int[]> CHUNKS = new Long2ObjectOpenHashMap<>();
    /** Test counters: block-change marks, chunks rescanned, and chunks whose colours changed. */
    public static int testMarks, testScans, testRecoloured;
    /**
     * A set, so repeated marks on one chunk queue it once. Linked, so chunks are recoloured oldest
     * mark first and whatever the budget leaves over waits for the next tick.
     */
    private static final LongLinkedOpenHashSet CHANGED = new LongLinkedOpenHashSet();
    private static @Nullable String key;
    private static boolean dirty;
    /** Bumped on every change. */
    private static int version;

    /** Bumped whenever the cache changes in any way. */
    public static int version() {
        return version;
    }

    /** The cached colour for a block column (0 when no chunk is cached). */
    public static int colorAt(int x, int z) {
        // >> 4 and & 15 also work for negative coordinates: x = -1 falls in chunk -1 at local
        // column 15.
        int[] c = CHUNKS.get(ChunkPos.pack(x >> 4, z >> 4));
        return c == null ? 0 : c[(z & 15) << 4 | (x & 15)];
    }

    /** A cached chunk's colour grid, or null when not cached. */
    public static @Nullable int[] chunk(int cx, int cz) {
        return CHUNKS.get(ChunkPos.pack(cx, cz));
    }

    public static void onChunkLoad(ClientLevel level, LevelChunk chunk) {
        ensureWorld(level);
        // ensureWorld runs first, so on a world or dimension switch the chunk lands in the new
        // key's cache, not the old one.
        CHUNKS.put(chunk.getPos().pack(), colours(level, chunk));
        version++;
        dirty = true;
    }

    /**
     * A block changed somewhere - mark its chunk for a recolour. Cheap: no
     * chunk access here, so neighbour updates during chunk loading
     * (adjacent chunks may not exist yet) are safe.
     */
    public static void blockChanged(BlockPos pos) {
        testMarks++;
        CHANGED.add(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
    }

    /** Recolour marked chunks for up to 1ms per tick. */
    public static void tick(Minecraft mc) {
        // Only when there is queued work is the world key checked here.
        if (CHANGED.isEmpty() || mc.level == null) return;
        ensureWorld(mc.level);
        // 1 ms budget. The time is checked before each chunk, so one slow chunk can overrun it.
        long until = System.nanoTime() + 1_000_000L;
        var it = CHANGED.iterator();
        while (it.hasNext() && System.nanoTime() < until) {
            long k = it.nextLong();
            // Removed before the lookup, so a mark on a chunk that is no longer loaded is dropped
            // rather than retried.
            it.remove();
            LevelChunk chunk = mc.level.getChunkSource().getChunk(ChunkPos.getX(k), ChunkPos.getZ(k),
                    ChunkStatus.FULL, false);
            // Not loaded: the old colours stay cached.
            if (chunk == null) continue;
            testScans++;
            int[] fresh = colours(mc.level, chunk);
            // Arrays.equals is false against null, so an uncached chunk is added here. Unchanged
            // chunks leave version and dirty alone.
            if (!java.util.Arrays.equals(fresh, CHUNKS.get(k))) {
                testRecoloured++;
                CHUNKS.put(k, fresh);
                version++;
                dirty = true;
            }
        }
    }

    /** The surface colour of every X/Z in a chunk, with slope shading. */
    private static int[] colours(ClientLevel level, LevelChunk chunk) {
        int[] out = new int[256];
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        int[] heights = new int[256];
        boolean ceiling = level.dimensionType().hasCeiling();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // The surface: one above the top block. In worlds with a
                // ceiling, start no higher than y=100, skip down through the
                // solid roof and then the air below it to the first floor.
                int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 1;
                if (ceiling) {
                    y = Math.min(y, 100);
                    int yy = y;
                    while (yy > level.getMinY() && !chunk.getBlockState(cursor.set(baseX + x, yy, baseZ + z)).isAir()) yy--;
                    while (yy > level.getMinY() && chunk.getBlockState(cursor.set(baseX + x, yy, baseZ + z)).isAir()) yy--;
                    y = yy + 1;
                }
                // Step down through fluid (at most 14 blocks); any fluid
                // column is drawn as water shaded by its depth.
                BlockState state = chunk.getBlockState(cursor.set(baseX + x, y - 1, baseZ + z));
                int depth = 0;
                BlockState deep = state;
                // Stops at 14 blocks or just above the minimum Y, so depth is always 0..14.
                while (!deep.getFluidState().isEmpty() && depth < 14
                        && y - 1 - depth > level.getMinY()) {
                    depth++;
                    deep = chunk.getBlockState(cursor.set(baseX + x, y - 1 - depth, baseZ + z));
                }
                state = deep;
                int col;
                if (depth > 0) {
                    col = water(depth);
                } else {
                    MapColor mc = state.getMapColor(level, cursor);
                    // NONE gets a fixed dark colour, keeping it apart from 0, which colorAt
                    // returns for an uncached chunk.
                    col = mc == MapColor.NONE ? 0x101418 : mc.col;
                }
                heights[z << 4 | x] = y;
                out[z << 4 | x] = col;
            }
        }
        // Slope shading: compare each column with its north and west neighbours.
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int i = z << 4 | x;
                int h = heights[i];
                // Edge columns compare with themselves, so shading reads only this chunk and a
                // neighbour loading never changes these colours.
                int hn = z > 0 ? heights[i - 16] : h;
                int hw = x > 0 ? heights[i - 1] : h;
                float shade = net.solvatro.drones.slaughterbot.map.MapTone.shade(h, hn, hw);
                out[i] = tone(out[i], shade);
            }
        }
        return out;
    }

    /** Water colour for the given fluid depth. */
    private static int water(int depth) {
        return net.solvatro.drones.slaughterbot.map.MapTone.water(depth);
    }

    // Tone helpers: the arithmetic lives in MapTone.
    private static int tone(int rgb, float shade) {
        return net.solvatro.drones.slaughterbot.map.MapTone.tone(rgb, shade);
    }

    private static void ensureWorld(ClientLevel level) {
        String k = worldKey(level);
        // key starts null and k is never null, so the first call always loads.
        if (!k.equals(key)) {
            // Save before clearing and before key changes, so the old cache is written under the
            // old key's file.
            save();
            CHUNKS.clear();
            // file() reads key, so it must be set before load().
            key = k;
            load();
            version++;
        }
    }

    /** World (singleplayer name or server address) + dimension, as a filesystem-safe key. */
    static String worldKey(ClientLevel level) {
        var mc = Minecraft.getInstance();
        String world;
        if (mc.getSingleplayerServer() != null) world = "sp_" + mc.getSingleplayerServer().getWorldData().getLevelName();
        else if (mc.getCurrentServer() != null) world = "mp_" + mc.getCurrentServer().ip;
        else world = "unknown";
        String dim = level.dimension().identifier().toString();
        // Any other character becomes "_": "minecraft:the_nether" gives "minecraft_the_nether".
        // Different names can collide after this.
        return (world + "_" + dim).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static Path file() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("drones_tablet_maps").resolve(key + ".bin.gz");
    }

    public static void save() {
        if (key == null || !dirty) return;
        // Cleared before writing, so a failed write is not retried until the cache changes again.
        dirty = false;
        try {
            Path file = file();
            Files.createDirectories(file.getParent());
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
                // Layout: int format, int chunk count, then per chunk a long key and 256 ints.
                out.writeInt(1); // format version
                out.writeInt(CHUNKS.size());
                for (var e : CHUNKS.long2ObjectEntrySet()) {
                    out.writeLong(e.getLongKey());
                    for (int c : e.getValue()) out.writeInt(c);
                }
            }
        } catch (IOException e) {
            DronesMod.LOGGER.warn("Could not save the tablet map: {}", e.toString());
        }
    }

    private static void load() {
        Path file = file();
        if (!Files.exists(file)) return;
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            // Another format version loads nothing. The file is left as it is until the next save
            // replaces it.
            if (in.readInt() != 1) return;
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                long k = in.readLong();
                int[] c = new int[256];
                for (int j = 0; j < 256; j++) c[j] = in.readInt();
                // On a truncated file the chunks read before the error stay loaded. A half-read
                // chunk is never put.
                CHUNKS.put(k, c);
            }
        } catch (IOException e) {
            DronesMod.LOGGER.warn("Could not read the tablet map: {}", e.toString());
        }
    }

    /** Persist whatever is cached and drop it on disconnect. */
    public static void onDisconnect() {
        // Save first, while key still names the world being left. Clearing CHANGED keeps its marks
        // from being applied to the next world.
        save();
        CHUNKS.clear();
        CHANGED.clear();
        key = null;
        version++;
    }

    private MapCache() {}
}
