package net.solvatro.drones.client.render.block;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.solvatro.drones.block.MachineBlock;

/**
 * A short, soft cable between two machine ports. Route first (an A* walk on a
 * coarse grid that prefers cells resting on a surface), smooth the path, lay
 * the cable along it with the extra length taken up as a sideways wave, then
 * let it settle against the real block shapes.
 */
final class CableSim {

    private static final double RADIUS = 0.035;      // collision tube radius
    private static final double CELL = 0.5;          // route grid cell
    private static final int MARGIN = 6;             // routing headroom (cells)
    private static final double GRAVITY = 0.010;
    private static final double DAMPING = 0.95;
    // cable length relative to the smoothed path length
    private static final double SLACK = 1.07;
    // target segment length
    private static final double SPACING = 0.16;

    private final int n;
    private final double seg;
    private final double[] x, y, z, px, py, pz;
    private final boolean[] pinned;
    // world-positioned block boxes cached by block position; cleared in pointsInside()
    private final Map<Long, List<AABB>> shapes = new HashMap<>();
    // the block volume the cable's points can touch, with 1-block halo
    private final BlockPos boundsMin;
    private final BlockPos boundsMax;
    // hash of the identities of the BlockStates in bounds, used to detect
    // that the surrounding blocks have changed
    private final long fingerprint;

    CableSim(Level world, Vec3 a, Vec3 na, Vec3 b, Vec3 nb, long seed) {
        Random rnd = new Random(seed);
        // route between points lifted a little off each face along its normal
        Vec3 aLift = a.add(na.scale(0.22));
        Vec3 bLift = b.add(nb.scale(0.22));
        List<Vec3> path = new ArrayList<>();
        path.add(a);                                  // endpoints stay on the port
        path.addAll(route(world, aLift, bLift));
        path.add(b);
        path = chaikin(pull(world, path), 3);
        double pathLen = length(path);

        // Node count follows the slack cable length, clamped to 10..200. For a 3.0 path: 3.0 *
        // 1.07 / 0.16 = 20.06, so n = 20 and seg = 3.21 / 20 = 0.1605.
        n = Mth.clamp((int) Math.round(pathLen * SLACK / SPACING), 10, 200);
        seg = pathLen * SLACK / n;
        x = new double[n + 1]; y = new double[n + 1]; z = new double[n + 1];
        px = new double[n + 1]; py = new double[n + 1]; pz = new double[n + 1];
        pinned = new boolean[n + 1];

        layOut(world, path, rnd);
        // The ends are pinned only after layOut, because layOut writes every node, including both
        // ends.
        pinned[0] = pinned[n] = true;
        // pinning the second point at each end fixes the direction in which
        // the cable leaves the port
        set(1, a.add(na.scale(seg)));
        set(n - 1, b.add(nb.scale(seg)));
        // Nodes 1 and n-1 are set after layOut so their lifted positions replace the laid-out ones
        // before they are pinned.
        pinned[n - 1] = pinned[1] = true;
        relax(world, 220);
        repair(world);   // lift points still left inside a block

        // block bounds around the settled points, with a 1-block margin
        int x0 = Integer.MAX_VALUE, y0 = x0, z0 = x0, x1 = Integer.MIN_VALUE, y1 = x1, z1 = x1;
        for (int i = 0; i <= n; i++) {
            x0 = Math.min(x0, Mth.floor(x[i]) - 1); y0 = Math.min(y0, Mth.floor(y[i]) - 1); z0 = Math.min(z0, Mth.floor(z[i]) - 1);
            x1 = Math.max(x1, Mth.floor(x[i]) + 1); y1 = Math.max(y1, Mth.floor(y[i]) + 1); z1 = Math.max(z1, Mth.floor(z[i]) + 1);
        }
        boundsMin = new BlockPos(x0, y0, z0);
        boundsMax = new BlockPos(x1, y1, z1);
        fingerprint = fingerprint(world);
    }

