package net.solvatro.drones.client.render.model;

import net.solvatro.drones.client.render.mesh.Mat;
import net.solvatro.drones.client.render.mesh.Mesh;
import net.solvatro.drones.client.render.mesh.MeshBuilder;
import net.solvatro.drones.client.render.mesh.MeshSink;

/**
 * The Gun Drone: a quadcopter with a battery bay on top, a side ammo box and a
 * belt-fed gun hung on a pitch gimbal under the body.
 *
 * First person draws only the rotors ahead of the eye and the muzzle flash.
 */
public final class GunDroneModel {

    private GunDroneModel() {}

    public static final class State {
        /** Animation clock (drives the strobe blink). */
        public float time;
        /** Rotor phase per motor arm, degrees. */
        public final float[] rotorAngle = new float[4];
        /** Rotor spool speed. */
        public float rotorSpeed;
        /** Whole-body lean, degrees. */
        public float bodyPitch, bodyRoll;
        /** Requested gun pitch, degrees; beyond the gun's range the body pitches too. */
        public float aimPitch;
        /** Recoil kick [0..1]. */
        public float recoil;
        /** Bolt travel. */
        public float bolt;
        /** Muzzle flash intensity [0..1]. */
        public float flash;
        /** Muzzle flash roll, degrees. */
        public float flashSpin;
        /** Belt feed phase in links. */
        public float beltPhase;
        /** Loaded rounds on the belt. */
        public int beltRounds = 12;
        /**
         * Clearing this hides both the pack and the belt path.
         */
        public boolean hasBelt = true;
        /** How many links are loaded in the pack. */
        public int beltFill;
        /** Fraction of the belt path that is drawn [0..1]. */
        public float beltRun = 1.0f;
        /** Ammo door swing [0 closed .. 1 open]. */
        public float ammoDoor;
        /** Whether the battery sits in the bay (otherwise the empty bay shows). */
        public boolean hasBattery = true;
        /** Navigation lights on. */
        public boolean lightsOn = true;
        /** Draw the rotors. */
        public boolean motors = true;
    }

    // ==== layout (drone-local) ====

    /** Rotor hub centres; the first two are the front pair (+z). */
    public static final float[][] MOTORS = {
            {7.0f, 8.6f, 6.5f}, {-7.0f, 8.6f, 6.5f},
            {7.0f, 8.6f, -6.5f}, {-7.0f, 8.6f, -6.5f},
    };
    /** Propeller blade radius. */
    public static final float PROP_RADIUS = 4.6f;
    /** Blade plane height above the motor hub. */
    private static final float PROP_Y = 1.6f;

    /** The gun's elevation range, degrees; aim beyond it pitches the whole body. */
    public static final float GUN_PITCH_MIN = -22f;
    public static final float GUN_PITCH_MAX = 70f;

    /** Battery seat in the bay. */
    public static final float BAY_FLOOR_Y = 7.9f;
    public static final float BAY_Z = -2.2f;

    /** Gun pivot (drone-local). */
    public static final float PIVOT_Y = 3.4f;
    public static final float PIVOT_Z = -1.2f;
    /** Muzzle station along the barrel at pitch 0. */
    public static final float MUZZLE_Z = 12.6f;
    /** The whole gun group scales by this. */
    public static final float GUN_SCALE = 1.2f;

    /** Shell-eject port, gun-local. */
    public static final float EJECT_Z = 2.6f;
    public static final float EJECT_X = -0.7f;
    public static final float EJECT_Y = 0.3f;

    /** Pilot-view eye position, drone-local. */
    public static final float[] CAMERA = {0f, 5.1400003f, 3.24f};

    /** Height the body leans about. */
    public static final float BODY_CENTER_Y = 7.6f;

    // ==== meshes ====

    public static final Mesh FRAME = buildFrame();
    /**
     * Static fields initialise in declaration order. FRAME above and the lights read MOTORS, so
     * MOTORS must stay declared before these mesh fields or it would still be null during the
     * build.
     */
    public static final Mesh BAY_EMPTY = buildEmptyBayDetail();
    public static final Mesh LIGHTS_STEADY = buildLights(false);
    public static final Mesh LIGHTS_STROBE = buildLights(true);
    public static final Mesh MOTOR_BELL = buildBell();
    public static final Mesh MOTOR_BASE = buildMotorBase();
    public static final Mesh PROP_CW = buildProp(false);
    public static final Mesh PROP_CCW = buildProp(true);
    public static final Mesh BLUR = new MeshBuilder().disc(PROP_RADIUS, 0f, 24, Mat.ROTOR_BLUR).build();
    public static final Mesh GIMBAL = buildGimbal();
    public static final Mesh GUN = buildGun();
    public static final Mesh BOLT = buildBolt();
    public static final Mesh FLASH = buildFlash();
    public static final Mesh BATTERY = BatteryModel.MESH;
    /** Hinged ammo-door flap. */
    public static final Mesh AMMO_DOOR = buildAmmoDoor();

    /** Belt pack exit (drone-local) and feed entry (gun-local, before scaling),
     *  joined in {@link #renderBelt}. */
    private static final float[] BELT_SOURCE = { 4.2f, 4.3f, 0.8f };
    private static final float[] FEED_LOCAL = { 1.35f, -1.75f, 3.1f };

