package net.solvatro.drones.slaughterbot.map;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.material.MapColor;
import net.solvatro.drones.DronesMod;
import net.solvatro.drones.network.DronesNetworking;
import net.solvatro.drones.slaughterbot.SlaughterbotNet;

/** Draws tablet map tiles from the world generator alone: heights come straight out of the generator and biomes out
 *  of its climate, so a tile is drawn without a chunk ever loading.
 *  <p>The work runs off the tick on a pool of its own; each job is a snapshot taken on the server thread, and the
 *  finished tile is handed back to the server thread to be sent. */
public final class WorldSurvey {

    private WorldSurvey() {}

    /** One tile is this many samples square. */
    public static final int TILE = 32;

    /** The zoom levels served; one sample at level L covers 2^L blocks. A level outside the range is ignored. */
    public static final int MIN_LEVEL = 2;
    public static final int MAX_LEVEL = 18;

    /** The most tile requests a player may have unanswered at once; any more are dropped without a word. */
    private static final int MAX_IN_FLIGHT = 12;

    private static final AtomicInteger THREADS = new AtomicInteger();

    /** Two low-priority daemon workers, used for nothing but the survey. */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "Drones world survey " + THREADS.incrementAndGet());
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    private static final Map<UUID, AtomicInteger> IN_FLIGHT = new ConcurrentHashMap<>();

    /** A player has asked for one tile, by its zoom level and grid position. The tile is worked out off the server
     *  thread and sent back only if the player is still online and in the same dimension. */
    public static void request(ServerPlayer player, int level, int tx, int tz) {
        if (level < MIN_LEVEL || level > MAX_LEVEL) return;
        // The job holds this counter itself, so a job still running after forget() releases the
        // old counter and leaves the fresh one alone.
        AtomicInteger n = IN_FLIGHT.computeIfAbsent(player.getUUID(), k -> new AtomicInteger());
        // Reserving and checking in one step keeps the cap exact across threads. The slot is
        // released on the server thread when the job ends, whether or not a tile was sent.
        if (n.incrementAndGet() > MAX_IN_FLIGHT) { n.decrementAndGet(); return; }
        ServerLevel world = player.level();
        MinecraftServer server = world.getServer();
        UUID id = player.getUUID();
        ResourceKey<Level> dim = world.dimension();
        // The snapshot is taken here, on the server thread, so the pool never reads the level's
        // live state.
        Job job = Job.of(world);
        POOL.execute(() -> {
            byte[] rgb = null;
            try {
                // Every failure is caught, so the server-side step below always runs and the slot
                // is always given back.
                rgb = job.tile(level, tx, tz);
            } catch (Throwable e) {
                DronesMod.LOGGER.warn("Tablet map: could not work out tile {} {} {}: {}", level, tx, tz, e.toString());
            }
            byte[] out = rgb;
            server.execute(() -> {
                n.decrementAndGet();
                // The player is looked up again by UUID, since they may have left while the tile
                // was worked out.
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                if (out == null || p == null || p.level().dimension() != dim) return;
                DronesNetworking.send(p, new SlaughterbotNet.MapTile(level, tx, tz, out));
            });
        });
    }

    /** A player has gone; their pending count goes with them. */
    public static void forget(UUID player) {
        IN_FLIGHT.remove(player);
    }

    /** Everything one tile reads of the level, taken on the server thread: the generator and its random state, the
     *  sea level, whether the dimension has a ceiling or is the End, and the world border the tile is kept inside. */
    private record Job(ChunkGenerator gen, RandomState random, ServerLevel heights, int sea, boolean ceiling, boolean end,
                       double minX, double maxX, double minZ, double maxZ) {

        static Job of(ServerLevel w) {
            WorldBorder b = w.getWorldBorder();
            return new Job(w.getChunkSource().getGenerator(), w.getChunkSource().randomState(), w,
                    w.getChunkSource().getGenerator().getSeaLevel(), w.dimensionType().hasCeiling(),
                    w.dimension() == Level.END,
                    b.getMinX(), b.getMaxX(), b.getMinZ(), b.getMaxZ());
        }

        /** The tile at ({@code level}, {@code tx}, {@code tz}): 32² RGB samples packed row-major, three bytes each,
         *  black outside the world border. Heights are the generator's base heights, so no chunk is loaded; water is
         *  tinted by its depth below sea level, land by its biome, and both are hillshaded except in ceiling
         *  dimensions. */
        byte[] tile(int level, int tx, int tz) {
            final int step = 1 << level;      // blocks per sample
            // This is long arithmetic because one level-18 tile spans 32 × 2^18 = 8,388,608
            // blocks, so at tx 256 an int product would already overflow.
            final long x0 = tx * (long) TILE * step;
            final long z0 = tz * (long) TILE * step;
            BiomeResolver biomes = gen.getBiomeSource().createUncachedResolver(random);
            // one extra row and column of heights to the north and west, so the tile's edge samples can be shaded too
            final int n = TILE + 1;
            final int[] h = new int[n * n];
            for (int j = 0; j < n; j++) {
                for (int i = 0; i < n; i++) {
                    // Samples sit at the centre of their span, and index 0 is the extra west
                    // column. The clamp keeps the cast to int in range however far out the tile
                    // lies.
                    final int x = (int) Math.max(-30_000_000, Math.min(30_000_000, x0 + (long) (i - 1) * step + step / 2));
                    final int z = (int) Math.max(-30_000_000, Math.min(30_000_000, z0 + (long) (j - 1) * step + step / 2));
                    // Ceiling dimensions get a flat sea height, so the generator is never asked
                    // for a height there.
                    h[j * n + i] = ceiling ? sea : gen.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heights, random);
                }
            }
            final byte[] out = new byte[TILE * TILE * 3];
            for (int j = 0; j < TILE; j++) {
                for (int i = 0; i < TILE; i++) {
                    final long sx = x0 + i * (long) step + step / 2;
                    final long sz = z0 + j * (long) step + step / 2;
                    final int col;
                    // The border is tested at the sample's centre, and its max edges are
                    // exclusive.
                    if (sx < minX || sx >= maxX || sz < minZ || sz >= maxZ) {
                        col = 0; // outside the world border: black
                    } else {
                        final int x = (int) sx;
                        final int z = (int) sz;
                        // The index is offset by one in both axes because the height grid has the
                        // extra north row and west column.
                        final int hh = h[(j + 1) * n + i + 1];
                        // With flat heights in ceiling dimensions, the biome is read at a fixed y
                        // of 64.
                        final int y = ceiling ? 64 : Math.max(hh, sea);
                        // the biome is looked up at the surface height, since it can change with altitude
                        final Holder<Biome> b = biomes.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z));
                        // below sea level, outside the Nether and the End, the sample is water tinted by its depth
                        final boolean wet = !ceiling && !end && hh < sea;
                        final int base = wet ? MapTone.water(sea - hh) : land(b, hh);
                        final float shade = (wet || ceiling) ? 1F : MapTone.shade(hh, h[j * n + i + 1], h[(j + 1) * n + i]);
                        // A base height at or just above the floor means no island stands there.
                        if (end && hh <= heights.getMinY() + 1) col = 0x05080C; // the void between the End's islands
                        else col = MapTone.tone(base, shade) & 0xFFFFFF;
                    }
                    final int k = (j * TILE + i) * 3;
                    out[k] = (byte) (col >> 16);
                    out[k + 1] = (byte) (col >> 8);
                    out[k + 2] = (byte) col;
                }
            }
            return out;
        }

        /** The base map colour of a land sample, read off the biome's tags and its name: Nether and End biomes first,
         *  then snow and ice, bare stone, badlands, sand, the special biomes, and the common grounds by their tags,
         *  with mountains turning to stone as they rise. */
        private int land(Holder<Biome> biome, int height) {
            // An unregistered biome gives an empty path, and then only the tag tests below can
            // match.
            final String path = biome.unwrapKey().map(k -> k.identifier().getPath()).orElse("");

            // The first match wins, so the order of the tests decides overlapping cases.
            if (biome.is(BiomeTags.IS_NETHER)) {
                if (path.contains("crimson")) return MapColor.CRIMSON_NYLIUM.col;
                if (path.contains("warped")) return MapColor.WARPED_NYLIUM.col;
                if (path.contains("soul")) return MapColor.COLOR_BROWN.col;
                if (path.contains("basalt")) return MapColor.COLOR_GRAY.col;
                return MapColor.NETHER.col;
            }
            if (biome.is(BiomeTags.IS_END)) return MapColor.SAND.col;

            // cold biomes before everything else, so a snowy mountain or wood draws white: ice when the name says it,
            // snow otherwise
            if (path.contains("frozen") || path.contains("snowy") || path.contains("ice_spikes")
                    || path.contains("grove") || path.contains("jagged_peaks"))
                return path.contains("ice") ? MapColor.ICE.col : MapColor.SNOW.col;
            // barren, rocky biomes
            if (path.contains("stony") || path.contains("gravelly") || path.contains("dripstone")) return MapColor.STONE.col;
            if (biome.is(BiomeTags.IS_BADLANDS)) return path.contains("wooded") ? MapTone.mix(MapColor.TERRACOTTA_ORANGE.col, MapColor.GRASS.col, 0.35F) : MapColor.TERRACOTTA_ORANGE.col;
            if (path.contains("desert") || biome.is(BiomeTags.IS_BEACH)) return MapColor.SAND.col;
            if (path.contains("mushroom")) return MapColor.COLOR_PURPLE.col;
            if (path.contains("cherry")) return MapColor.COLOR_PINK.col;
            if (path.contains("pale")) return MapColor.COLOR_LIGHT_GRAY.col;
            if (path.contains("swamp") || path.contains("mangrove")) return MapTone.mix(MapColor.GRASS.col, MapColor.WATER.col, 0.3F);
            if (biome.is(BiomeTags.IS_JUNGLE)) return MapTone.mix(MapColor.PLANT.col, MapColor.GRASS.col, 0.15F);
            if (biome.is(BiomeTags.IS_TAIGA)) return MapTone.mix(MapColor.PLANT.col, MapColor.PODZOL.col, 0.35F);
            // A dark forest without the forest tag still lands here and gets the darker 0.9 blend.
            if (biome.is(BiomeTags.IS_FOREST) || path.contains("dark_forest")) return MapTone.mix(MapColor.GRASS.col, MapColor.PLANT.col, path.contains("dark") ? 0.9F : 0.7F);
            if (biome.is(BiomeTags.IS_SAVANNA)) return MapTone.mix(MapColor.GRASS.col, MapColor.TERRACOTTA_YELLOW.col, 0.35F);
            // At height 90 or below the blend is a quarter stone, at 120 it is half, and from 150
            // up it is all stone.
            if (biome.is(BiomeTags.IS_MOUNTAIN) || path.contains("windswept")) return MapTone.mix(MapColor.GRASS.col, MapColor.STONE.col, Math.min(1F, Math.max(0.25F, (height - 90) / 60F)));
            return MapColor.GRASS.col;
        }
    }
}