    boolean worldChanged(Level world) {
        return fingerprint(world) != fingerprint;
    }

    private long fingerprint(Level world) {
        // Block states are shared instances per state, so their identity hashes stand for the
        // state itself.
        long h = 1125899906842597L;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int bx = boundsMin.getX(); bx <= boundsMax.getX(); bx++)
            for (int by = boundsMin.getY(); by <= boundsMax.getY(); by++)
                for (int bz = boundsMin.getZ(); bz <= boundsMax.getZ(); bz++)
                    h = 31 * h + System.identityHashCode(world.getBlockState(p.set(bx, by, bz)));
        return h;
    }

    /** Grid path between two points, following the surfaces around them. */
    private List<Vec3> route(Level world, Vec3 from, Vec3 to) {
        int ox = Mth.floor(Math.min(from.x, to.x) / CELL) - MARGIN;
        // Only 4 cells of headroom are kept below the lower point. The top and the sides keep
        // MARGIN.
        int oy = Mth.floor(Math.min(from.y, to.y) / CELL) - 4;
        int oz = Mth.floor(Math.min(from.z, to.z) / CELL) - MARGIN;
        int sx = Mth.floor(Math.max(from.x, to.x) / CELL) + MARGIN - ox + 1;
        int sy = Mth.floor(Math.max(from.y, to.y) / CELL) + MARGIN - oy + 1;
        int sz = Mth.floor(Math.max(from.z, to.z) / CELL) + MARGIN - oz + 1;
        // too large a search volume: fall back to a straight line
        if ((long) sx * sy * sz > 600_000) return List.of(from, to);
        Grid g = new Grid(world, ox, oy, oz, sx, sy, sz);

        int start = g.nearestFree(from);
        int goal = g.nearestFree(to);
        if (start < 0 || goal < 0) return List.of(from, to);

        // A* over the grid cells
        int cells = sx * sy * sz;
        float[] cost = new float[cells];
        Arrays.fill(cost, Float.MAX_VALUE);
        int[] came = new int[cells];
        boolean[] done = new boolean[cells];
        // min-heap of [f, cell]
        PriorityQueue<double[]> open = new PriorityQueue<>(
                (p, q) -> Double.compare(p[0], q[0]));
        cost[start] = 0;
        came[start] = -1;
        // The heuristic is straight-line distance in cells. Every step costs at least its length,
        // so the heuristic never overestimates.
        open.add(new double[]{g.distance(start, goal), start});
        int expanded = 0;
        // When the expansion cap is hit, cost[goal] may still be unset, and the code falls back to
        // a straight line.
        while (!open.isEmpty() && expanded < 120_000) {
            double[] cur = open.poll();
            int c = (int) cur[1];
            // Stale heap entries for cells that are already expanded are skipped instead of
            // removed.
            if (done[c]) continue;
            if (c == goal) break;
            done[c] = true;
            expanded++;
            // Cells are indexed as x + sx * (y + sy * z).
            int cx = c % sx, cy = c / sx % sy, cz = c / (sx * sy);
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        int nx = cx + dx, ny = cy + dy, nz = cz + dz;
                        if (nx < 0 || ny < 0 || nz < 0 || nx >= sx || ny >= sy || nz >= sz) continue;
                        int nb = nx + sx * (ny + sy * nz);
                        if (done[nb] || !g.free(nb)) continue;
                        // no cutting corners through a wall edge
                        if (dx != 0 && !g.free(cx + dx, cy, cz)) continue;
                        if (dy != 0 && !g.free(cx, cy + dy, cz)) continue;
                        if (dz != 0 && !g.free(cx, cy, cz + dz)) continue;
                        // cells resting on a surface are cheaper than cells in
                        // the air, and climbing costs extra
                        double step = Math.sqrt(dx * dx + dy * dy + dz * dz)
                                * (g.onGround(nx, ny, nz) ? 1.0 : 2.2) + (dy > 0 ? 0.3 : 0);
                        float nc = (float) (cost[c] + step);
                        if (nc < cost[nb]) {
                            cost[nb] = nc;
                            came[nb] = c;
                            open.add(new double[]{nc + g.distance(nb, goal), nb});
                        }
                    }
        }
        if (cost[goal] == Float.MAX_VALUE) return List.of(from, to); // no free route

        List<Vec3> out = new ArrayList<>();
        // The walk ends at start, where came is -1.
        for (int c = goal; c >= 0; c = came[c]) {
            out.add(0, g.point(c));
            if (c == start) break;
        }
        out.set(0, from);
        // When start and goal are the same cell, out holds one point, so to is appended instead of
        // overwriting from.
        if (out.size() > 1) out.set(out.size() - 1, to); else out.add(to);
        return out;
    }

    /** The search grid, with free/solid cells evaluated lazily. */
    private final class Grid {
        final Level world;
        final int ox, oy, oz, sx, sy, sz;
        /** 0 unknown, 1 free, 2 solid */
        final byte[] state;

        Grid(Level world, int ox, int oy, int oz, int sx, int sy, int sz) {
            this.world = world; this.ox = ox; this.oy = oy; this.oz = oz;
            this.sx = sx; this.sy = sy; this.sz = sz;
            this.state = new byte[sx * sy * sz];
        }

        boolean free(int cx, int cy, int cz) {
            if (cx < 0 || cy < 0 || cz < 0 || cx >= sx || cy >= sy || cz >= sz) return false;
            return free(cx + sx * (cy + sy * cz));
        }

        boolean free(int c) {
            if (state[c] == 0) {
                int cx = c % sx, cy = c / sx % sy, cz = c / (sx * sy);
                double bx = (ox + cx) * CELL, by = (oy + cy) * CELL, bz = (oz + cz) * CELL;
                // the cell, shrunk slightly, is solid when any box of its block overlaps it
                AABB cell = new AABB(
                        bx + 0.02, by + 0.02, bz + 0.02,
                        bx + CELL - 0.02, by + CELL - 0.02, bz + CELL - 0.02);
                boolean solid = false;
                // A 0.5 cell never crosses a block boundary, so the block under the cell centre is
                // the only one sampled.
                int px = Mth.floor(bx + CELL * 0.5), py = Mth.floor(by + CELL * 0.5), pz2 = Mth.floor(bz + CELL * 0.5);
                for (AABB box : shapesAt(world, px, py, pz2)) {
                    if (box.intersects(cell)) { solid = true; break; }
                }
                state[c] = (byte) (solid ? 2 : 1);
            }
            return state[c] == 1;
        }

        boolean onGround(int cx, int cy, int cz) {
            // The bottom row of the grid never counts as resting on ground.
            return cy > 0 && !free(cx, cy - 1, cz);
        }

        double distance(int a, int b) {
            int ax = a % sx, ay = a / sx % sy, az = a / (sx * sy);
            int bx = b % sx, by = b / sx % sy, bz = b / (sx * sy);
            return Math.sqrt((ax - bx) * (ax - bx) + (ay - by) * (ay - by) + (az - bz) * (az - bz));
        }

        /** Cell centre horizontally; vertically the tube radius above the floor, or mid-cell in the air. */
        Vec3 point(int c) {
            int cx = c % sx, cy = c / sx % sy, cz = c / (sx * sy);
            double by = (oy + cy) * CELL;
            // A grounded point sits RADIUS above the bottom of its cell. Because of the margin in
            // inside(), it touches the floor without counting as inside it.
            double yy = onGround(cx, cy, cz) ? by + RADIUS : by + CELL * 0.5;
            return new Vec3((ox + cx + 0.5) * CELL, yy, (oz + cz + 0.5) * CELL);
        }

        int nearestFree(Vec3 p) {
            int cx = Mth.floor(p.x / CELL) - ox, cy = Mth.floor(p.y / CELL) - oy, cz = Mth.floor(p.z / CELL) - oz;
            // Shells at Chebyshev distance 0..2 are tried in turn. Cells outside the grid count as
            // solid. -1 means nothing free was found within two cells.
            for (int r = 0; r <= 2; r++)
                for (int dy = -r; dy <= r; dy++)
                    for (int dx = -r; dx <= r; dx++)
                        for (int dz = -r; dz <= r; dz++) {
                            if (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) != r) continue;
                            if (free(cx + dx, cy + dy, cz + dz))
                                return cx + dx + sx * (cy + dy + sy * (cz + dz));
                        }
            return -1;
        }
    }

    /** String-pull: drop every waypoint the line can cross without a block. */
    private List<Vec3> pull(Level world, List<Vec3> pts) {
        // Lists of three or fewer points are returned unchanged. Otherwise the first two points
        // and the last point are always kept, so the lifted endpoints survive.
        if (pts.size() <= 3) return pts;
        List<Vec3> out = new ArrayList<>();
        out.add(pts.get(0));
        out.add(pts.get(1));
        for (int i = 1; i < pts.size() - 2; ) {
            int j = pts.size() - 2;
            while (j > i + 1 && !clearLine(world, pts.get(i), pts.get(j))) j--;
            out.add(pts.get(j));
            i = j;
        }
        out.add(pts.get(pts.size() - 1));
        return out;
    }

    /** True when the line between a and b stays out of blocks, and keeps ground contact if it starts on the ground. */
    private boolean clearLine(Level world, Vec3 a, Vec3 b) {
        double len = a.distanceTo(b);
        // Samples are spaced about 0.1 apart. At least one interior sample, the midpoint, is
        // always tested.
        int steps = Math.max(2, (int) (len / (CELL * 0.2)));
        // a span lying on ground keeps its floor contact — a pulled line may
        // not cross a gap and hang in the air
        boolean grounded = inside(world, a.add(0, -CELL * 0.3, 0)) != null;
        for (int k = 1; k < steps; k++) {
            Vec3 p = a.lerp(b, (double) k / steps);
            if (inside(world, p) != null) return false;
            if (grounded && inside(world, p.add(0, -CELL * 0.3, 0)) == null) return false;
        }
        return true;
    }

    /** Corner-cutting smooth — keeps the cable clear of grid corners. */
    private static List<Vec3> chaikin(List<Vec3> pts, int rounds) {
        // Each round keeps both endpoints and turns m points into 2m - 2, so 5 points become 8,
        // then 14, then 26. A two-point list stays unchanged.
        List<Vec3> cur = pts;
        for (int r = 0; r < rounds; r++) {
            List<Vec3> next = new ArrayList<>();
            next.add(cur.get(0));
            for (int i = 0; i + 1 < cur.size(); i++) {
                Vec3 p = cur.get(i), q = cur.get(i + 1);
                if (i > 0) next.add(p.lerp(q, 0.25));
                if (i + 2 < cur.size()) next.add(p.lerp(q, 0.75));
            }
            next.add(cur.get(cur.size() - 1));
            cur = next;
        }
        return cur;
    }

    private static double length(List<Vec3> pts) {
        double len = 0;
        for (int i = 1; i < pts.size(); i++) len += pts.get(i).distanceTo(pts.get(i - 1));
        return len;
    }

    /**
     * Places the node chain along the path, each node shifted sideways by a
     * seeded wave so the extra length shows up as gentle bends.
     */
    private void layOut(Level world, List<Vec3> path, Random rnd) {
        double[] arc = new double[path.size()];
        for (int i = 1; i < path.size(); i++) arc[i] = arc[i - 1] + path.get(i).distanceTo(path.get(i - 1));
        // The floor keeps a zero-length path from dividing by zero.
        double total = Math.max(1e-6, arc[arc.length - 1]);
        // wave amplitude grows with the slack and shrinks with the number of lobes
        double phase = rnd.nextDouble() * Math.PI;
        int lobes = Mth.clamp((int) Math.round(total / 2.5), 1, 9);
        // sqrt(1.07² - 1) ≈ 0.381. With total 5, lobes is 2 and width is 0.381 * 5 / (2π) * 0.9 ≈
        // 0.27.
        double width = Math.sqrt(Math.max(0, SLACK * SLACK - 1)) * total / (Math.PI * lobes) * 0.9;
        int c = 0;
        for (int i = 0; i <= n; i++) {
            double want = (double) i / n * total;
            while (c < path.size() - 2 && arc[c + 1] < want) c++;
            double f = arc[c + 1] > arc[c] ? (want - arc[c]) / (arc[c + 1] - arc[c]) : 0;
            Vec3 p = path.get(c).lerp(path.get(c + 1), Mth.clamp(f, 0, 1));
            Vec3 tan = path.get(c + 1).subtract(path.get(c));
            // side is horizontal and zero for vertical segments, which then get no wave.
            Vec3 side = new Vec3(-tan.z, 0, tan.x);
            // the wave fades out towards both ends and skips the nodes next to
            // the pinned ones
            double t = want / total;
            // Nodes 0..2 and n-2..n get no offset.
            if (side.lengthSqr() > 1e-8 && i > 2 && i < n - 2) {
                Vec3 off = side.normalize()
                        .scale(Math.sin(t * Math.PI * lobes + phase) * width * Math.sin(t * Math.PI));
                // skip offsets that would put the node inside a block
                if (inside(world, p.add(off)) == null) p = p.add(off);
            }
            set(i, p);
        }
    }

    private void set(int i, Vec3 p) {
        x[i] = px[i] = p.x; y[i] = py[i] = p.y; z[i] = pz[i] = p.z;
    }

    /**
     * Settles the node chain: Verlet steps with gravity, distance constraints
     * and collision against the block shapes.
     */
    void relax(Level world, int steps) {
        for (int s = 0; s < steps; s++) {
            for (int i = 0; i <= n; i++) {
                if (pinned[i]) continue;
                // Verlet velocity is the last displacement. It is scaled by 0.95 each step, before
                // gravity is added.
                double vx = (x[i] - px[i]) * DAMPING, vy = (y[i] - py[i]) * DAMPING, vz = (z[i] - pz[i]) * DAMPING;
                px[i] = x[i]; py[i] = y[i]; pz[i] = z[i];
                x[i] += vx; y[i] += vy - GRAVITY; z[i] += vz;
            }
            for (int k = 0; k < 4; k++) {
                for (int i = 0; i < n; i++) constrain(i, i + 1, seg, false);
                // This is minimum-only bending stiffness. Two half-segments held 1.75 seg apart
                // enclose about 122 degrees, since sin(61°) ≈ 0.875, so folds sharper than that
                // are pushed open.
                for (int i = 0; i + 2 <= n; i++) constrain(i, i + 2, seg * 1.75, true);
                for (int i = 0; i <= n; i++) if (!pinned[i]) collide(world, i);
            }
            // Midpoint pushes run once per step, after the four constraint rounds. The node pass
            // that follows clears whatever they push in.
            for (int i = 0; i < n; i++) collideMidpoint(world, i); // slim blocks can hide between nodes
            for (int i = 0; i <= n; i++) if (!pinned[i]) collide(world, i);
        }
    }

    /** Final defence: any point still inside a block is lifted to the first free spot above it. */
    private void repair(Level world) {
        for (int i = 0; i <= n; i++) {
            if (pinned[i] || inside(world, new Vec3(x[i], y[i], z[i])) == null) continue;
            // The scan goes up to 2.5 blocks in 0.04 steps. When no free spot is found, the point
            // stays where it is.
            for (double dy = 0.04; dy <= 2.5; dy += 0.04)
                if (inside(world, new Vec3(x[i], y[i] + dy, z[i])) == null) {
                    y[i] += dy;
                    // Setting py to y clears the vertical velocity the lift would otherwise
                    // create.
                    py[i] = y[i];
                    break;
                }
        }
    }

    private void constrain(int i, int j, double len, boolean minOnly) {
        double dx = x[j] - x[i], dy = y[j] - y[i], dz = z[j] - z[i];
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d < 1e-9 || (minOnly && d >= len)) return;
        // Minimum-only constraints apply half the correction, so bending gives way more softly
        // than length.
        double diff = (d - len) / d * (minOnly ? 0.5 : 1.0);
        // A pinned node never moves, and its free partner takes the whole correction. When both
        // nodes are pinned, neither moves.
        double wi = pinned[i] ? 0 : (pinned[j] ? 1 : 0.5);
        double wj = pinned[j] ? 0 : (pinned[i] ? 1 : 0.5);
        x[i] += dx * diff * wi; y[i] += dy * diff * wi; z[i] += dz * diff * wi;
        x[j] -= dx * diff * wj; y[j] -= dy * diff * wj; z[j] -= dz * diff * wj;
    }

    /** Pushes a node out of any block, up to three times per call, so a push
     *  out of one box into a neighbouring one gets resolved as well. */
    private void collide(Level world, int i) {
        for (int pass = 0; pass < 3; pass++) {
            Vec3 p = new Vec3(x[i], y[i], z[i]);
            Vec3 out = exit(world, p);
            if (out == null) return;
            // a straight-up push means the node came to rest on a surface
            boolean up = out.y > p.y + 1e-6
                    && Math.abs(out.x - p.x) < 1e-9 && Math.abs(out.z - p.z) < 1e-9;
            x[i] = out.x; y[i] = out.y; z[i] = out.z;
            if (up) {
                // drop the vertical velocity and most of the horizontal one,
                // acting as friction
                px[i] = x[i] - (x[i] - px[i]) * 0.15;
                pz[i] = z[i] - (z[i] - pz[i]) * 0.15;
                py[i] = y[i];
            }
        }
    }

    /** Keeps the span between two nodes out of blocks too — node-only
     *  collision lets thin shapes slip between nodes. Moves both endpoints
     *  by the same exit vector. */
    private void collideMidpoint(Level world, int i) {
        Vec3 mid = new Vec3((x[i] + x[i + 1]) / 2, (y[i] + y[i + 1]) / 2, (z[i] + z[i + 1]) / 2);
        Vec3 out = exit(world, mid);
        if (out == null) return;
        Vec3 d = out.subtract(mid);
        for (int k : new int[] {i, i + 1}) {
            if (pinned[k]) continue;
            x[k] += d.x; y[k] += d.y; z[k] += d.z;
        }
    }

    /** Where a point should move to stop being inside a block, or null if it is clear. */
    private Vec3 exit(Level world, Vec3 p) {
        AABB hit = inside(world, p);
        if (hit == null) return null;
        double m = RADIUS;
        Vec3[] ways = {
            new Vec3(p.x, hit.maxY + m, p.z),
            new Vec3(hit.maxX + m, p.y, p.z),
            new Vec3(hit.minX - m, p.y, p.z),
            new Vec3(p.x, p.y, hit.maxZ + m),
            new Vec3(p.x, p.y, hit.minZ - m),
            new Vec3(p.x, hit.minY - m, p.z)
        };
        // the shortest free way out of the top or sides, with the top weighted
        // as cheaper; the bottom is only a last resort
        Vec3 best = null;
        double bestCost = Double.MAX_VALUE;
        for (int k = 0; k < 5; k++) {
            // The top costs 0.6 of its distance. A top exit 0.3 away (cost 0.18) beats a side exit
            // 0.2 away.
            double cost = ways[k].distanceTo(p) * (k == 0 ? 0.6 : 1.0);
            if (cost < bestCost && inside(world, ways[k]) == null) {
                best = ways[k]; bestCost = cost;
            }
        }
        // The exit below is taken only when no other way is clear and it lies less than 0.5 below
        // the point.
        if (best == null && inside(world, ways[5]) == null
                && hit.minY - m > p.y - 0.5) {
            // the bottom only when it is close below the point
            best = ways[5];
        }
        // When no way out is clear, the top exit is returned anyway. collide() then runs another
        // pass from that spot, up to three in all.
        return best != null ? best : ways[0];
    }

    private AABB inside(Level world, Vec3 p) {
        int bx = Mth.floor(p.x), by = Mth.floor(p.y), bz = Mth.floor(p.z);
        // the tube, not just its centre line, must stay out of every box
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++)
                    for (AABB box : shapesAt(world, bx + dx, by + dy, bz + dz)) {
                        // The test uses strict inequalities, so a point exactly RADIUS outside a
                        // box counts as clear. exit() places its candidates at exactly that
                        // distance.
                        if (p.x > box.minX - RADIUS && p.x < box.maxX + RADIUS
                                && p.y > box.minY - RADIUS && p.y < box.maxY + RADIUS
                                && p.z > box.minZ - RADIUS && p.z < box.maxZ + RADIUS) return box;
                    }
        return null;
    }

    /** Cached world-positioned boxes of the block at a position. */
    private List<AABB> shapesAt(Level world, int bx, int by, int bz) {
        // Cached boxes stay in use until pointsInside clears them, even if blocks change
        // meanwhile.
        long key = BlockPos.asLong(bx, by, bz);
        List<AABB> cached = shapes.get(key);
        if (cached != null) return cached;
        BlockPos pos = new BlockPos(bx, by, bz);
        BlockState state = world.getBlockState(pos);
        // machine blocks count with their full shape, other blocks with their
        // collision shape
        VoxelShape shape =
                state.getBlock() instanceof MachineBlock
                        ? state.getShape(world, pos)
                        : state.getCollisionShape(world, pos);
        List<AABB> boxes =
                shape.isEmpty() ? List.of()
                        : shape.move(bx, by, bz).toAabbs();
        shapes.put(key, boxes);
        return boxes;
    }

    /** Counts interior points inside a block, after clearing the shape cache. */
    int pointsInside(Level world) {
        shapes.clear();
        int count = 0;
        // The pinned ends and the nodes next to them are not counted.
        for (int i = 2; i <= n - 2; i++)
            if (inside(world, new Vec3(x[i], y[i], z[i])) != null) count++;
        return count;
    }

    /** Subdivided + spline-smoothed points for rendering. */
    float[][] points(BlockPos origin) {
        // The output holds 3n + 1 points, in sixteenths of a block relative to origin.
        int sub = 3;
        List<float[]> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // The neighbour indices are clamped at the chain ends, repeating the end node there.
            int i0 = Math.max(0, i - 1), i1 = i, i2 = i + 1, i3 = Math.min(n, i + 2);
            for (int k = 0; k < sub; k++) {
                double t = (double) k / sub;
                out.add(new float[] {
                    (float) ((catmull(x[i0], x[i1], x[i2], x[i3], t) - origin.getX()) * 16),
                    (float) ((catmull(y[i0], y[i1], y[i2], y[i3], t) - origin.getY()) * 16),
                    (float) ((catmull(z[i0], z[i1], z[i2], z[i3], t) - origin.getZ()) * 16)
                });
            }
        }
        out.add(new float[] {
            (float) ((x[n] - origin.getX()) * 16), (float) ((y[n] - origin.getY()) * 16), (float) ((z[n] - origin.getZ()) * 16)
        });
        return out.toArray(new float[0][]);
    }

    private static double catmull(double p0, double p1, double p2, double p3, double t) {
        double t2 = t * t, t3 = t2 * t;
        // At t = 0 this returns p1, and it approaches p2 as t nears 1.
        return 0.5 * ((2 * p1) + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2 + (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
    }
}
