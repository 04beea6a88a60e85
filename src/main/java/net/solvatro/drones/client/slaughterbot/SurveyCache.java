package net.solvatro.drones.client.slaughterbot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.solvatro.drones.client.ClientNet;
import net.solvatro.drones.slaughterbot.SlaughterbotNet;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side cache of survey-map tiles. Tiles arrive as {@link SlaughterbotNet.MapTile}
 * keyed by level and tile coordinates and are read by the map to shade terrain. Requests
 * are throttled to a bounded number in flight.
 */
public final class SurveyCache {

    /** How many tiles to keep; least recently used tiles are evicted first. */
    private static final int MAX_TILES = 2500;
    /** Requests in flight at once before new asks wait. */
    private static final int MAX_ASKED = 10;

    /** Key: (level, tx, tz) packed; value: the 32x32 colour grid. */
    private static final Map<Long, int[]> TILES = new LinkedHashMap<>(256, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, int[]> eldest) {
            return size() > MAX_TILES;
        }
    };
    /** Tiles asked for but not yet back, so they are not re-requested. */
    private static final Set<Long> ASKED = new HashSet<>();
    /** Tiles wanted but not yet asked. Each entry is {level, tx, tz, priority bits}; sorted
     *  by priority and throttled to MAX_ASKED in flight. */
    private static final List<long[]> WANTED = new ArrayList<>();
    private static final Set<Long> WANTED_KEYS = new HashSet<>();

    @Nullable private static ResourceKey<Level> dimension;
    /** Bumped whenever the cached tiles change, so the map view knows to rebuild its image. */
    private static int version;
    /** Last time a request went out or a tile came back; resets {@link #ASKED} if stale. */
    private static long lastAsk;

    private SurveyCache() {}

    public static int size() { return TILES.size(); }

    public static int version() { return version; }

    static long key(int level, int tx, int tz) {
        // Level takes the top six bits; tx and tz keep their low 29 bits each, so negative
        // coordinates pack as two's complement, e.g. tx -1 becomes 0x1FFFFFFF.
        return ((long) level << 58) | ((long) (tx & 0x1FFFFFFF) << 29) | (tz & 0x1FFFFFFF);
    }

    public static int tileOf(int level, long blocks) {
        // A tile at this level spans 32 << level blocks; floorDiv rounds negatives down, e.g.
        // level 2: block -1 is tile -1, block 128 is tile 1.
        return (int) Math.floorDiv(blocks, 32L << level);
    }

    public static int colorAt(int level, long bx, long bz) {
        checkDimension();
        // Fall back toward coarser levels (up to five, never past 18) until one holds the tile;
        // only unmapped space returns 0 (transparent).
        for (int coLevel = level; coLevel <= Math.min(18,
                level + 5); coLevel++) {
            int[] rgb = TILES.get(key(coLevel, tileOf(coLevel, bx), tileOf(coLevel, bz)));
            if (rgb != null) {
                // One pixel covers 2^coLevel blocks; floorMod keeps negatives in 0..31, e.g.
                // coLevel 1, bx 70 gives 35, pixel 3.
                int px = Math.floorMod(bx >> coLevel, 32);
                int pz = Math.floorMod(bz >> coLevel, 32);
                return rgb[pz * 32 + px];
            }
        }
        return 0;
    }

    /** Queue a wanted tile unless it is cached, in flight or already queued; lower
     *  {@code priority} values are asked first. Drained by {@link #tick()}. */
    public static void want(int level, int tx, int tz, double priority) {
        long k = key(level, tx, tz);
        // WANTED_KEYS.add returning false means the tile is already queued this tick.
        if (TILES.containsKey(k) || ASKED.contains(k) || !WANTED_KEYS.add(k)) return;
        WANTED.add(new long[]{level, tx, tz, Double.doubleToLongBits(priority)});
    }

    public static void tick() {
        checkDimension();
        long now = System.currentTimeMillis();
        // Ask for the queued tiles in priority order, with at most MAX_ASKED in flight.
        if (!WANTED.isEmpty() && ASKED.size() < MAX_ASKED) {
            WANTED.sort((a, b) -> Double.compare(Double.longBitsToDouble(a[3]), Double.longBitsToDouble(b[3])));
            for (long[] entry : WANTED) {
                if (ASKED.size() >= MAX_ASKED) break;
                ASKED.add(key((int) entry[0], (int) entry[1], (int) entry[2]));
                ClientNet.send(new SlaughterbotNet.MapTileRequest((int) entry[0], (int) entry[1], (int) entry[2]));
            }
            lastAsk = now;
        }
        // Entries not sent this tick are discarded, so callers must want them again on later
        // ticks.
        WANTED.clear();
        WANTED_KEYS.clear();
        // Forget in-flight asks that never came back, so their keys do not stay stuck in
        // ASKED and block further requests.
        if (!ASKED.isEmpty() && now - lastAsk > 8000L) ASKED.clear();
    }

    public static void onTile(SlaughterbotNet.MapTile msg) {
        checkDimension();
        int n = 32 * 32;
        // Expects three bytes per pixel, 3072 in all; other sizes are ignored and the tile stays
        // in ASKED until the timeout.
        if (msg.rgb().length != n * 3) return;
        int[] rgb = new int[n];
        // Opaque pixels; black (0) marks ungenerated ground and becomes the void colour.
        for (int i = 0; i < n; i++) {
            int c = ((msg.rgb()[i * 3] & 0xFF) << 16) | ((msg.rgb()[i * 3 + 1] & 0xFF) << 8)
                    | (msg.rgb()[i * 3 + 2] & 0xFF);
            rgb[i] = c == 0 ? -16645114 : 0xFF000000 | c;
        }
        // Coarser levels get more smoothing: two passes from level 13, one from level 10.
        for (int pass = msg.level() >= 13 ? 2 : msg.level() >= 10 ? 1 : 0; pass > 0; pass--) {
            rgb = soften(rgb);
        }
        long k = key(msg.level(), msg.tx(), msg.tz());
        // Removing from ASKED frees a slot for the next tick's requests.
        ASKED.remove(k);
        TILES.put(k, rgb);
        lastAsk = System.currentTimeMillis();
        version++;
    }

    /** One 3x3 box blur over a tile, leaving void pixels untouched. Void pixels are
     *  excluded from the average so they do not bleed into neighbouring colours. */
    private static int[] soften(int[] src) {
        int g = 32;
        int[] out = new int[src.length];
        for (int y = 0; y < g; y++) {
            for (int x = 0; x < g; x++) {
                int here = src[y * g + x];
                if (here == -16645114) {
                    out[y * g + x] = here;
                    continue;
                }
                int r = 0, gr = 0, b = 0, n = 0;
                for (int oy = -1; oy <= 1; oy++) {
                    for (int ox = -1; ox <= 1; ox++) {
                        int xx = x + ox, yy = y + oy;
                        if (xx < 0 || yy < 0 || xx >= g || yy >= g) continue;
                        int c = src[yy * g + xx];
                        if (c == -16645114) continue;
                        r += (c >> 16) & 0xFF;
                        gr += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                        n++;
                    }
                }
                // The centre pixel is never void here and is always counted, so n is at least 1.
                out[y * g + x] = 0xFF000000 | (r / n << 16) | (gr / n << 8) | (b / n);
            }
        }
        return out;
    }

    /** Survey data is per-dimension; drop it all when the player changes dimension. */
    private static void checkDimension() {
        Minecraft mc = Minecraft.getInstance();
        ResourceKey<Level> dim = mc.level == null ? null : mc.level.dimension();
        // Reference comparison is enough for dimension keys; a null level also counts as a change.
        if (dim != dimension) {
            dimension = dim;
            TILES.clear();
            ASKED.clear();
            version++;
        }
    }

    public static void onDisconnect() {
        TILES.clear();
        ASKED.clear();
        WANTED.clear();
        WANTED_KEYS.clear();
        dimension = null;
        version++;
    }
}
