/*
 * Builds CableSim cables between two ports in the server world and checks their shape. Points come
 * back in sixteenths of a block relative to a given origin, so world() divides by 16 before they
 * are compared within 1e-4 blocks. The tests cover ends pinned on the ports, sag, crossing a wall
 * without entering blocks, and noticing only block changes near the cable.
 */
package net.solvatro.drones.client.render.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.InGame;

import org.junit.jupiter.api.Test;

/** How a cable lies between two ports in the flat world, whose ground top is at y -60. */
class CableSimTest extends InGame {
    private static final BlockPos ORIGIN = BlockPos.ZERO;
    private static final Vec3 EAST = new Vec3(1, 0, 0);
    private static final Vec3 WEST = new Vec3(-1, 0, 0);

    private ServerLevel level() {
        return game.server().overworld();
    }

    /** A rendered point (16ths of a block from the origin) in world coordinates. */
    private static Vec3 world(float[] p) {
        // A point at 8, −952, 8 in sixteenths is 0.5, −59.5, 0.5 in the world.
        return new Vec3(p[0] / 16.0, p[1] / 16.0, p[2] / 16.0);
    }

    private static void near(Vec3 want, Vec3 got) {
        assertTrue(want.distanceTo(got) < 1e-4, "want " + want + ", got " + got);
    }

    @Test
    void endsSitOnThePortsAndLeaveAlongTheirNormals() {
        Vec3 a = new Vec3(0.5, -59.5, 0.5);
        Vec3 b = new Vec3(3.5, -59.5, 0.5);
        float[][] p = new CableSim(level(), a, EAST, b, WEST, 1).points(ORIGIN);
        // The first and last points sit exactly on the two ports.
        near(a, world(p[0]));
        near(b, world(p[p.length - 1]));
        // Every third point is a node; the second node at each end is pinned out along the port's normal.
        near(EAST, world(p[3]).subtract(a).normalize());
        near(WEST, world(p[p.length - 4]).subtract(b).normalize());
    }

    @Test
    void cableBetweenHighPortsSagsUnderItsWeight() {
        // Both ports sit 4 blocks above the ground top at −60, so nothing below holds the cable
        // up.
        Vec3 a = new Vec3(0.5, -56, 0.5);
        float[][] p = new CableSim(level(), a, EAST, new Vec3(3.5, -56, 0.5), WEST, 2).points(ORIGIN);
        // p.length / 2 is the middle point, which must hang more than 0.2 blocks below the ports.
        assertTrue(world(p[p.length / 2]).y < -56.2, "middle at " + world(p[p.length / 2]));
    }

    @Test
    void cableCrossesAWallInItsWayWithNoPointInside() {
        for (int z = -3; z <= 3; z++) {
            // Builds a stone wall two blocks high (y −60 and −59, top at −58) across x 2 from z −3
            // to 3, between the ports.
            type("/setblock 2 -60 " + z + " stone", "/setblock 2 -59 " + z + " stone");
        }
        CableSim sim = new CableSim(level(), new Vec3(0.5, -59.5, 0.5), EAST, new Vec3(4.5, -59.5, 0.5), WEST, 3);
        assertEquals(0, sim.pointsInside(level()));
        double high = -Double.MAX_VALUE;
        for (float[] q : sim.points(ORIGIN)) {
            high = Math.max(high, world(q).y);
        }
        // A highest point above −58 means the cable passes over the wall, not through it.
        assertTrue(high > -58, "highest point at " + high);
    }

    @Test
    void aBlockChangeSeenOnlyNearTheCable() {
        CableSim sim = new CableSim(level(), new Vec3(0.5, -59.5, 0.5), EAST, new Vec3(3.5, -59.5, 0.5), WEST, 4);
        // Stone at z 12 lies far from the cable along z 0.5, so it must not count as a change.
        type("/setblock 2 -58 12 stone");
        assertFalse(sim.worldChanged(level()));
        // Stone at 2 -59 1, beside the cable's path, must count.
        type("/setblock 2 -59 1 stone");
        assertTrue(sim.worldChanged(level()));
    }
}
