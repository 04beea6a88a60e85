package net.solvatro.drones.drone;

/**
 * Render-side state for one drone: rotor spin, tilt, weapon recoil,
 * muzzle flash, belt feed and the motor sound handle.
 */
public final class DroneVisualState {
    /**
     * One slot per rotor, four in all; each prev* field pairs with the field of the same name.
     */
    public final float[] rotorAngle = new float[4];
    public final float[] prevRotorAngle = new float[4];
    public float rotorSpeed;
    public float prevRotorSpeed;
    public float rpmLoad;
    public float tiltPitch, prevTiltPitch, tiltRoll, prevTiltRoll;
    public double lastVx, lastVy, lastVz;
    public double accelForward, accelRight;
    public float recoil, prevRecoil;
    public float bolt, prevBolt;
    public float flash, flashSpin;
    public float beltPhase, prevBeltPhase;
    public long lastShotTime;
    /**
     * False until something sets it; the fields above are meaningless before that.
     */
    public boolean initialised;
    public Object soundHandle;
}