    /** Third-person draw: full body, with the pivot + gun posed from pitch. */
    public static void render(MeshSink s, State st) {
        s.push();
        // Lean the body about its centre.
        s.translate(0f, BODY_CENTER_Y, 0f);
        // Aim beyond the gun's range pitches the whole body.
        float gunPitch = clamp(st.aimPitch, GUN_PITCH_MIN, GUN_PITCH_MAX);
        float extra = st.aimPitch - gunPitch;
        // Only 85% of the aim beyond the gun's range goes into the body. For example, aimPitch 80
        // gives gunPitch 70 and extra 10, so the body pitches 8.5° more than bodyPitch.
        float bodyPitch = st.bodyPitch + extra * 0.85f;
        s.rotateX(bodyPitch);
        s.rotateZ(st.bodyRoll);
        s.translate(0f, -BODY_CENTER_Y, 0f);

        s.draw(FRAME);
        // Battery in the bay, or the empty bay detail.
        if (st.hasBattery) {
            s.push();
            s.translate(0f, BAY_FLOOR_Y, BAY_Z);
            s.draw(BATTERY);
            s.pop();
        } else {
            s.draw(BAY_EMPTY);
        }
        if (st.lightsOn) {
            s.draw(LIGHTS_STEADY);
            // The strobe is lit for 2.2 of every 20 clock units. Java's % keeps the sign, so a
            // negative time always gives a value below 2.2 and reads as lit.
            if ((st.time % 20f) < 2.2f) s.draw(LIGHTS_STROBE);
        }
        if (st.motors) {
            for (int i = 0; i < 4; i++) rotor(s, st, i, true);
        }
        s.draw(GIMBAL);
        // Ammo-door flap.
        s.push();
        s.translate(6.05f, 4.2f, 0f);
        // The hinge sits at the housing's outer bottom edge (x 6.0, y 4.2). At ammoDoor 1 the flap
        // swings out and down 95°, slightly past horizontal.
        s.rotateZ(-st.ammoDoor * 95f);
        s.draw(AMMO_DOOR);
        s.pop();
        // The belt pack shows only while the door is open.
        if (st.hasBelt && st.ammoDoor > 0.01f) {
            s.push();
            s.translate(4.75f, 5.55f, -0.1f);
            s.draw(BeltModel.pack(st.beltFill));
            s.pop();
        }

        // Gun on its pivot.
        s.push();
        s.translate(0f, PIVOT_Y, PIVOT_Z);
        s.rotateZ(-st.bodyRoll); // the gun stays level against the body lean
        // This undoes the body lean in reverse order, roll first and then pitch, because the body
        // applied pitch first and then roll. The gun's world orientation therefore depends only on
        // gunPitch, while the pivot point still moves with the body.
        s.rotateX(-bodyPitch);
        s.rotateX(gunPitch);
        s.scale(GUN_SCALE, GUN_SCALE, GUN_SCALE);
        // Recoil is applied after the scale, so a full kick moves the gun back 0.35 × 1.2 = 0.42
        // drone units.
        s.translate(0f, 0f, -0.35f * st.recoil);
        s.draw(GUN);
        s.push();
        // The bolt travels back 1.25 gun units, or 1.5 drone units, at bolt 1.
        s.translate(0f, 0f, -1.25f * st.bolt);
        s.draw(BOLT);
        s.pop();
        flash(s, st);
        s.pop();

        // The belt is drawn in the leaned body frame, not the gun frame. That is why renderBelt
        // gets both pitches and rebuilds the feed end itself.
        renderBelt(s, st, gunPitch, bodyPitch);
        s.pop();
    }

    /**
     * First person from {@link #CAMERA}: only the rotors ahead of the eye and
     * the muzzle flash.
     */
    public static void renderPilotView(MeshSink s, State st) {
        s.push();
        // This moves the scene so the eye sits at the origin. No lean is applied, so the pilot
        // view ignores bodyPitch and bodyRoll.
        s.translate(-CAMERA[0], -CAMERA[1], -CAMERA[2]);
        for (int i = 0; i < 4; i++) {
            // Only motors ahead of the eye's z are drawn. With the current layout that is the
            // front pair at z 6.5, since the rear pair sits at -6.5. Their bases are left out.
            if (MOTORS[i][2] <= CAMERA[2]) continue; // behind the eye
            rotor(s, st, i, false);
        }
        // Muzzle flash at the unpitched gun pivot.
        s.translate(0f, PIVOT_Y, PIVOT_Z);
        // The scale also stretches MUZZLE_Z, placing the flash 12.6 × 1.2 = 15.12 ahead of the
        // pivot. It ignores both aimPitch and recoil.
        s.scale(GUN_SCALE, GUN_SCALE, GUN_SCALE);
        flash(s, st);
        s.pop();
    }

    private static void rotor(MeshSink s, State st, int i, boolean base) {
        float[] m = MOTORS[i];
        // Motors 1 and 2 spin opposite to 0 and 3, so each diagonal pair shares a direction. The
        // phase is negated and the mirrored prop is used to match.
        boolean ccw = (i == 1 || i == 2);
        s.push();
        s.translate(m[0], m[1], m[2]);
        if (base) s.draw(MOTOR_BASE);
        s.rotateY(st.rotorAngle[i] * (ccw ? -1f : 1f));
        s.draw(MOTOR_BELL);
        Mesh prop = ccw ? PROP_CCW : PROP_CW;
        if (st.rotorSpeed < 0.45f) {
            s.draw(prop);
        } else {
            // Spinning fast: fade the blades and add the blur disc.
            float f = 0.55f - 0.35f * Math.min(1f, (st.rotorSpeed - 0.45f) / 0.4f);
            s.draw(prop, MeshSink.Layer.TRANSLUCENT, f);
            s.push();
            s.translate(0f, PROP_Y, 0f);
            // Blur opacity is speed minus 0.35, capped at 0.6. It starts at 0.10 when the fade
            // begins and reaches the cap at speed 0.95. The 1.6 lift matches PROP_Y, so the disc
            // sits in the blade plane.
            s.draw(BLUR, MeshSink.Layer.TRANSLUCENT, Math.min(0.6f, (st.rotorSpeed - 0.35f) * 1.0f));
            s.pop();
        }
        s.pop();
    }

    private static void flash(MeshSink s, State st) {
        if (st.flash > 0.01f) {
            s.push();
            s.translate(0f, 0f, MUZZLE_Z);
            s.rotateZ(st.flashSpin);
            float sc = 0.75f + 0.45f * st.flash;
            s.scale(sc, sc, sc);
            s.draw(FLASH, MeshSink.Layer.ADDITIVE, st.flash);
            s.pop();
        }
    }

