package net.solvatro.drones.drone.flight;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Pure flight kinematics for drones.
 */
public final class FlightModel {

    /** Downward pull per tick while airborne, the y-component removed by {@link #fall}. */
    public static final double GRAVITY = 0.06;

    /**
     * Per-drone flight profile, in blocks-per-tick units.
     */
    public record Profile(float maxSpeed, float accel, float brake, float climbRate, float descentRate, float verticalAccel) {}

    private FlightModel() {}

    /**
     * The velocity the pilot's input asks for: forward/strafe rotated by the yaw into world space, with the
     * horizontal input normalised so diagonals are not faster, and vertical input scaled by climb or descent rate.
     */
    public static Vec3 pilotDesired(float forward, float strafe, float vertical, float yawDeg, Profile p) {
        // Degrees to radians (pi / 180).
        float rad = yawDeg * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(rad);
        double fz = Mth.cos(rad);
        // Right vector: forward rotated a quarter turn in the horizontal plane.
        double rx = -fz;
        double rz = fx;
        double hx = fx * forward + rx * strafe;
        double hz = fz * forward + rz * strafe;
        double len = Math.sqrt(hx * hx + hz * hz);
        // Only overlong input is shortened. Full diagonal input (1, 1) has length √2 and becomes
        // 0.707 per axis, while partial input like 0.5 keeps its reduced speed.
        if (len > 1.0) {
            hx /= len;
            hz /= len;
        }
        // Negative vertical input times descentRate stays downward.
        double vy = vertical > 0 ? vertical * p.climbRate() : vertical * p.descentRate();
        return new Vec3(hx * p.maxSpeed(), vy, hz * p.maxSpeed());
    }

    /** Steps {@code current} toward {@code desired}, clamped to the profile's accel/brake/verticalAccel. */
    public static Vec3 step(Vec3 current, Vec3 desired, Profile p) {
        double dx = desired.x - current.x;
        double dz = desired.z - current.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // The brake cap applies only when the desired horizontal speed is lower. Turning at equal
        // speed uses accel.
        boolean braking = desired.horizontalDistanceSqr() < current.horizontalDistanceSqr();
        double cap = braking ? p.brake() : p.accel();
        // Scales the whole change vector, so the direction toward the target is kept.
        if (horizontal > cap) {
            dx *= cap / horizontal;
            dz *= cap / horizontal;
        }
        // Vertical change is capped separately from horizontal.
        double dy = Mth.clamp(desired.y - current.y, -p.verticalAccel(), p.verticalAccel());
        return new Vec3(current.x + dx, current.y + dy, current.z + dz);
    }

    /** Unpowered fall: gravity plus per-tick drag. */
    public static Vec3 fall(Vec3 current) {
        // Example: from rest, y becomes (0 - 0.06) * 0.98 = -0.0588.
        return new Vec3(current.x * 0.91, (current.y - GRAVITY) * 0.98, current.z * 0.91);
    }

    /** Heavily damped settling, with the downward speed capped at 0.08 per tick. */
    public static Vec3 sink(Vec3 current) {
        // Example: from rest, y becomes -0.012, then approaches the -0.08 floor.
        return new Vec3(current.x * 0.6, Math.max(-0.08, current.y * 0.8 - 0.012), current.z * 0.6);
    }
}
