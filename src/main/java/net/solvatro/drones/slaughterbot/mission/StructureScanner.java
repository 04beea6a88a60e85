/*
 * Finds where eligible structures actually generate near points a player asks about, and streams
 * those finds to that player. request creates or reuses the player's Scan, and for a new coarse
 * cell enqueue predicts candidate chunks from each structure set's placement, then re-sorts the
 * unchecked tail nearest-first. tick must be called repeatedly: it works through each scan's queue
 * with check, keeps new finds by key, and sends them in batches with a progress percentage. All
 * scans share one time budget per tick, so scans visited later in the map's order may get no time
 * in a busy tick.
 */
package net.solvatro.drones.slaughterbot.mission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.solvatro.drones.network.DronesNetworking;
import net.solvatro.drones.slaughterbot.SlaughterbotNet;

import org.jetbrains.annotations.Nullable;

/**
 * Server side structure scanner: collects candidate chunks for strikeable structure sets around a requested point,
 * then checks them for real structure starts within a per-tick time budget and sends the finds to the player in
 * batches.
 */
public final class StructureScanner {
    /**
     * 2048 blocks is 128 chunks of 16 blocks, the same distance as the chunk radius rc that
     * enqueue searches with.
     */
    public static final int RADIUS = 2048;
    /**
     * 6,000,000 ns is 6 ms, the budget for one tick call across all players' scans together.
     */
    private static final long BUDGET_NANOS = 6_000_000L;

    /**
     * key is built from the chunk and the structure id, so the same structure found again maps to
     * the same entry; label is the display name made by label.
     */
    public record Entry(long key, Identifier type, BoundingBox box, String label) {}

    /**
     * dist is measured in chunks from the chunk holding the requested point, and is used only for
     * nearest-first ordering.
     */
    private record Candidate(Holder<StructureSet> set, ChunkPos chunk, double dist) {}

    /**
     * Per-player state. queue[0..next) has been checked and queue[next..] is pending. total is the
     * queue size from the last enqueue and is reset to 0 once everything is checked and sent.
     * found deduplicates by Entry.key, and unsent holds finds waiting to go out.
     */
    private static final class Scan {
        final ServerLevel level;
        final List<Candidate> queue = new ArrayList<>();
        int next, total;
        final Map<Long, Entry> found = new HashMap<>();
        final List<Entry> unsent = new ArrayList<>();
        /** Coarse cells already scanned around, so a request near an earlier one enqueues nothing new. */
        final Set<Long> centres = new HashSet<>();

        Scan(ServerLevel level) {
            this.level = level;
        }
    }

    /**
     * Keyed by player UUID, so each player has at most one scan, and that scan is tied to a single
     * level.
     */
    private static final Map<UUID, Scan> SCANS = new HashMap<>();

    private StructureScanner() {
    }

    /** Drops every scan and its level reference. */
    static void clear() {
        SCANS.clear();
    }

    static void forget(ServerPlayer p) {
        SCANS.remove(p.getUUID());
    }

    /** Vanilla structure paths worth striking besides villages, see {@link #strikeable}. */
    private static final java.util.Set<String> STRIKEABLE = java.util.Set.of(
        "pillager_outpost", "mansion", "swamp_hut",
        "end_city", "fortress", "bastion_remnant");

    /** Whether this structure is worth a waypoint. Modded structures always are; village types are matched by
     * prefix. */
    public static boolean strikeable(Identifier id) {
        // Any non-minecraft namespace counts, so structures from other mods are never filtered
        // out.
        if (!id.getNamespace().equals("minecraft")) return true;
        String p = id.getPath();
        return p.startsWith("village_") || STRIKEABLE.contains(p);
    }

    /** Ask for a scan around {@code (x, z)}. Each 1024 block cell is enqueued only once per scan; pending candidates
     * are re-ranked nearest-first, and on the same level all existing finds are sent again. */
    public static void request(ServerPlayer player, int x, int z) {
        Scan scan = SCANS.get(player.getUUID());
        // Changing level discards the whole scan, including its finds and covered cells, because
        // chunk positions only make sense within one level.
        if (scan == null || scan.level != player.level()) {
            scan = new Scan(player.level());
            SCANS.put(player.getUUID(), scan);
        } else {
            // Resend every find made on this level.
            scan.unsent.clear();
            scan.unsent.addAll(scan.found.values());
        }
        // floorDiv keeps negative coordinates in the right cell. For example, x = -1 gives cell -1
        // rather than 0, and x = 2500 gives cell 2.
        long cell = ChunkPos.pack(
            Math.floorDiv(x, 1024), Math.floorDiv(z, 1024));
        // add returns false for a cell that was already covered, so a repeated nearby request only
        // triggers the resend above.
        if (scan.centres.add(cell)) enqueue(scan, x, z);
    }