    /** The ammunition belt: links spaced evenly by arc length along a cubic
     *  Bezier from the pack to the gun's feed. */
    private static void renderBelt(MeshSink s, State st, float gunPitch, float bodyPitch) {
        // A missing belt or a near-zero beltRun draws nothing, not even a single link.
        if (!st.hasBelt || st.beltRun <= 0.001f) return;
        // The feed end follows the gun pitch relative to the body.
        float[] p0 = BELT_SOURCE;
        // Inside the body frame the gun sits at gunPitch minus bodyPitch. The feed point's y and z
        // are rotated about x by that angle to follow the gun.
        double net = Math.toRadians(gunPitch - bodyPitch);
        float fx = FEED_LOCAL[0] * GUN_SCALE;
        float fy = FEED_LOCAL[1] * GUN_SCALE, fz = FEED_LOCAL[2] * GUN_SCALE;
        float ry = (float) (fy * Math.cos(net) - fz * Math.sin(net));
        float rz = (float) (fy * Math.sin(net) + fz * Math.cos(net));
        // The gun is also counter-rolled about z against the body roll, so x and y are then
        // rotated by -bodyRoll. All three coordinates are scaled because FEED_LOCAL is given
        // before GUN_SCALE. Recoil does not move this end.
        double counterRoll = Math.toRadians(-st.bodyRoll);
        float rx = (float) (fx * Math.cos(counterRoll) - ry * Math.sin(counterRoll));
        float rry = (float) (fx * Math.sin(counterRoll) + ry * Math.cos(counterRoll));
        float[] p3 = { rx, PIVOT_Y + rry, PIVOT_Z + rz };
        float[] p1 = { p0[0] - 0.2f, p0[1] - 1.9f, p0[2] + 0.3f };
        float[] p2 = { p3[0] + 1.6f, p3[1] - 0.2f, p3[2] };

        // Spacing is by arc length taken from 48 straight chords. Fewer samples make the link
        // spacing less even on tight bends.
        int samples = 48;
        float[][] pts = new float[samples + 1][];
        float[] len = new float[samples + 1];
        for (int i = 0; i <= samples; i++) {
            pts[i] = bezier(p0, p1, p2, p3, (float) i / samples);
            if (i > 0) len[i] = len[i - 1] + dist(pts[i], pts[i - 1]);
        }
        float total = len[samples];
        float pitch = BeltModel.PITCH;
        // The links nearest the gun end are the loaded ones.
        int linkCount = (int) (total / pitch);
        // beltRun trims the drawn length from the gun end, because links are placed outward from
        // the pack. Values above 1 are treated as 1.
        float shown = total * Math.min(1f, st.beltRun);
        for (int k = 0; k <= linkCount; k++) {
            // beltPhase is measured in links, so 0.5 shifts every link half a spacing toward the
            // gun. Links pushed past shown are cut off by the break.
            float d = (k + st.beltPhase) * pitch;
            if (d > shown) break;
            int i = 1;
            while (i < samples && len[i] < d) i++;
            // The 1e-4 floor avoids dividing by zero on a zero-length chord.
            float f = (d - len[i - 1]) / Math.max(1e-4f, len[i] - len[i - 1]);
            float[] a = pts[i - 1], b = pts[i];
            float x = a[0] + (b[0] - a[0]) * f;
            float y = a[1] + (b[1] - a[1]) * f;
            float z = a[2] + (b[2] - a[2]) * f;
            float tx = b[0] - a[0], ty = b[1] - a[1];
            // The roll uses only the x and y of the chord direction, so it ignores how steeply the
            // curve moves in z.
            float roll = (float) Math.toDegrees(Math.atan2(ty, tx));
            // k runs from the pack (t = 0) toward the feed (t = 1), so the highest indices are
            // loaded. For example, linkCount 20 and beltRounds 12 load k = 9 through 20. A
            // beltRounds of 0 or less loads none.
            boolean loaded = linkCount - k < st.beltRounds;
            s.push();
            s.translate(x, y, z);
            s.rotateZ(roll);
            s.draw(loaded ? BeltModel.LOADED_LINK : BeltModel.EMPTY_LINK);
            s.pop();
        }
    }

    // ==== model construction ====

