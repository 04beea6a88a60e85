/*
 * Walks the cable graph breadth-first from a starting block entity, following each
 * PoweredBlockEntity's getCables list, either to keep the chunks it covers loaded or to collect
 * EnergyReceiver positions; distribute then splits energy over such a list. Both walks stop once
 * 256 positions have been seen, so a larger graph is only partly covered. A static version counter
 * is bumped by invalidate so callers can tell the topology changed and rebuild cached receiver
 * lists.
 */
package net.solvatro.drones.energy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.solvatro.drones.block.entity.PoweredBlockEntity;
import net.solvatro.drones.drone.DroneChunkLoading;

/** Flood-fill of the cable graph between powered block entities. */
public final class EnergyNetwork {
    private static final int MAX_NODES = 256;
    /**
     * One counter for all levels, so a change in any level marks every cached result stale.
     */
    private static int version;

    private EnergyNetwork() {}

    /** Topology changed — cached results should rebuild. */
    public static void invalidate() {
        version++;
    }

    public static int version() {
        return version;
    }

    /** Keep every chunk spanned by a cable graph loaded, walking the graph breadth-first. */
    public static void keepLoaded(ServerLevel world, BlockPos origin) {
        Set<BlockPos> seen = new HashSet<>();
        Set<Long> chunks = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        seen.add(origin);
        queue.add(origin);
        // The cap counts seen positions, including queued ones not yet visited, so the walk can
        // stop with nodes still waiting in the queue.
        while (!queue.isEmpty() && seen.size() < MAX_NODES) {
            BlockPos cur = queue.poll();
            ChunkPos chunk = ChunkPos.containing(cur);
            // Each chunk is requested once per walk, tracked by its packed long, and this happens
            // before the loaded check, so chunks of unloaded positions are still requested.
            if (chunks.add(chunk.pack())) DroneChunkLoading.keep(world, chunk);
            if (!world.isLoaded(cur)) continue;
            if (!(world.getBlockEntity(cur) instanceof PoweredBlockEntity node)) continue;
            for (BlockPos next : node.getCables()) {
                if (seen.add(next)) queue.add(next);
            }
        }
    }

    /** Receivers reachable from {@code origin} (the origin itself is not collected). */
    public static List<BlockPos> findReceivers(Level world, BlockPos origin) {
        List<BlockPos> out = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        seen.add(origin);
        queue.add(origin);
        while (!queue.isEmpty() && seen.size() < MAX_NODES) {
            BlockPos cur = queue.poll();
            // Positions in unloaded chunks are skipped, so cables beyond them are not followed.
            if (!world.hasChunkAt(cur)) continue;
            if (!(world.getBlockEntity(cur) instanceof PoweredBlockEntity node)) continue;
            // The origin is left out even when it is a receiver, so a source never feeds itself.
            if (!cur.equals(origin) && node instanceof EnergyReceiver) out.add(cur);
            for (BlockPos next : node.getCables()) {
                if (seen.add(next)) queue.add(next);
            }
        }
        return out;
    }

    /** Deliver up to {@code energy} across receivers, even split. */
    public static int distribute(Level world, List<BlockPos> receivers, int energy) {
        if (energy <= 0 || receivers.isEmpty()) return 0;
        List<EnergyReceiver> live = new ArrayList<>(receivers.size());
        for (BlockPos p : receivers) {
            // Positions whose chunk is unloaded or that no longer hold a receiver are dropped
            // before the split.
            BlockEntity be = world.hasChunkAt(p) ? world.getBlockEntity(p) : null;
            if (be instanceof EnergyReceiver r) live.add(r);
        }
        int delivered = 0;
        // Even split; a couple of passes redistribute what fuller receivers couldn't take.
        for (int pass = 0; pass < 3 && energy > delivered && !live.isEmpty(); pass++) {
            // Share is at least 1 so a remainder smaller than the receiver count still moves; e.g.
            // 10 energy over 3 receivers gives 3 each in the first pass, then a share of 1
            // delivers the last unit in the second.
            int share = Math.max(1, (energy - delivered) / live.size());
            // Walking backwards means removing a full receiver at index i does not shift the ones
            // still to visit.
            for (int i = live.size() - 1; i >= 0 && energy > delivered; i--) {
                int got = live.get(i).receiveEnergy(Math.min(share, energy - delivered), false);
                delivered += got;
                // Taking less than the share counts as full; a receiver offered a trimmed
                // remainder below the share is also removed even if it took all of it.
                if (got < share) live.remove(i); // full
            }
        }
        return delivered;
    }
}
