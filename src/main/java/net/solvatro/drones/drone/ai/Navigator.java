package net.solvatro.drones.drone.ai;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.drone.AbstractDroneEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Per-tick navigation: a terrain-following floor in the open, short detours around obstacles, a
 * climb escape when no progress is made, and A* corridors when blocked under cover.
 * {@link #steer} returns a flight-model velocity (blocks/tick), stateful only across consecutive
 * ticks for one destination.
 */
public final class Navigator {
    private final AbstractDroneEntity drone;

    /**
     * Detour heading held for detourTicks ticks; it is dropped early once its 2-block corridor ray
     * hits something.
     */
    private Vec3 detour;
    private int detourTicks;
    /**
     * Closest distance to the goal seen so far. Only an improvement of more than 0.35 blocks
     * counts as progress, so hovering jitter does not reset the watchdog.
     */
    private double bestDist = Double.MAX_VALUE;
    private int noProgress;
    private int escapeTicks;
    @Nullable private List<Vec3> route;
    private int routeIndex;
    private int routeTicks;
    private int planCooldown;

    public Navigator(AbstractDroneEntity drone) {
        this.drone = drone;
    }

    /**
     * Call when the destination changes, because the watchdog, detour and route state all assume a
     * single goal.
     */
    public void reset() {
        this.detour = null;
        this.detourTicks = 0;
        this.bestDist = Double.MAX_VALUE;
        this.noProgress = 0;
        this.escapeTicks = 0;
        this.route = null;
        this.planCooldown = 0;
    }

    /**
     * @param clearance blocks the terrain-following floor rides above the ground; 0 or less
     *     disables it
     */
    public Vec3 steer(Vec3 goal, double maxSpeed, double clearance) {
        Level world = drone.level();
        Vec3 pos = drone.position();
        Vec3 to = goal.subtract(pos);
        double dist = to.length();
        // Within 0.04 blocks the drone counts as arrived. It returns before any state is touched,
        // so the watchdog does not tick while it hovers there.
        if (dist < 0.04) return Vec3.ZERO;

        if (planCooldown > 0) planCooldown--;
        // A live route runs before the watchdog, so route ticks never count as "no progress". A
        // null result means the route ended, and this same tick falls through to normal steering.
        if (route != null) { // executing a planned RoutePlanner corridor
            Vec3 v = followRoute(pos, maxSpeed);
            if (v != null) return v;
        }
        // no-progress watchdog → short climb escape, then re-pick
        if (dist < bestDist - 0.35) {
            bestDist = dist;
            noProgress = 0;
        } else if (++noProgress > 70) {
            // After 70 ticks without progress the drone climbs for 25 ticks. The measure restarts
            // from the current distance so the escape gets its own window.
            noProgress = 0;
            bestDist = dist;
            escapeTicks = 25;
        }
        if (escapeTicks > 0) {
            escapeTicks--;
            Vec3 up = new Vec3(0.0, 1.0, 0.0);
            if (!blocked(pos, up, 1.5)) return new Vec3(0.0, maxSpeed * 0.6, 0.0);
            float yaw = drone.getRandom().nextFloat() * 360.0f; // boxed in → random wall bash
            return horizontal(yaw).scale(maxSpeed * 0.5);
        }

        // Speed is 16% of the distance, floored at 0.04 and capped at maxSpeed. For example, dist
        // 2 gives 0.32, and dist 0.1 gives 0.04.
        double speed = Math.min(maxSpeed, Math.max(0.04, dist * 0.16));
        Vec3 dir = to.scale(1.0 / dist);

        // terrain-following floor — skipped under roofs and when the goal is nearly straight
        // above or below.
        boolean covered = !world.canSeeSky(BlockPos.containing(pos.x, pos.y + drone.getBbHeight(), pos.z));
        // The floor is skipped when the goal is within 5 horizontal blocks, which covers goals
        // nearly straight up or down.
        double horiz = Math.sqrt(to.x * to.x + to.z * to.z);
        if (clearance > 0.0 && horiz > 5.0 && !covered) {
            Vec3 ahead = pos.add(dir.x * 6.0, 0.0, dir.z * 6.0);
            // Uses the higher of the ground here and 6 blocks ahead, so the drone climbs before it
            // reaches a ridge.
            double ground = Math.max(groundY(world, pos), groundY(world, ahead));
            double minY = ground + clearance;
            // Below the floor, the vertical component is forced to at least 0.7 before
            // normalising. The drone only dips when it is more than 6 blocks above the floor and
            // the goal lies below.
            if (pos.y < minY) dir = new Vec3(dir.x, Math.max(dir.y, 0.7), dir.z).normalize();
            else if (pos.y > minY + 6.0 && to.y < 0.0) dir = new Vec3(dir.x, Math.min(dir.y, -0.15), dir.z).normalize();
        }

        // sticky detour commitment
        if (detourTicks > 0 && detour != null) {
            detourTicks--;
            if (!blocked(pos, detour, 2.0)) return detour.scale(speed);
            detourTicks = 0;
        }

        // Look-ahead is about 14 ticks of travel, clamped to 2..9 blocks (speed 0.3 gives 4.2). It
        // is capped at dist + 0.6 so that blocks beyond the goal do not count as blocking.
        double look = Mth.clamp(speed * 14.0, 2.0, 9.0);
        look = Math.min(look, dist + 0.6);
        boolean blockedAhead = blocked(pos, dir, look);
        // blocked under a roof or stuck for a while → plan a corridor instead of flapping
        if (dist > 2.0 && planCooldown == 0 && (covered && blockedAhead || noProgress > 30)) {
            if (plan(pos, goal)) {
                Vec3 v = followRoute(pos, maxSpeed);
                if (v != null) return v;
            }
        }
        if (!blockedAhead) return dir.scale(speed);

        // blocked → best clear heading across a hemisphere sweep (vertical trades first)
        Vec3 best = null;
        // Starts below any dot product (minimum -1) so that any clear candidate wins. Straight up
        // gets a +0.35 bonus, so a vertical move beats side turns that are similarly aligned.
        double bestScore = -2.0;
        Vec3 up = new Vec3(dir.x * 0.4, 1.0, dir.z * 0.4).normalize();
        if (!blocked(pos, up, 3.0)) {
            best = up;
            bestScore = up.dot(dir) + 0.35;
        }
        // Same yaw convention as horizontal(), so horizontal(baseYaw) is dir's horizontal heading.
        float baseYaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
        for (float off : DETOUR_YAWS) {
            Vec3 cand = horizontal(baseYaw + off);
            Vec3 candUp = cand.add(0.0, 0.6, 0.0).normalize();
            for (Vec3 c : new Vec3[] {cand, candUp}) {
                double score = c.dot(dir);
                // Only candidates that would beat the current best are ray-tested. Because of the
                // strict >, the earlier of two equal scores wins, so +yaw beats its mirrored -yaw.
                if (score > bestScore && !blocked(pos, c, 3.0)) {
                    best = c;
                    bestScore = score;
                }
            }
        }
        // No detour is stored, so the sweep repeats next tick.
        if (best == null) return new Vec3(0.0, maxSpeed * 0.4, 0.0); // walled in on all sides
        detour = best;
        detourTicks = 12;
        return best.scale(Math.min(speed, maxSpeed * 0.7));
    }

    /**
     * Degrees off the current heading, nearest first, each paired with its mirror.
     */
    private static final float[] DETOUR_YAWS = {35, -35, 70, -70, 110, -110, 150, -150};

    /** Plan a corridor to {@code goal}; false when the planner finds no route. */
    private boolean plan(Vec3 pos, Vec3 goal) {
        Level world = drone.level();
        // Set before searching, so a failed plan also waits 60 ticks before retrying.
        planCooldown = 60;
        BlockPos start = BlockPos.containing(pos.x, pos.y + 0.3, pos.z);
        List<BlockPos> cells = RoutePlanner.find(world, start, BlockPos.containing(goal),
                cell -> openTowards(world, cell, goal));
        if (cells == null || cells.isEmpty()) return false;
        List<Vec3> points = new ArrayList<>(cells.size());
        for (BlockPos c : cells) points.add(feetIn(c));
        route = straighten(pos, points);
        routeIndex = 0;
        routeTicks = 0;
        return true;
    }

    /** Goal reachable from {@code cell}: the cell sees the sky and the goal is close or in a clear
     * straight line. */
    private boolean openTowards(Level world, BlockPos cell, Vec3 goal) {
        // A cell only ends the search if it sees the sky, so routes lead out from under cover.
        if (!world.canSeeSky(cell)) return false;
        Vec3 feet = feetIn(cell);
        Vec3 to = goal.subtract(feet);
        double len = to.length();
        // A goal under 2 blocks away counts as reached. Only the first 16 blocks of the line
        // toward a farther goal must be clear.
        return len < 2.0 || !blocked(feet, to.scale(1.0 / len), Math.min(16.0, len));
    }

    private static Vec3 feetIn(BlockPos cell) {
        return new Vec3(cell.getX() + 0.5, cell.getY() + 0.15, cell.getZ() + 0.5);
    }

    /** String-pull A* cells: from each point skip ahead to the farthest of the next 12 cells that
     * is in clear line, keeping only those points. */
    private List<Vec3> straighten(Vec3 from, List<Vec3> points) {
        List<Vec3> out = new ArrayList<>();
        Vec3 at = from;
        int i = 0;
        while (i < points.size()) {
            // Scans back from up to 12 points ahead. j == i is kept even when the line is not
            // clear, so each pass advances by at least one point.
            int j = Math.min(points.size() - 1, i + 12);
            while (j > i && !clearBetween(at, points.get(j))) j--;
            out.add(points.get(j));
            at = points.get(j);
            i = j + 1;
        }
        return out;
    }

    private boolean clearBetween(Vec3 a, Vec3 b) {
        Vec3 d = b.subtract(a);
        double len = d.length();
        // Coincident points count as clear, which avoids dividing by a zero length.
        return len < 0.001 || !blocked(a, d.scale(1.0 / len), len);
    }

    /** Velocity toward the next corridor waypoint, or null when the route completed/abandoned. */
    @Nullable
    private Vec3 followRoute(Vec3 pos, double maxSpeed) {
        // A waypoint within 0.5 blocks (0.25 squared) counts as reached. Several can be passed in
        // one tick.
        while (routeIndex < route.size() && route.get(routeIndex).distanceToSqr(pos) < 0.25) {
            routeIndex++;
            routeTicks = 0;
        }
        // give up on the route when a waypoint isn't reached within 80 ticks
        if (routeIndex >= route.size() || ++routeTicks > 80) {
            route = null;
            // Resets the watchdog so normal steering starts with a fresh progress window.
            bestDist = Double.MAX_VALUE;
            noProgress = 0;
            return null;
        }
        Vec3 to = route.get(routeIndex).subtract(pos);
        double d = to.length();
        // Speed is 25% of the distance, floored at 0.05 and capped at half of maxSpeed. d is at
        // least 0.5 here, because nearer waypoints were skipped above.
        return to.scale(Math.min(maxSpeed * 0.5, Math.max(0.05, d * 0.25)) / d);
    }

    /** Multi-ray corridor (centre + hull sides + top and bottom), so gaps narrower than the hull
     * count as blocked. */
    public boolean blocked(Vec3 feet, Vec3 dir, double length) {
        Level world = drone.level();
        double hw = drone.getBbWidth() * 0.5;
        double h = drone.getBbHeight();
        Vec3 center = feet.add(0.0, h * 0.5, 0.0);
        // Horizontal perpendicular to dir. A vertical dir has none, so the x axis is used instead.
        Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
        if (side.lengthSqr() < 1.0E-4) side = new Vec3(1.0, 0.0, 0.0);
        // Placed at 0.9 of the half-width, so the side rays run just inside the hull.
        side = side.normalize().scale(hw * 0.9);
        Vec3 upOff = new Vec3(0.0, h * 0.45, 0.0);
        Vec3 end = dir.scale(length);
        Vec3[] origins = {
            center, center.add(side), center.subtract(side), center.add(upOff), center.subtract(upOff)};
        for (Vec3 o : origins) {
            var hit = world.clip(new ClipContext(o, o.add(end), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.ANY, drone));
            if (hit.getType() != HitResult.Type.MISS) return true;
        }
        return false;
    }

    public static double groundY(Level world, Vec3 at) {
        int x = Mth.floor(at.x);
        int z = Mth.floor(at.z);
        // For an unloaded chunk the ground is assumed to be 4 blocks below, so unknown terrain
        // never raises the floor.
        if (!world.hasChunk(x >> 4, z >> 4)) return at.y - 4.0;
        return world.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
    }

    private static Vec3 horizontal(float yawDeg) {
        float r = yawDeg * Mth.DEG_TO_RAD;
        // Yaw 0 points to +Z and yaw 90 points to -X.
        return new Vec3(-Mth.sin(r), 0.0, Mth.cos(r));
    }
}