    private static Mesh buildFrame() {
        MeshBuilder b = new MeshBuilder();

        // Main body.
        b.mat(Mat.OLIVE_DARK).box(-3.0f, 6.0f, -5.4f, 3.0f, 7.6f, 5.2f);
        b.mat(Mat.OLIVE_DARK).box(-2.4f, 5.6f, -4.6f, 2.4f, 6.0f, 4.4f,
                null, null, null, Mat.OLIVE_DARK, Mat.OLIVE_DARK, Mat.OLIVE_DARK);
        // Upper fairing.
        b.mat(Mat.OLIVE);
        b.hexa(slab(-3.2f, 3.2f, 7.6f, 9.2f, 0.6f, 5.4f, 0.5f, 0f, 0.6f),
                Mat.OLIVE, Mat.OLIVE, Mat.OLIVE, null, Mat.OLIVE, Mat.SLOT_DARK);

        // Battery bay walls and floor, open at the top.
        b.box(2.0f, 7.6f, -5.6f, 3.2f, 9.2f, 0.6f, Mat.OLIVE, Mat.SLOT_DARK, Mat.OLIVE, null, null, Mat.OLIVE);
        b.box(-3.2f, 7.6f, -5.6f, -2.0f, 9.2f, 0.6f, Mat.SLOT_DARK, Mat.OLIVE, Mat.OLIVE, null, null, Mat.OLIVE);
        b.box(-2.0f, 7.6f, -5.6f, 2.0f, 9.2f, -5.0f,
                null, null, Mat.OLIVE, null, Mat.SLOT_DARK, Mat.OLIVE);
        // The top of this floor is at 7.9, the same height as BAY_FLOOR_Y where the battery is
        // seated. Change the two together.
        b.box(-2.0f, 7.6f, -5.0f, 2.0f, BAY_FLOOR_Y, 0.6f, null, null, Mat.SLOT_DARK, null, null, null);
        // Side lips along the top edges.
        b.mat(Mat.OLIVE_DARK);
        b.hexa(new float[][] {
                {3.2f, 8.7f, -5.6f}, {3.5f, 8.7f, -5.6f}, {3.2f, 9.2f, -5.6f}, {3.2f, 9.2f, -5.6f},
                {3.2f, 8.7f, 5.4f}, {3.5f, 8.7f, 5.4f}, {3.2f, 9.2f, 5.4f}, {3.2f, 9.2f, 5.4f},
        });
        b.hexa(new float[][] {
                {-3.5f, 8.7f, -5.6f}, {-3.2f, 8.7f, -5.6f}, {-3.2f, 9.2f, -5.6f}, {-3.2f, 9.2f, -5.6f},
                {-3.5f, 8.7f, 5.4f}, {-3.2f, 8.7f, 5.4f}, {-3.2f, 9.2f, 5.4f}, {-3.2f, 9.2f, 5.4f},
        });
        b.mat(Mat.OLIVE);

        // Nose with the front lens.
        b.hexa(new float[][] {
                {-3.0f, 6.0f, 5.2f}, {3.0f, 6.0f, 5.2f}, {-3.2f, 9.2f, 5.4f}, {3.2f, 9.2f, 5.4f},
                {-2.0f, 6.4f, 7.2f}, {2.0f, 6.4f, 7.2f}, {-2.1f, 8.0f, 7.2f}, {2.1f, 8.0f, 7.2f},
        }, Mat.OLIVE, Mat.OLIVE, Mat.OLIVE, Mat.OLIVE_DARK, Mat.OLIVE_DARK, null);
        b.mat(Mat.GUNMETAL).box(-0.9f, 6.7f, 7.2f, 0.9f, 7.8f, 7.6f,
                Mat.GUNMETAL, Mat.GUNMETAL, Mat.GUNMETAL, Mat.GUNMETAL, Mat.LENS, null);

        // Rear panel and grille.
        b.hexa(new float[][] {
                {-3.0f, 6.0f, -5.8f}, {3.0f, 6.0f, -5.8f}, {-3.2f, 9.2f, -5.6f}, {3.2f, 9.2f, -5.6f},
                {-3.0f, 6.0f, -5.4f}, {3.0f, 6.0f, -5.4f}, {-3.2f, 9.2f, -5.6f}, {3.2f, 9.2f, -5.6f},
        }, Mat.OLIVE, Mat.OLIVE, Mat.OLIVE, Mat.OLIVE, null, Mat.OLIVE_DARK);
        b.box(-1.8f, 6.5f, -5.95f, 1.8f, 7.6f, -5.75f,
                Mat.GUNMETAL, Mat.GUNMETAL, Mat.GUNMETAL, Mat.GUNMETAL, null, Mat.GRILLE);

        // Antennas angled down at the rear.
        for (float side : new float[] { 1f, -1f }) {
            b.push().translate(2.5f * side, 6.2f, -5.3f).rotateZ(25f * side).rotateX(20f);
            b.mat(Mat.GUNMETAL).box(-0.35f, -0.6f, -0.35f, 0.35f, 0.1f, 0.35f);
            b.mat(Mat.ANTENNA).box(-0.32f, -3.6f, -0.1f, 0.32f, -0.6f, 0.1f);
            b.mat(Mat.ANTENNA).box(-0.22f, -3.85f, -0.08f, 0.22f, -3.6f, 0.08f);
            b.pop();
        }

        // Small steel fittings on both sides.
        for (float side : new float[] { 1f, -1f }) {
            float x = 3.36f * side;
            b.mat(Mat.STEEL);
            for (float z : new float[] { -3.8f, -0.3f, 3.2f }) {
                b.box(x - 0.06f, 7.0f, z - 0.12f, x + 0.06f, 7.24f, z + 0.12f);
                b.box(x - 0.06f, 6.35f, z - 0.12f, x + 0.06f, 6.59f, z + 0.12f);
            }
        }

        // Seam band around the body.
        b.mat(Mat.OLIVE_DARK).box(-3.05f, 7.55f, -5.45f, 3.05f, 7.65f, 5.25f,
                Mat.OLIVE_DARK, Mat.OLIVE_DARK, null, null, Mat.OLIVE_DARK, Mat.OLIVE_DARK);
        // Side decal panels.
        b.box(3.0f, 6.1f, -4.2f, 3.35f, 7.5f, 3.6f,
                Mat.UNIT_DECAL, null, Mat.OLIVE_DARK, Mat.OLIVE_DARK, Mat.OLIVE_DARK, Mat.OLIVE_DARK);
        b.box(-3.35f, 6.1f, -4.2f, -3.0f, 7.5f, 3.6f,
                null, Mat.UNIT_DECAL, Mat.OLIVE_DARK, Mat.OLIVE_DARK, Mat.OLIVE_DARK, Mat.OLIVE_DARK);
        // Top grille.
        b.box(-1.6f, 9.2f, 2.0f, 1.6f, 9.3f, 4.4f,
                Mat.GRILLE, Mat.GRILLE, Mat.GRILLE, null, Mat.GRILLE, Mat.GRILLE);
        // Top bolts and a mast with a dome.
        b.mat(Mat.STEEL);
        for (float bx : new float[] { -2.6f, 2.6f }) {
            for (float bz : new float[] { 1.3f, 4.6f }) {
                b.push().translate(bx, 9.2f, bz).cylinder(0.22f, 0f, 0.12f, 6).pop();
            }
        }
        b.push().translate(0f, 9.2f, 0.9f).mat(Mat.GUNMETAL).cylinder(0.22f, 0f, 1.8f, 8)
                .translate(0f, 1.8f, 0f).mat(Mat.PLASTIC).frustum(0.95f, 0.8f, 0f, 0.45f, 14,
                        Mat.PLASTIC, Mat.PLASTIC, Mat.OLIVE_DARK).pop();

        // Arms out to each motor.
        for (float[] m : MOTORS) {
            // Each arm starts from a root at (±2.6, ±3.6) in the motor's quadrant. A motor with
            // zero x or z would get its root on the centre line.
            float sx = Math.signum(m[0]), sz = Math.signum(m[2]);
            float ax = 2.6f * sx, az = 3.6f * sz;
            float dx = m[0] - ax, dz = m[2] - az;
            float len = (float) Math.sqrt(dx * dx + dz * dz);
            // This yaw turns the arm's +z toward the motor. For the motor at (7, 6.5): dx 4.4 and
            // dz 2.9 give len ≈ 5.27 and yaw ≈ 56.6°.
            float yaw = (float) Math.toDegrees(Math.atan2(dx, dz));
            b.push().translate(ax, 8.15f, az).rotateY(yaw);
            b.mat(Mat.CARBON).box(-0.55f, -0.5f, -0.6f, 0.55f, 0.5f, len - 0.6f);
            b.mat(Mat.OLIVE).box(-0.85f, -0.7f, -0.2f, 0.85f, 0.75f, 1.3f);
            b.push().translate(0f, -0.75f, 0.55f).mat(Mat.STEEL).cylinder(0.28f, 0f, 1.6f, 8).pop();
            // Underside strip at the motor end.
            b.mat(Mat.CARBON).box(-0.75f, -0.62f, len - 1.6f, 0.75f, -0.45f, len + 0.2f);
            b.pop();
        }

        // Landing skids.
        for (float side : new float[] { 1f, -1f }) {
            float x = 4.4f * side;
            b.push().translate(x, 0.45f, -5.4f).rotateX(90f)
                    .mat(Mat.GUNMETAL).cylinder(0.42f, 0f, 9.8f, 8, Mat.GUNMETAL, Mat.RUBBER).pop();
            b.push().translate(x, 0.45f, 4.4f).rotateX(55f)
                    .mat(Mat.GUNMETAL).cylinder(0.42f, 0f, 1.6f, 8, Mat.GUNMETAL, Mat.RUBBER).pop();
            for (float fz : new float[] { -3.6f, 2.6f }) {
                b.mat(Mat.RUBBER).box(x - 0.55f, 0f, fz - 0.6f, x + 0.55f, 0.2f, fz + 0.6f);
            }
            // Struts from the body down to the skid.
            for (float sz : new float[] { -3f, 2.2f }) {
                float topX = 2.2f * side, topY = 6.0f;
                float ddx = x - topX, ddy = 0.8f - topY;
                float l = (float) Math.sqrt(ddx * ddx + ddy * ddy);
                // This tilts the strut from the body edge toward the skid. For example, from (2.2,
                // 6.0) to (4.4, 0.8), length ≈ 5.65 at about 22.9°. The 180° flip makes it hang
                // down from the top point.
                float ang = (float) Math.toDegrees(Math.atan2(ddx, -ddy));
                b.push().translate(topX, topY, sz).rotateZ(ang).rotateX(180f)
                        .mat(Mat.GUNMETAL).cylinder(0.33f, 0f, l, 8).pop();
                b.mat(Mat.OLIVE_DARK).box(topX - 0.5f * side - 0.35f, 5.55f, sz - 0.45f,
                        topX - 0.5f * side + 0.35f, 6.05f, sz + 0.45f);
            }
        }

        // Ammo box housing on the right side; the door closes its outer face.
        Mat O = Mat.OLIVE, D = Mat.SLOT_DARK;
        b.box(3.35f, 4.2f, -2.6f, 3.5f, 7.4f, 2.4f, D, O, Mat.OLIVE_DARK, O, O, O);
        b.box(3.5f, 4.2f, -2.6f, 6.0f, 4.35f, 2.4f, O, null, D, O, O, O);
        b.box(3.5f, 7.25f, -2.6f, 6.0f, 7.4f, 2.4f, O, null, Mat.OLIVE_DARK, D, O, O);
        b.box(3.5f, 4.35f, 2.25f, 6.0f, 7.25f, 2.4f, O, null, null, null, O, D);
        b.box(3.5f, 4.35f, -2.6f, 6.0f, 7.25f, -2.45f, O, null, null, null, D, O);
        // Lid.
        b.mat(Mat.OLIVE_DARK).box(3.3f, 7.4f, -2.75f, 6.1f, 7.75f, 2.55f);

        // Lid fitting, side mount and underside detail.
        b.mat(Mat.STEEL).box(4.2f, 7.75f, -1.2f, 5.2f, 7.95f, 1.2f);
        b.mat(Mat.OLIVE_DARK).box(3.0f, 5.0f, -2.0f, 3.4f, 7.0f, 1.8f);
        b.mat(Mat.SLOT_DARK).box(3.7f, 4.0f, 0.2f, 4.7f, 4.2f, 1.4f);
        return b.build();
    }