    private static void enqueue(Scan scan, int x, int z) {
        ServerLevel level = scan.level;
        ChunkGeneratorStructureState st =
            level.getChunkSource().getGeneratorState();
        long seed = st.getLevelSeed();
        // Search radius in chunks.
        int cx = x >> 4, cz = z >> 4, rc = 128;
        Set<Long> seen = new HashSet<>();
        // Rebuilt from the whole queue, checked entries included, so a chunk already examined for
        // a set is not queued again.
        for (Candidate c : scan.queue) seen.add(c.chunk.pack() * 31L + c.set.hashCode());
        Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (Holder<StructureSet> set : st.possibleStructureSets()) {
            // Keep any set that has something worth flying to; unregistered structures are kept too.
            boolean any = false;
            for (var sel : set.value().structures()) {
                Identifier id = registry.getKey(sel.structure().value());
                // A null id means the structure is not in the registry; such structures keep the
                // set.
                any |= id == null || strikeable(id);
            }
            if (!any) continue;
            StructurePlacement placement = set.value().placement();
            if (placement instanceof RandomSpreadStructurePlacement rs) {
                // Very small spacings would flood the queue with candidates.
                int spacing = rs.spacing();
                if (spacing < 8) continue;
                // One extra grid step on each side covers region chunks that are offset from their
                // grid point. With spacing 32, cells = 128/32 + 1 = 5, so an 11 by 11 grid of
                // regions is probed and each result is then distance-filtered.
                int cells = rc / spacing + 1;
                for (int i = -cells; i <= cells; i++)
                    for (int j = -cells; j <= cells; j++) {
                        // Returns the chunk this placement picks inside the region containing the
                        // given chunk; whether a structure really starts there is decided later,
                        // in check.
                        ChunkPos p = rs.getPotentialStructureChunk(seed, cx + i * spacing, cz + j * spacing);
                        double d = Math.hypot(p.x() - cx, p.z() - cz);
                        if (d > rc) continue;
                        if (seen.add(p.pack() * 31L + set.hashCode()))
                            scan.queue.add(new Candidate(set, p, d));
                    }
            } else if (placement instanceof ConcentricRingsStructurePlacement rings) {
                List<ChunkPos> ps = st.getRingPositionsFor(rings);
                // No ring positions are known for this placement, so the set contributes nothing.
                if (ps == null) continue;
                for (ChunkPos p : ps) {
                    double d = Math.hypot(p.x() - cx, p.z() - cz);
                    if (d <= rc && seen.add(p.pack() * 31L + set.hashCode()))
                        scan.queue.add(new Candidate(set, p, d));
                }
            }
        }
        // Only the pending tail is re-sorted. The checked prefix stays in place so that next still
        // points at the first unchecked candidate.
        List<Candidate> rest = new ArrayList<>(scan.queue.subList(scan.next, scan.queue.size()));
        rest.sort(Comparator.comparingDouble(Candidate::dist));
        scan.queue.subList(scan.next, scan.queue.size()).clear();
        scan.queue.addAll(rest);
        scan.total = scan.queue.size();
    }

    static void tick(MinecraftServer server) {
        if (SCANS.isEmpty()) return;
        long deadline = System.nanoTime() + BUDGET_NANOS;
        for (Map.Entry<UUID, Scan> e : SCANS.entrySet()) {
            Scan scan = e.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            // An offline player's scan is skipped but kept, and resumes if they return.
            if (player == null) continue;
            ChunkGeneratorStructureState st =
                scan.level.getChunkSource().getGeneratorState();
            StructureManager structures = scan.level.structureManager();
            while (scan.next < scan.queue.size()
                    && System.nanoTime() < deadline) {
                Candidate c = scan.queue.get(scan.next++);
                Entry found = check(scan.level, st, structures, c);
                // putIfAbsent makes only first-time finds go into unsent.
                if (found != null && scan.found.putIfAbsent(found.key(), found) == null) {
                    scan.unsent.add(found);
                }
            }
            boolean done = scan.next >= scan.queue.size();
            // Nothing is sent while work remains and there is nothing new. Once the queue is done
            // with total above 0, one batch is sent, even an empty one, to report completion.
            if (scan.unsent.isEmpty() && (!done || scan.total <= 0)) continue;
            // At most 64 entries per packet; anything left over goes out on later ticks.
            List<Entry> batch = new ArrayList<>(scan.unsent.subList(0, Math.min(64, scan.unsent.size())));
            scan.unsent.subList(0, batch.size()).clear();
            // For example, next = 300 and total = 1200 gives 25. A total of 0 reads as 100.
            int progress = scan.total == 0 ? 100 : (int) (100L * scan.next / scan.total);
            DronesNetworking.send(player,
                new SlaughterbotNet.StructureBatch(batch, progress, true));
            // Marks completion as reported so the final empty batch is not repeated; a later
            // enqueue sets total again.
            if (done && scan.unsent.isEmpty()) scan.total = 0;
        }
    }

