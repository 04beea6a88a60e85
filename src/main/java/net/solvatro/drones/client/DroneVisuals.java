package net.solvatro.drones.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.solvatro.drones.client.sound.RotorSound;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.drone.DroneStatus;
import net.solvatro.drones.drone.DroneVisualState;

/**
 * Per-tick visual state for drones: derived kinematics (banking) and animation channels
 * (rotor spin, gun recoil, feed-belt phase). Channels keep a prev-field for interpolation.
 *
 * <p>Tilt is a <em>render</em> effect derived from motion; the entity's own rotation is
 * left untouched.
 */
public final class DroneVisuals {

    /** Equilibrium rotor speed: roughly a full revolution every six ticks at hover. */
    private static final float DEG_PER_TICK_AT_HOVER = 61.0f;

    private DroneVisuals() {}

    /** Advances all channels one tick. */
    public static void tick(AbstractDroneEntity drone) {
        DroneVisualState v = drone.visual;
        // Velocity here is the position change since the last tick, in blocks per tick.
        double vx = drone.getX() - drone.xo;
        double vy = drone.getY() - drone.yo;
        double vz = drone.getZ() - drone.zo;

        // On the first tick the last velocity is seeded so acceleration reads 0 instead of a
        // spike. A drone already flying starts at full rotor speed.
        if (!v.initialised) {
            v.initialised = true;
            v.lastVx = vx;
            v.lastVy = vy;
            v.lastVz = vz;
            v.rotorSpeed = drone.getStatus() == DroneStatus.FLYING ? 1.0f : 0.0f;
        }
        double ax = vx - v.lastVx;
        double ay = vy - v.lastVy;
        double az = vz - v.lastVz;
        v.lastVx = vx;
        v.lastVy = vy;
        v.lastVz = vz;

        // Decompose velocity and acceleration onto the body's forward/right axes.
        float yawRad = drone.getYRot() * Mth.DEG_TO_RAD;
        // At yaw 0, forward is (0, +1) and right is (-1, 0) in x and z.
        double fx = -Mth.sin(yawRad);
        double fz = Mth.cos(yawRad);
        double rx = -fz;
        double rz = fx;
        double vF = vx * fx + vz * fz;
        double vR = vx * rx + vz * rz;
        double aF = ax * fx + az * fz;
        double aR = ax * rx + az * rz;
        // Smooth the acceleration to damp one-tick spikes.
        v.accelForward = v.accelForward * 0.6 + aF * 0.4;
        v.accelRight = v.accelRight * 0.6 + aR * 0.4;

        // Wrapping keeps the turn small across the seam, so going from 179 to -179 gives a rate of
        // 2, not -358.
        float yawRate = Mth.wrapDegrees(drone.getYRot() - drone.yRotO);

        // Pitch and roll follow body-relative velocity and smoothed acceleration, with
        // extra roll when turning at speed.
        boolean flying = drone.getStatus() == DroneStatus.FLYING;
        float targetPitch = 0f;
        float targetRoll = 0f;
        if (flying) {
            // For example, a forward speed of 0.5 blocks per tick alone gives 13 degrees of pitch.
            targetPitch = (float) (vF * 26.0 + v.accelForward * 260.0);
            targetRoll = (float) (vR * 22.0 + v.accelRight * 230.0) + yawRate * (float) Math.abs(vF) * 1.6f;
            targetPitch = Mth.clamp(targetPitch, -28f, 28f);
            targetRoll = Mth.clamp(targetRoll, -28f, 28f);
        }
        v.prevTiltPitch = v.tiltPitch;
        v.prevTiltRoll = v.tiltRoll;
        // The previous values are copied first for interpolation. Tilt then closes 22% of the gap
        // to the target each tick.
        v.tiltPitch += (targetPitch - v.tiltPitch) * 0.22f;
        v.tiltRoll += (targetRoll - v.tiltRoll) * 0.22f;

        // Rotor load: climb, acceleration, and turning all read as "more revs".
        // Horizontal cruising speed alone adds no load.
        float load = flying
                ? (float) Mth.clamp(vy * 1.8 + Math.sqrt(ax * ax + az * az) * 14.0 + Math.abs(yawRate) * 0.004,
                        -0.25, 0.5)
                : 0f;
        v.rpmLoad += (load - v.rpmLoad) * 0.25f;
        float targetSpeed = flying ? 1.0f + v.rpmLoad : 0.0f;
        v.prevRotorSpeed = v.rotorSpeed;
        // Spool up fast, bleed off slowly.
        float rate = targetSpeed > v.rotorSpeed ? 0.07f : 0.035f;
        v.rotorSpeed += Mth.clamp(targetSpeed - v.rotorSpeed, -rate, rate);
        if (v.rotorSpeed < 0.001f) v.rotorSpeed = 0.0f; // full stop once spun down

        for (int i = 0; i < 4; i++) {
            v.prevRotorAngle[i] = v.rotorAngle[i];
            // Per-rotor speed skew so the four blades never lock onto each other.
            v.rotorAngle[i] = (v.rotorAngle[i]
                    + v.rotorSpeed * DEG_PER_TICK_AT_HOVER * (1.0f + i * 0.013f)) % 360.0f;
        }

        v.prevRecoil = v.recoil;
        // After a shot, recoil decays from 1 to 0.45 and then 0.2. The flash is gone after two
        // ticks.
        v.recoil *= 0.45f;
        v.prevBolt = v.bolt;
        v.bolt *= 0.35f;
        v.flash = Math.max(0.0f, v.flash - 0.55f);
        // beltPhase only advances in onShot. The copy keeps interpolation steady between shots.
        v.prevBeltPhase = v.beltPhase;

        // Keep the rotor sound playing for this drone.
        RotorSound.ensurePlaying(Minecraft.getInstance(), drone);
    }

    /** Fires the visual kick for a shot — recoil, bolt cycle, flash, and one belt link. */
    public static void onShot(AbstractDroneEntity drone) {
        DroneVisualState v = drone.visual;
        v.recoil = 1.0f;
        v.bolt = 1.0f;
        v.flash = 1.0f;
        v.flashSpin = drone.getRandom().nextFloat() * 360.0f;
        v.beltPhase += 1.0f;
        v.lastShotTime = drone.level().getGameTime();
    }
}