    /** The ammo-door flap, hinged at its bottom edge so rotating Z swings it
     *  out and down. Panel-local, +x out of the flap. */
    private static Mesh buildAmmoDoor() {
        MeshBuilder b = new MeshBuilder();
        float x0 = -0.20000029f, x1 = -0.05000019f;
        float h = 3.2000003f;
        b.box(x0, 0f, -2.6f, x1, h, 2.4f,
                Mat.WHITE_DECAL, Mat.SLOT_DARK, Mat.OLIVE, Mat.OLIVE, Mat.OLIVE, Mat.OLIVE);
        // Handle.
        b.mat(Mat.STEEL).box(x1, 2.4f, -0.5f, x1 + 0.25f, 3.4f, 0.5f);
        // Hinge pins.
        for (float z : new float[] { -2f, 1f }) {
            b.push().translate(x1, 0.05f, z).rotateX(90f).mat(Mat.STEEL).cylinder(0.12f, 0f, 1.0f, 6).pop();
        }
        return b.build();
    }

    /** Contacts and fittings shown when the bay has no battery. */
    private static Mesh buildEmptyBayDetail() {
        MeshBuilder b = new MeshBuilder();
        // Contacts and their connector housing.
        b.mat(Mat.GOLD);
        for (float x : new float[] { -1.0f, -0.35f, 0.35f, 1.0f }) {
            b.box(x - 0.18f, 8.1f, 0.35f, x + 0.18f, 8.7f, 0.6f);
        }
        b.mat(Mat.BLACK).box(-1.5f, 8.0f, 0.4f, 1.5f, 8.9f, 0.6f,
                null, null, null, null, Mat.BLACK, null);
        // Rear latch and cables.
        b.mat(Mat.STEEL).box(-0.6f, 7.9f, -4.9f, 0.6f, 8.3f, -4.6f);
        b.mat(Mat.CABLE).box(-1.2f, 7.9f, -1.4f, -0.8f, 8.05f, 0.4f);
        b.mat(Mat.CABLE).box(0.8f, 7.9f, -1.4f, 1.2f, 8.05f, 0.4f);
        return b.build();
    }

    private static Mesh buildLights(boolean strobe) {
        MeshBuilder b = new MeshBuilder().emissive(true);
        for (int i = 0; i < 4; i++) {
            float[] m = MOTORS[i];
            boolean front = m[2] > 0;
            // The steady mesh gets the front pair and the strobe mesh gets the rear pair, so each
            // motor light is in exactly one of the two.
            if (strobe == front) continue;
            // Rear lights are always red. At the front, the +x side is red and the -x side is
            // green.
            Mat c = !front ? Mat.LED_RED : (m[0] > 0 ? Mat.LED_RED : Mat.LED_GREEN);
            b.mat(c).box(m[0] - 0.35f, m[1] - 1.05f, m[2] - 0.35f,
                    m[0] + 0.35f, m[1] - 0.55f, m[2] + 0.35f);
        }
        // The rear top green light belongs only to the steady mesh.
        if (!strobe) b.mat(Mat.LED_GREEN).box(-0.25f, 9.2f, -5.75f, 0.25f, 9.5f, -5.55f);
        return b.build();
    }

