package net.solvatro.drones.drone.ai;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Bounded A* over passable, fluid-free cells, used to route a drone out of covered or cluttered
 * space. Moving up is cheaper than level moves, moving down dearer. Bounded by a node budget and
 * a Chebyshev radius around the start.
 */
public final class RoutePlanner {
    /**
     * Counts expanded (closed) nodes, not discovered ones.
     */
    private static final int MAX_NODES = 16000;
    private static final int MAX_RANGE = 64;

    private static final double UP = 0.8;

    private static final double DOWN = 1.2;
    private static final double LEVEL = 1.0;
    private static final double DIAGONAL = 1.414;
    private static final int[][] LEVEL_DIAGONALS = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    private RoutePlanner() {}

    private static final class Node {
        final BlockPos pos;
        Node parent;
        double g;
        boolean closed;

        Node(BlockPos pos) {
            this.pos = pos;
        }
    }

    /**
     * @param done a node other than the start satisfies the search when it is within 1.5 blocks
     *     of the goal cell or passes this test
     * @return corridor as cell coordinates after the start up to the reached cell, or null when
     *     the node budget runs out or no route exists
     */
    @Nullable
    public static List<BlockPos> find(Level world, BlockPos start, BlockPos goal, Predicate<BlockPos> done) {
        Long2ObjectOpenHashMap<Node> nodes = new Long2ObjectOpenHashMap<>();
        PriorityQueue<Entry> open = new PriorityQueue<>((left, right) -> Double.compare(left.f, right.f));
        Node first = new Node(start);
        nodes.put(start.asLong(), first);
        open.add(new Entry(first, heuristic(start, goal)));
        int expanded = 0;
        while (!open.isEmpty() && expanded < MAX_NODES) {
            Node n = open.poll().node;
            if (n.closed) continue; // stale duplicate (no decrease-key)
            n.closed = true;
            expanded++;
            // The start is excluded, so a search that begins beside the goal still returns at
            // least one step. 2.25 is 1.5 squared.
            if (n != first && (n.pos.distSqr(goal) <= 2.25 || done.test(n.pos))) return path(n);
            // Six face neighbours only. There are no vertical diagonals.
            for (Direction d : Direction.values()) {
                double cost = d == Direction.UP ? UP : d == Direction.DOWN ? DOWN : LEVEL;
                visit(world, start, goal, nodes, open, n, n.pos.relative(d), cost);
            }
            for (int[] dd : LEVEL_DIAGONALS) {
                // Both flanks must be open: a drone cannot cut the corner of solid blocks.
                BlockPos a = n.pos.offset(dd[0], 0, 0);
                BlockPos b = n.pos.offset(0, 0, dd[1]);
                if (!passable(world, a) || !passable(world, b)) continue;
                visit(world, start, goal, nodes, open, n, n.pos.offset(dd[0], 0, dd[1]), DIAGONAL);
            }
        }
        return null;
    }

    private record Entry(Node node, double f) {}

    private static void visit(
            Level world,
            BlockPos start,
            BlockPos goal,
            Long2ObjectOpenHashMap<Node> nodes,
            PriorityQueue<Entry> open,
            Node from,
            BlockPos to,
            double cost) {
        // Chebyshev box of 64 around the start. Cells outside it are never stored.
        if (Math.abs(to.getX() - start.getX()) > MAX_RANGE
                || Math.abs(to.getY() - start.getY()) > MAX_RANGE
                || Math.abs(to.getZ() - start.getZ()) > MAX_RANGE) return;
        long key = to.asLong();
        Node n = nodes.get(key);
        if (n == null) {
            // Impassable cells are not stored, so they are re-tested each time they are reached.
            if (!passable(world, to)) return;
            n = new Node(to);
            // Starts at MAX_VALUE, so the first path found always improves it.
            n.g = Double.MAX_VALUE;
            nodes.put(key, n);
        }
        double g = from.g + cost;
        if (n.closed || g >= n.g) return;
        n.g = g;
        n.parent = from;
        // The heuristic is weighted by 1.2, and climbs cost only 0.8. It can therefore
        // overestimate, which trades the cheapest route for fewer expansions.
        open.add(new Entry(n, g + DOWN * heuristic(to, goal)));
    }

    private static double heuristic(BlockPos a, BlockPos b) {
        return Math.sqrt(a.distSqr(b));
    }

    public static boolean passable(Level world, BlockPos pos) {
        if (world.isOutsideBuildHeight(pos) || !world.isLoaded(pos)) return false;
        BlockState state = world.getBlockState(pos);
        return state.getFluidState().isEmpty() && state.getCollisionShape(world, pos).isEmpty();
    }

    private static List<BlockPos> path(Node end) {
        List<BlockPos> out = new ArrayList<>();
        Node n = end;
        // Only the start has no parent, so the start cell is left out of the result.
        while (n.parent != null) {
            out.add(n.pos);
            n = n.parent;
        }
        Collections.reverse(out);
        return out;
    }
}