    private static @Nullable Entry check(
            ServerLevel level,
            ChunkGeneratorStructureState state,
            StructureManager structures,
            Candidate c) {
        StructurePlacement placement = c.set.value().placement();
        // Re-checks the placement's own rules for this chunk before the presence check and any
        // chunk load.
        if (!placement.isStructureChunk(state, c.chunk.x(), c.chunk.z())) return null;
        for (var sel : c.set.value().structures()) {
            Structure structure = sel.structure().value();
            Identifier kind = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(structure);
            if (kind != null && !strikeable(kind)) continue;
            // Any result other than START_NOT_PRESENT falls through to loading the chunk to
            // STRUCTURE_STARTS status, which may generate it.
            StructureCheckResult r = structures.checkStructurePresence(c.chunk, structure, placement, false);
            if (r == StructureCheckResult.START_NOT_PRESENT) continue;
            // getChunk at this status can be costly, which is why check runs under the tick
            // budget.
            ChunkAccess chunk = level.getChunk(c.chunk.x(), c.chunk.z(), ChunkStatus.STRUCTURE_STARTS);
            StructureStart start = structures.getStartForStructure(structure, chunk);
            // Returns the first structure in the set with a valid start; the rest of the set is
            // not examined.
            if (start == null || !start.isValid()) continue;
            Identifier id = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(structure);
            if (id == null) id = Identifier.withDefaultNamespace("structure");
            // Multiplying by 131 spreads the chunk term so that adding the id hash rarely makes
            // two finds collide.
            long key = c.chunk.pack() * 131L + id.hashCode();
            return new Entry(key, id, start.getBoundingBox(), label(id));
        }
        return null;
    }

    /** The accumulated finds of the player's scan. */
    public static java.util.Collection<Entry> found(ServerPlayer player) {
        Scan scan = SCANS.get(player.getUUID());
        // Unlike find, this does not compare levels. It returns the map's values view, or an empty
        // list when there is no scan.
        return scan == null ? List.of() : scan.found.values();
    }

    /** The find for {@code key}, or null if the player's scan on their current level has none. */
    public static @Nullable Entry find(ServerPlayer player, long key) {
        Scan scan = SCANS.get(player.getUUID());
        return scan == null || scan.level != player.level() ? null : scan.found.get(key);
    }

    /** The bounds of the loaded structure with a piece at the player's position, if any. */
    public static @Nullable BoundingBox structureAround(ServerPlayer player) {
        // The predicate accepts every structure, so the first valid structure with a piece at this
        // position is returned.
        StructureStart s = player.level().structureManager().getStructureWithPieceAt(player.blockPosition(), h -> true);
        return s == null || !s.isValid() ? null : s.getBoundingBox();
    }

    /** "Pillager Outpost" rather than "pillager_outpost". Village variants read as "Plains Village" and so on. */
    public static String label(Identifier id) {
        String path = id.getPath();
        // "village_" is 8 characters, so "village_plains" becomes "Plains Village".
        if (path.startsWith("village_")) return cap(path.substring(8)) + " Village";
        if (path.startsWith("ruined_portal")) return "Ruined Portal";
        if (path.startsWith("shipwreck")) return "Shipwreck";
        if (path.startsWith("ocean_ruin")) return "Ocean Ruins";
        StringBuilder b = new StringBuilder();
        // Splitting on underscores and slashes turns "bastion_remnant" into "Bastion Remnant".
        for (String w : path.split("[_/]")) {
            if (!b.isEmpty()) b.append(' ');
            b.append(cap(w));
        }
        return b.toString();
    }

    private static String cap(String w) {
        // Locale.ROOT keeps upper-casing the same whatever the server's default locale is.
        return w.isEmpty() ? w : w.substring(0, 1).toUpperCase(Locale.ROOT) + w.substring(1);
    }
}