    private static Mesh buildMotorBase() {
        MeshBuilder b = new MeshBuilder();
        b.mat(Mat.GUNMETAL).cylinder(1.45f, -0.5f, 0f, 14, Mat.GUNMETAL, Mat.GUNMETAL);
        b.frustum(1.25f, 1.25f, 0f, 0.4f, 14, Mat.STEEL, null, Mat.GUNMETAL);
        b.mat(Mat.CABLE).box(-0.2f, -0.45f, -0.2f, 0.2f, -0.2f, 0.2f);
        return b.build();
    }

    private static Mesh buildBell() {
        MeshBuilder b = new MeshBuilder();
        b.frustum(1.38f, 1.38f, 0.4f, 1.0f, 16, Mat.GUNMETAL, null, null);
        b.frustum(1.4f, 1.4f, 0.62f, 0.78f, 16, Mat.STEEL, null, null); // ring seam
        b.frustum(1.38f, 1.15f, 1.0f, 1.2f, 16, Mat.GUNMETAL, null, Mat.GUNMETAL);
        b.frustum(0.5f, 0.42f, 1.2f, 1.45f, 8, Mat.STEEL, null, null);
        b.frustum(0.3f, 0.1f, 1.75f, 2.05f, 6, Mat.STEEL, null, Mat.STEEL);
        return b.build();
    }

    /**
     * A 2-blade prop: blades extend along x under a spinner cap, each twisting
     * from 22° at the root to 8° at the tip and sweeping back. The CCW version
     * is mirrored in x.
     */
    private static Mesh buildProp(boolean ccw) {
        MeshBuilder b = new MeshBuilder();
        if (ccw) b.scale(-1f, 1f, 1f);
        b.mat(Mat.CARBON).cylinder(0.7f, 1.45f, 1.75f, 12);
        int segs = 7;
        float r0 = 0.6f, r1 = PROP_RADIUS;
        for (int blade = 0; blade < 2; blade++) {
            // The second blade is the first turned half a turn, so both share the same twist and
            // sweep.
            b.push().rotateY(blade * 180f).translate(0f, PROP_Y, 0f);
            for (int i = 0; i < segs; i++) {
                float ta = (float) i / segs, tb = (float) (i + 1) / segs;
                float ra = r0 + (r1 - r0) * ta, rb = r0 + (r1 - r0) * tb;
                float chordA = chord(ta), chordB = chord(tb);
                // Twist falls linearly from 22° at t = 0 to 8° at t = 1.
                float twistA = 22f - 14f * ta, twistB = 22f - 14f * tb;
                // Corner bits: radial end, thickness side, chord side.
                float th = 0.09f;
                float[][] c = new float[8][];
                for (int k = 0; k < 8; k++) {
                    // Corner index bits: bit 0 picks the outer radial end, bit 1 the upper face,
                    // bit 2 the forward chord edge.
                    boolean atB = (k & 1) != 0;
                    float r = atB ? rb : ra;
                    float ch = atB ? chordB : chordA;
                    float tw = (float) Math.toRadians(atB ? twistB : twistA);
                    float along = ((k & 4) != 0 ? 0.5f : -0.5f) * ch;
                    float up = (k & 2) != 0 ? th : -th;
                    // twist rotates the section about the radial axis; sweep
                    // pushes it back with radius.
                    float z = (float) (along * Math.cos(tw) - up * Math.sin(tw));
                    float y = (float) (along * Math.sin(tw) + up * Math.cos(tw));
                    // Sweep grows with the square of radius fraction, so the tip sits 0.25 behind
                    // the root line.
                    z -= 0.25f * (atB ? tb : ta) * (atB ? tb : ta);
                    c[k] = new float[] {r, y, z};
                }
                // Only the outermost segment takes the tip material.
                Mat m = (i == segs - 1) ? Mat.PROP_TIP : Mat.ROTOR;
                b.hexa(c, m, m, m, m, m, m);
            }
            b.pop();
        }
        return b.build();
    }

    /** Blade chord distribution — wide through the mid span, narrower at the
     *  root and tip. */
    private static float chord(float t) {
        // For example, t = 0 gives about 0.95. Near t = 0.36 the sine peaks, giving about 1.15. At
        // t = 1 the sine argument is capped at π, so the chord is 0.55.
        return 0.55f + 0.75f * (float) Math.sin(Math.PI * Math.min(1f, t * 0.9f + 0.18f)) * (1f - 0.55f * t);
    }

    private static Mesh buildGimbal() {
        MeshBuilder b = new MeshBuilder();
        // Top plate and hub, the two side cheeks with bearing discs at the
        // outer faces, and a cable.
        b.mat(Mat.GUNMETAL).box(-2f, 5.15f, -2.4f, 2f, 5.65f, 0.2f);
        b.push().translate(0f, 5.1f, -1.1f).mat(Mat.GUNMETAL).cylinder(1.0f, 0f, 0.5f, 14, Mat.GUNMETAL, Mat.STEEL).pop();
        for (float side : new float[] { 1f, -1f }) {
            // The cheeks are 0.5 thick, with inner faces at ±1.35 and outer faces at ±1.85.
            float x0 = side > 0 ? 1.35f : -1.85f, x1 = side > 0 ? 1.85f : -1.35f;
            b.mat(Mat.GUNMETAL).hexa(new float[][] {
                    {x0, 2.8000002f, -1.8000001f}, {x1, 2.8000002f, -1.8000001f},
                    {x0, 5.2f, -2.3000002f}, {x1, 5.2f, -2.3000002f},
                    {x0, 2.8000002f, -0.6f}, {x1, 2.8000002f, -0.6f},
                    {x0, 5.2f, -0.100000024f}, {x1, 5.2f, -0.100000024f},
            });
            // The bearing discs are centred on PIVOT_Y and PIVOT_Z so they line up with the gun's
            // pitch axis.
            b.push().translate(side * 1.85f, PIVOT_Y, PIVOT_Z).rotateZ(-90f * side)
                    .mat(Mat.OLIVE_DARK).cylinder(0.75f, 0f, 0.6f, 12, Mat.OLIVE_DARK, Mat.STEEL).pop();
        }
        b.mat(Mat.CABLE).box(1.85f, 4.0f, -1.4f, 2.1f, 5.2f, -1.1f);
        return b.build();
    }

