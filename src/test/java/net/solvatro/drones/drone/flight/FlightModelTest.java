/*
 * Unit tests for FlightModel's pure functions, with no game running. pilotDesired turns stick
 * input and yaw into a target velocity, and step moves the current velocity toward it within
 * per-tick limits. fall and sink give the unpowered motion in air and in fluid. Each expected
 * value is traced from the Profile below.
 */
package net.solvatro.drones.drone.flight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The flight rules drones move by. */
class FlightModelTest {

    private static final double E = 1e-6;
    /**
     * Going by the tests: top speed 0.8, acceleration 0.1, braking 0.2, climb 0.3, descent 0.4 and
     * vertical change 0.05 per tick.
     */
    private static final FlightModel.Profile P = new FlightModel.Profile(0.8f, 0.1f, 0.2f, 0.3f, 0.4f, 0.05f);

    // ---- pilot input ----

    @Test
    void forwardFollowsYaw() {
        Vec3 south = FlightModel.pilotDesired(1, 0, 0, 0, P);
        // Yaw 0 points forward along +z and yaw 90 along -x, as Minecraft's yaw does.
        Vec3 west = FlightModel.pilotDesired(1, 0, 0, 90, P);
        assertEquals(0.8, south.z, E);
        assertEquals(0.0, south.x, E);
        assertEquals(-0.8, west.x, E);
        assertEquals(0.0, west.z, E);
    }

    @Test
    void diagonalIsNoFasterThanStraight() {
        // Input (1, 1) is scaled back to length 1, so the speed is 0.8, not 0.8 * sqrt 2; half
        // input gives half speed.
        assertEquals(0.8, FlightModel.pilotDesired(1, 1, 0, 30, P).horizontalDistance(), E);
        assertEquals(0.4, FlightModel.pilotDesired(0.5f, 0, 0, 30, P).horizontalDistance(), E);
    }

    @Test
    void climbAndDescentHaveTheirOwnRates() {
        assertEquals(0.3, FlightModel.pilotDesired(0, 0, 1, 0, P).y, E);
        assertEquals(-0.4, FlightModel.pilotDesired(0, 0, -1, 0, P).y, E);
    }

    // ---- steering toward the desired velocity ----

    @Test
    void speedingUpIsCappedByAccelAlongTheWantedDirection() {
        // The 0.1 step goes along (3, 4) / 5, giving (0.06, 0.08).
        Vec3 v = FlightModel.step(Vec3.ZERO, new Vec3(3, 0, 4), P);
        assertEquals(0.06, v.x, E);
        assertEquals(0.08, v.z, E);
    }

    @Test
    void slowingDownIsCappedByBrake() {
        Vec3 v = FlightModel.step(new Vec3(0.8, 0, 0), Vec3.ZERO, P);
        // Slowing from 0.8 toward zero loses only the 0.2 braking limit.
        assertEquals(0.6, v.x, E);
    }

    @Test
    void verticalChangeIsCappedSeparately() {
        Vec3 v = FlightModel.step(Vec3.ZERO, new Vec3(0.01, 1, 0), P);
        // The vertical change stops at 0.05, while the small horizontal gap of 0.01 is closed at
        // once.
        assertEquals(0.05, v.y, E);
        assertEquals(0.01, v.x, E);
    }

    // ---- unpowered ----

    @Test
    void fallAddsGravityThenDrag() {
        Vec3 v = FlightModel.fall(new Vec3(1, 0, 1));
        // -0.0588 = -0.06 * 0.98 and 0.91 = 1 * 0.91: gravity is added first, then the drag
        // factors.
        assertEquals(-0.0588, v.y, E);
        assertEquals(0.91, v.x, E);
    }

    @Test
    void sinkingCapsTheDownwardSpeed() {
        Vec3 v = FlightModel.sink(new Vec3(1, -1, 0));
        // The downward speed is cut to -0.08 and the horizontal speed scaled by 0.6.
        assertEquals(-0.08, v.y, E);
        assertEquals(0.6, v.x, E);
    }
}