    /** The gun, muzzle along +z at pitch 0 (pivot-local). */
    private static Mesh buildGun() {
        MeshBuilder b = new MeshBuilder();

        // Rear body and ring.
        b.push().rotateX(90f).mat(Mat.GUNMETAL).cylinder(0.48f, -2f, 0.25f, 12, Mat.GUNMETAL, Mat.GUNMETAL).pop();
        b.push().translate(0f, 0f, -0.15f).rotateX(90f)
                .tube(0.6f, 0.45f, 0f, 0.3f, 12, Mat.STEEL, null, Mat.STEEL).pop();
        // Butt plate.
        b.mat(Mat.GUNMETAL).box(-0.32f, -0.42f, -2.25f, 0.32f, 0.42f, -1.95f);
        b.mat(Mat.STEEL).box(-0.12f, -0.12f, -2.35f, 0.12f, 0.12f, -2.25f);
        // Receiver and top rail.
        b.mat(Mat.GUNMETAL).hexa(slab(-0.55f, 0.55f, -0.3f, 0.8f, 0.2f, 4.7f, 0.08f, 0f, 0f),
                Mat.GUNMETAL, Mat.GUNMETAL, Mat.GUNMETAL, Mat.GUNMETAL, Mat.GUNMETAL, Mat.GUNMETAL);
        b.mat(Mat.RAIL).box(-0.42f, 0.8f, 0.2f, 0.42f, 1.05f, 4.7f,
                Mat.GUNMETAL, Mat.GUNMETAL, Mat.RAIL, null, Mat.GUNMETAL, Mat.GUNMETAL);
        // Left side details.
        b.mat(Mat.BLACK).box(-0.56f, 0f, 1.7f, -0.5f, 0.6f, 3.2f, null, Mat.BLACK, null, null, null, null);
        b.mat(Mat.GUNMETAL).box(-0.75f, -0.35f, 1.7f, -0.62f, -0.05f, 3.2f);
        b.mat(Mat.GUNMETAL).hexa(new float[][] {
                {-0.85f, 0.15f, 1.0f}, {-0.55f, 0.15f, 1.0f}, {-0.6f, 0.75f, 1.0f}, {-0.55f, 0.75f, 1.0f},
                {-0.85f, 0.15f, 1.5f}, {-0.55f, 0.15f, 1.5f}, {-0.6f, 0.75f, 1.5f}, {-0.55f, 0.75f, 1.5f},
        });
        // Lever.
        b.push().translate(-0.62f, 0.4f, 0.6f).rotateX(80f).rotateZ(20f)
                .mat(Mat.GUNMETAL).cylinder(0.22f, 0f, 0.9f, 8, Mat.GUNMETAL, Mat.STEEL).pop();
        // Top cross piece and link.
        b.mat(Mat.GUNMETAL).box(-0.75f, 0.62f, -0.05f, 0.75f, 0.82f, 0.25f);
        b.box(-0.15f, 0.62f, 0.25f, 0.15f, 0.8f, 0.9f);
        // Lower receiver.
        b.mat(Mat.GUNMETAL).box(-0.5f, -1.1f, 0.5f, 0.5f, -0.3f, 4.3f);
        b.mat(Mat.GUNMETAL).hexa(new float[][] {
                {-0.52f, -1.1f, 0.2f}, {0.52f, -1.1f, 0.2f}, {-0.52f, -0.3f, 0.0f}, {0.52f, -0.3f, 0.0f},
                {-0.52f, -1.1f, 0.5f}, {0.52f, -1.1f, 0.5f}, {-0.52f, -0.3f, 0.5f}, {0.52f, -0.3f, 0.5f},
        });
        b.mat(Mat.OLIVE_DARK).box(-0.45f, -1.9f, 0.8f, 0.45f, -1.1f, 2.1f);
        b.mat(Mat.CABLE).box(-0.15f, -1.75f, 0.45f, 0.15f, -1.45f, 0.8f);
        b.mat(Mat.STEEL).box(-0.06f, -1.35f, 2.1f, 0.06f, -1.1f, 2.3f);
        // Lower housing and feed box.
        b.mat(Mat.GUNMETAL).box(-0.55f, -1.55f, 2.4f, 0.6f, -1.1f, 3.9f);
        b.mat(Mat.COYOTE).box(-0.55f, -2.4f, 2.45f, 1.35f, -1.55f, 3.85f,
                Mat.SLOT_DARK, Mat.COYOTE, Mat.COYOTE, Mat.COYOTE, Mat.COYOTE, Mat.COYOTE);
        // Right side: feed slide (the belt enters it).
        b.mat(Mat.STEEL).box(1.0f, -1.55f, 2.6f, 1.35f, -1.4f, 3.7f);

        // Ring at the front of the receiver and the handguard.
        b.push().translate(0f, 0f, 4.7f).rotateX(90f)
                .tube(0.98f, 0.5f, 0f, 0.3f, 16, Mat.GUNMETAL, null, Mat.GUNMETAL).pop();
        b.mat(Mat.COYOTE).hexa(slab(-0.75f, 0.75f, -0.85f, 0.75f, 5.0f, 8.6f, 0f, 0f, 0f),
                Mat.COYOTE, Mat.COYOTE, Mat.COYOTE, Mat.COYOTE, Mat.COYOTE, Mat.COYOTE);
        for (float side : new float[] { 1f, -1f }) {
            float x0 = side > 0 ? 0.98f : -1.06f, x1 = side > 0 ? 1.06f : -0.98f;
            b.mat(Mat.COYOTE).box(x0, -0.36f, 5.6f, x1, 0.36f, 8.0f);
        }
        // Handguard rails.
        b.mat(Mat.RAIL).box(-0.42f, 0.75f, 5.0f, 0.42f, 0.98f, 8.6f,
                Mat.GUNMETAL, Mat.GUNMETAL, Mat.RAIL, null, Mat.GUNMETAL, Mat.GUNMETAL);
        b.mat(Mat.RAIL).box(-0.42f, -1.08f, 5.0f, 0.42f, -0.85f, 8.6f,
                Mat.GUNMETAL, Mat.GUNMETAL, null, Mat.RAIL, Mat.GUNMETAL, Mat.GUNMETAL);
        b.mat(Mat.RAIL).box(0.75f, -0.42f, 5.0f, 0.98f, 0.42f, 8.6f,
                Mat.RAIL, null, Mat.GUNMETAL, Mat.GUNMETAL, Mat.GUNMETAL, Mat.GUNMETAL);
        b.mat(Mat.RAIL).box(-0.98f, -0.42f, 5.0f, -0.75f, 0.42f, 8.6f,
                null, Mat.RAIL, Mat.GUNMETAL, Mat.GUNMETAL, Mat.GUNMETAL, Mat.GUNMETAL);
        // Front ring and front sight.
        b.push().translate(0f, 0f, 8.6f).rotateX(90f)
                .tube(0.55f, 0.28f, 0f, 0.55f, 12, Mat.GUNMETAL, null, Mat.GUNMETAL).pop();
        b.mat(Mat.GUNMETAL).hexa(new float[][] {
                {-0.3f, 0.4f, 8.6f}, {0.3f, 0.4f, 8.6f}, {-0.18f, 1.65f, 8.75f}, {0.18f, 1.65f, 8.75f},
                {-0.3f, 0.4f, 9.15f}, {0.3f, 0.4f, 9.15f}, {-0.18f, 1.65f, 9.0f}, {0.18f, 1.65f, 9.0f},
        });
        b.mat(Mat.STEEL).box(-0.06f, 1.65f, 8.82f, 0.06f, 1.95f, 8.92f);

        // Barrel and muzzle brake.
        b.push().rotateX(90f).mat(Mat.GUNMETAL).cylinder(0.3f, 8.6f, 11.4f, 10, Mat.GUNMETAL, Mat.GUNMETAL).pop();
        // The muzzle brake ends at MUZZLE_Z, the same station where flash() places the flash.
        // Moving one moves both.
        b.push().rotateX(90f).tube(0.42f, 0.22f, 11.4f, MUZZLE_Z, 10, Mat.GRILLE, Mat.BLACK, Mat.GUNMETAL).pop();

        // Optic on the top rail.
        b.mat(Mat.PLASTIC).box(-0.5f, 1.05f, 1.6f, 0.5f, 1.85f, 3.7f,
                Mat.PLASTIC, Mat.PLASTIC, Mat.PLASTIC, Mat.PLASTIC, Mat.LENS, Mat.PLASTIC);
        b.mat(Mat.GUNMETAL).box(-0.6f, 1.0f, 1.9f, 0.6f, 1.2f, 2.3f);
        b.mat(Mat.GUNMETAL).box(-0.6f, 1.0f, 3.0f, 0.6f, 1.2f, 3.4f);
        // Optic cable.
        b.mat(Mat.CABLE).box(-0.12f, 1.4f, 1.2f, 0.12f, 1.6f, 1.6f);
        return b.build();
    }

    /** The bolt, moved back by {@code State.bolt} (pivot-local). */
    private static Mesh buildBolt() {
        MeshBuilder b = new MeshBuilder();
        // At rest the bolt spans z 1.75 to 3.15 on the receiver. The render moves it back along
        // -z.
        b.mat(Mat.STEEL).box(-0.45f, 0.05f, 1.75f, 0.35f, 0.55f, 3.15f);
        b.mat(Mat.GUNMETAL).box(-0.48f, 0.2f, 2.3f, -0.4f, 0.4f, 2.6f);
        return b.build();
    }

    /** A star quad facing forward plus three crossed side quads. */
    private static Mesh buildFlash() {
        MeshBuilder b = new MeshBuilder().emissive(true);
        float r = 1.3f;
        b.quad2(new float[] { -r, -r, 0.3f }, new float[] { r, -r, 0.3f },
                new float[] { r, r, 0.3f }, new float[] { -r, r, 0.3f }, Mat.FLASH_STAR);
        float len = 3.6f, w = 1.0f;
        // Three planes set 60° apart give six side spikes evenly spaced around the barrel axis.
        for (int i = 0; i < 3; i++) {
            b.push().rotateZ(i * 60f);
            b.quad2(new float[] { 0f, -w, 0f }, new float[] { 0f, -w, len },
                    new float[] { 0f, w, len }, new float[] { 0f, w, 0f }, Mat.FLASH_SIDE);
            b.pop();
        }
        return b.build();
    }

    /** A box whose top corners move inward by {@code ix} in x; the top rear
     *  edge moves forward by {@code iz}, the top front edge back by
     *  {@code iz + fz}. Corner index bits are x, y, z. */
    static float[][] slab(float x0, float x1, float y0, float y1, float z0, float z1,
                          float ix, float iz, float fz) {
        float[][] c = new float[8][];
        for (int i = 0; i < 8; i++) {
            boolean px = (i & 1) != 0, py = (i & 2) != 0, pz = (i & 4) != 0;
            float x = px ? x1 : x0, y = py ? y1 : y0, z = pz ? z1 : z0;
            if (py) {
                // Only the top corners move. The bottom face always keeps the full x0..x1 by
                // z0..z1 footprint.
                x += px ? -ix : ix;
                z += pz ? -iz - fz : iz;
            }
            c[i] = new float[] {x, y, z};
        }
        return c;
    }

    private static float[] bezier(float[] a, float[] b, float[] c, float[] d, float t) {
        float u = 1f - t;
        // These are cubic Bernstein weights that sum to 1. t = 0 returns a exactly and t = 1
        // returns d exactly.
        float w0 = u * u * u, w1 = 3f * u * u * t, w2 = 3f * u * t * t, w3 = t * t * t;
        return new float[] {
                a[0] * w0 + b[0] * w1 + c[0] * w2 + d[0] * w3,
                a[1] * w0 + b[1] * w1 + c[1] * w2 + d[1] * w3,
                a[2] * w0 + b[2] * w1 + c[2] * w2 + d[2] * w3,
        };
    }

    private static float dist(float[] a, float[] b) {
        float dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    static float clamp(float v, float lo, float hi) {
        // NaN fails both comparisons and comes back unchanged.
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
