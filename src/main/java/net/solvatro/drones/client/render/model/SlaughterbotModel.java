/*
 * Builds the drone's meshes once, when the class loads, and draws them through a MeshSink each
 * frame. Static fields start in the order they are declared. The body, pod, prop, blur and LED
 * meshes come first, then STILL, STILL_LITE and ROTOR_UNIT append those finished meshes, so moving
 * those three above the part meshes would have them read the part fields while still null. render
 * draws the body, then for each entry of PODS pushes a transform, draws the pod and either a
 * spinning prop or a fading blur disc, and pops; last it blinks the status LED. wire, cross and
 * norm are only used while the body is built.
 */
package net.solvatro.drones.client.render.model;

import net.solvatro.drones.client.render.mesh.Mat;
import net.solvatro.drones.client.render.mesh.Mesh;
import net.solvatro.drones.client.render.mesh.MeshBuilder;
import net.solvatro.drones.client.render.mesh.MeshSink;

/**
 * Slaughterbot drone model: a central body held up by four rotor pods on arms.
 */
public final class SlaughterbotModel {

    public static final float UNIT = 0.46f;
    /**
     * Offset of each pod hub along X and Z. PODS uses ±POD, so each hub sits on a diagonal about
     * 2.62 from the centre (hypot of 1.85 and 1.85).
     */
    public static final float POD = 1.85f;

    /**
     * Drive state for {@link #render}.
     */
    public static final class State {
        public float time;       // seconds, drives the LED blink
        public float rotorAngle; // rotor spin, degrees
        public float rotorSpeed; // 0 still .. 1 full speed
        public boolean armed;
        /**
         * When false, render draws no status LED at all.
         */
        public boolean lights = true;
    }

    // pod hub centres {x,z}
    public static final float[][] PODS = {{POD, POD}, {-POD, POD}, {POD, -POD}, {-POD, -POD}};
    /**
     * Radius of the blur disc; it matches the outermost blade station (1.6) in buildProp.
     */
    public static final float PROP_R = 1.6f;
    /**
     * Height of the prop plane relative to the pod hub, applied after moving to the hub.
     */
    public static final float PROP_Y = -0.98f;
    public static final float BOTTOM = -1.08f;
    public static final float CHARGE_TOP = 1.22f;
    public static final float TOP = 2.35f;

    /**
     * The 16 here and the 7 in the lite variants set the segment count of round parts, and also
     * switch wire between 6-sided and 3-sided tubes.
     */
    public static final Mesh BODY = buildBody(16);
    // lower-detail variants
    public static final Mesh BODY_LITE = buildBody(7);
    public static final Mesh POD_MESH = buildPod(16);
    public static final Mesh POD_LITE = buildPod(7);
    public static final Mesh PROP_CW = buildProp(false);
    public static final Mesh PROP_CCW = buildProp(true);
    public static final Mesh BLUR = new MeshBuilder()
            .disc(PROP_R, 0, 20, Mat.SB_BLUR).build();
    /**
     * Sits on top of the black housing at the end of buildBody (housing top y 0.62, LED 0.62 to
     * 0.78).
     */
    public static final Mesh LED_ON = new MeshBuilder().emissive(true)
            .mat(Mat.LED_RED)
            .box(-0.12f, 0.62f, -1.42f, 0.12f, 0.78f, -1.3f)
            .build();

    // The whole airframe baked in one mesh with the props at fixed angles.
    public static final Mesh STILL_LITE = buildStill(true);
    /**
     * The lite flag only swaps the body and pods; both versions use the same full props.
     */
    public static final Mesh STILL = buildStill(false);
    // a single pod with its prop
    public static final Mesh ROTOR_UNIT = buildRotorUnit();

    private SlaughterbotModel() {
    }

    /**
     * The sink must start at the drone's origin: each pod step pushes, translates from there and
     * pops back.
     */
    public static void render(MeshSink s, State st) {
        s.draw(BODY);
        for (int i = 0; i < 4; i++) {
            float[] p = PODS[i];
            // PODS[1] (-POD, POD) and PODS[2] (POD, -POD) are diagonal to each other, so they get
            // the mirrored prop and reversed spin.
            boolean ccw = (i == 1 || i == 2);
            s.push();
            s.translate(p[0], 0, p[1]);
            s.draw(POD_MESH);
            s.translate(0, PROP_Y, 0);
            // diagonal rotors turn the same way, adjacent ones opposite
            s.rotateY((st.rotorAngle + i * 47f) * (ccw ? -1 : 1));
            Mesh prop = ccw ? PROP_CCW : PROP_CW;
            // Below 0.4 the blades are drawn opaque with no blur.
            if (st.rotorSpeed < 0.4f) {
                s.draw(prop);
            } else {
                // blurA goes from 0 at speed 0.4 to 1 at 0.8 and above. Blade alpha then falls
                // from 0.5 to 0.18; at speed 0.6 it is 0.5 - 0.32 * 0.5 = 0.34.
                float blurA = Math.min(1f, (st.rotorSpeed - 0.4f) / 0.4f);
                // blades fade out as the blur disc fades in
                s.draw(prop, MeshSink.Layer.TRANSLUCENT, 0.5f - 0.32f * blurA);
                // Disc alpha is (speed - 0.3) * 1.4, capped at 0.85: 0.14 at speed 0.4, 0.56 at
                // 0.7, and the cap is reached just past 0.9.
                s.draw(BLUR, MeshSink.Layer.TRANSLUCENT, Math.min(0.85f, (st.rotorSpeed - 0.3f) * 1.4f));
            }
            // Popping here makes the next pod translate from the body origin, not from this prop.
            s.pop();
        }
        // status LED: fast blink when armed, short flash otherwise
        if (st.lights) {
            // Armed: on for 2 s of every 4 s. Disarmed: on for 1.5 s of every 30 s.
            boolean on = st.armed ? (st.time % 4f) < 2f : (st.time % 30f) < 1.5f;
            if (on) {
                s.draw(LED_ON, MeshSink.Layer.SOLID, 1f);
            }
        }
    }

    private static Mesh buildStill(boolean lite) {
        MeshBuilder b = new MeshBuilder();
        b.append(lite ? BODY_LITE : BODY);
        for (int i = 0; i < 4; i++) {
            float[] p = PODS[i];
            boolean ccw = (i == 1 || i == 2);
            b.push().translate(p[0], 0, p[1]);
            b.append(lite ? POD_LITE : POD_MESH);
            // Fixed prop angles are 25, 86, 147 and 208 degrees for pods 0 to 3.
            b.translate(0, PROP_Y, 0).rotateY(25 + i * 61);
            b.append(ccw ? PROP_CCW : PROP_CW);
            b.pop();
        }
        return b.build();
    }

    private static Mesh buildRotorUnit() {
        MeshBuilder b = new MeshBuilder();
        b.append(POD_MESH);
        // One CW prop at a fixed 20 degrees under the full-detail pod.
        b.push().translate(0, PROP_Y, 0).rotateY(20f).append(PROP_CW).pop();
        return b.build();
    }

    /**
     * seg sets the segment count of the dome, canister and lens parts, and wire also uses it to
     * choose its side count.
     */
    private static Mesh buildBody(int seg) {
        MeshBuilder b = new MeshBuilder();
        // octagonal shell
        b.push().rotateY(22.5f);
        b.mat(Mat.SB_SHELL).frustum(1.25f, 1.42f, -0.45f, 0.05f, 8,
                Mat.SB_SHELL, Mat.SB_BELLY, null);
        b.mat(Mat.SB_SHELL).frustum(1.42f, 1.3f, 0.05f, 0.6f, 8,
                Mat.SB_SHELL, null, Mat.SB_SHELL);
        b.pop();
        // dome on top
        b.mat(Mat.SB_DOME).frustum(1.12f, 1.02f, 0.6f, 0.74f, seg,
                Mat.SB_DOME, null, Mat.SB_DOME);

        // arms out to the four rotor pods
        for (int i = 0; i < 4; i++) {
            float[] p = PODS[i];
            // Yaw is measured from +Z toward +X, so for PODS[0] (1.85, 1.85) it is 45 degrees.
            // After the rotation the arm is laid along local +Z, from 0.9 out to len.
            float yaw = (float) Math.toDegrees(Math.atan2(p[0], p[1]));
            b.push().rotateY(yaw);
            // len is the hub distance, about 2.62. The arm ends at the hub; the keel stops 0.6
            // short of it, at about 2.02.
            float len = (float) Math.hypot(p[0], p[1]);
            b.mat(Mat.SB_SHELL).hexa(new float[][]{
                            {-0.46f, -0.05f, 0.9f}, {0.46f, -0.05f, 0.9f},
                            {-0.36f, 0.5f, 0.9f}, {0.36f, 0.5f, 0.9f},
                            {-0.38f, 0.02f, len}, {0.38f, 0.02f, len},
                            {-0.28f, 0.46f, len}, {0.28f, 0.46f, len}},
                    Mat.SB_SHELL, Mat.SB_SHELL, Mat.SB_SHELL, Mat.SB_BELLY, null, null);
            // keel under the arm
            b.mat(Mat.SB_SHELL).box(-0.12f, -0.22f, 1.1f,
                    0.12f, -0.05f, len - 0.6f,
                    Mat.SB_SHELL, Mat.SB_SHELL, null, Mat.SB_BELLY, Mat.SB_SHELL, Mat.SB_SHELL);
            b.pop();
        }

        // charge canister with wire ring
        b.mat(Mat.COPPER).cylinder(0.95f, 0.74f, 1.12f, seg, Mat.COPPER, null);
        b.mat(Mat.SB_CHARGE).frustum(0.95f, 0.9f, 1.12f, 1.2f, seg, Mat.COPPER, null, Mat.SB_CHARGE);
        b.tube(1.02f, 0.9f, 1.08f, 1.22f, seg, Mat.SB_WIRE, null, Mat.SB_WIRE);

        // nose block with camera lens
        b.mat(Mat.SB_BELLY).box(-0.42f, -0.12f, 1.05f, 0.42f, 0.5f, 1.62f,
                Mat.SB_BELLY, Mat.SB_BELLY, Mat.SB_SHELL, Mat.SB_BELLY, null, null);
        // Moves to the front face of the nose block (z 1.62), then turns the collar and lens
        // cylinders about the X axis.
        b.push().translate(0, 0.19f, 1.62f).rotateX(90f);
        b.tube(0.3f, 0.2f, 0f, 0.08f, seg, Mat.SB_COLLAR, Mat.SB_COLLAR, Mat.SB_COLLAR);
        b.mat(Mat.LENS).cylinder(0.21f, -0.02f, 0.05f, seg, Mat.BLACK, Mat.LENS);
        b.pop();

        // blue LEDs either side of the nose
        for (float side : new float[]{1f, -1f}) {
            // Boxes 0.32 wide, centred at x = +0.55 and x = -0.55.
            b.mat(Mat.LED_BLUE).box(0.55f * side - 0.16f, 0.05f, 1.18f,
                    0.55f * side + 0.16f, 0.32f, 1.42f,
                    Mat.LED_BLUE, Mat.LED_BLUE, Mat.SB_BELLY, null, Mat.LED_BLUE, null);
        }

        // wiring
        float w = 0.055f;
        // Wire points are in body space, so these calls sit outside any push.
        wire(b, seg, new float[][]{{0.25f, 1.1f, -0.55f}, {0.3f, 1.6f, -0.62f}, {0.32f, 2.15f, -0.55f},
                {0.12f, 2.35f, -0.48f}, {-0.12f, 2.3f, -0.46f}, {-0.25f, 2.0f, -0.5f}, {-0.22f, 1.5f, -0.6f},
                {-0.2f, 1.12f, -0.62f}}, w);
        wire(b, seg, new float[][]{{0.6f, 1.0f, 0.55f}, {1.0f, 1.25f, 0.95f}, {1.45f, 1.15f, 1.45f},
                {1.7f, 0.9f, 1.7f}}, w);
        wire(b, seg, new float[][]{{-0.6f, 1.0f, -0.55f}, {-1.05f, 1.2f, -0.95f}, {-1.5f, 1.1f, -1.5f},
                {-1.7f, 0.9f, -1.7f}}, w);
        wire(b, seg, new float[][]{{0f, 0.4f, -1.3f}, {0f, 0.55f, -1.7f}, {0f, 0.9f, -2.05f}}, w);

        // housing behind the status LED
        b.mat(Mat.BLACK).box(-0.16f, 0.58f, -1.45f, 0.16f, 0.62f, -1.26f);
        return b.build();
    }

    // Sweeps a thin tube of radius r through pts, carrying the ring frame along the path.
    private static void wire(MeshBuilder b, int seg, float[][] pts, float r) {
        // BODY (seg 16) gets hexagonal tubes and BODY_LITE (seg 7) gets triangular ones.
        int sides = seg >= 12 ? 6 : 3;
        int n = pts.length;
        float[][][] rings = new float[n][][];
        float[] prevN = null;
        for (int i = 0; i < n; i++) {
            // The tangent is a central difference between neighbours; the end points fall back to
            // a one-sided difference because the index is clamped.
            float[] prev = pts[Math.max(0, i - 1)];
            float[] next = pts[Math.min(n - 1, i + 1)];
            float[] t = norm(new float[]{next[0] - prev[0], next[1] - prev[1], next[2] - prev[2]});
            // The first ring picks world up, or X if the tangent is within about 25 degrees of
            // vertical. Every later ring reuses the previous normal, so the frame travels along
            // the path.
            float[] ref = prevN != null ? prevN : (Math.abs(t[1]) > 0.9f ? new float[]{1, 0, 0} : new float[]{0, 1, 0});
            // (t × ref) × t is the previous normal projected onto the plane normal to t, which
            // keeps the rings from twisting. The first ring instead uses t × ref directly.
            float[] nVec = norm(cross(cross(t, ref), t));
            if (prevN == null) {
                nVec = norm(cross(t, ref));
            }
            float[] bVec = cross(t, nVec);
            prevN = nVec;
            rings[i] = new float[sides][];
            // Ring vertices are spaced 2π/sides apart around the point, in the normal/binormal
            // plane.
            for (int k = 0; k < sides; k++) {
                double a = Math.PI * 2 * k / sides;
                float c = (float) Math.cos(a) * r;
                float s = (float) Math.sin(a) * r;
                rings[i][k] = new float[]{
                        pts[i][0] + nVec[0] * c + bVec[0] * s,
                        pts[i][1] + nVec[1] * c + bVec[1] * s,
                        pts[i][2] + nVec[2] * c + bVec[2] * s};
            }
        }
        // n points give n - 1 segments of side quads. The tube ends get no caps, and a single
        // point makes no geometry.
        for (int i = 0; i + 1 < n; i++) {
            for (int k = 0; k < sides; k++) {
                int k1 = (k + 1) % sides;
                b.quad(rings[i][k], rings[i][k1], rings[i + 1][k1], rings[i + 1][k], Mat.SB_WIRE);
            }
        }
    }

    private static float[] cross(float[] a, float[] b) {
        return new float[]{
                a[1] * b[2] - a[2] * b[1],
                a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]
        };
    }

    private static float[] norm(float[] v) {
        float l = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A near-zero vector, such as a tangent whose neighbours coincide, returns the up vector
        // instead of dividing by about 0.
        return l < 1e-6f ? new float[]{0, 1, 0} : new float[]{v[0] / l, v[1] / l, v[2] / l};
    }

    private static Mesh buildPod(int seg) {
        MeshBuilder b = new MeshBuilder();
        // collar below the motor
        b.mat(Mat.SB_COLLAR).cylinder(0.8f, -0.78f, -0.08f, seg, Mat.SB_COLLAR, Mat.SB_COLLAR);
        // motor can and dome
        b.mat(Mat.SB_SHELL).cylinder(0.72f, -0.08f, 0.42f, seg, Mat.SB_SHELL, null);
        b.mat(Mat.SB_DOME).frustum(0.72f, 0.38f, 0.42f, 0.84f, seg, Mat.SB_DOME, null, null);
        b.mat(Mat.SB_DOME).frustum(0.38f, 0.05f, 0.84f, 0.95f, seg, Mat.SB_DOME, null, Mat.SB_DOME);
        b.mat(Mat.SB_COLLAR).box(-0.28f, -0.62f, 0.72f,
                0.28f, -0.2f, 0.95f);
        b.mat(Mat.SB_BELLY).box(-0.14f, -0.52f, 0.95f,
                0.14f, -0.3f, 0.96f,
                null, null, null, null, Mat.SB_BELLY, null);
        // prop shaft
        b.mat(Mat.STEEL).cylinder(0.12f, -0.93f, -0.78f, Math.max(6, seg / 2),
                Mat.STEEL, Mat.STEEL);
        return b.build();
    }

    private static Mesh buildProp(boolean ccw) {
        MeshBuilder b = new MeshBuilder();
        if (ccw) {
            // Mirroring X flips the blade twist, so the same geometry turns the other way.
            b.scale(-1, 1, 1); // mirror for the opposite rotation
        }
        // hub
        b.mat(Mat.SB_PROP).cylinder(0.24f, -0.1f, 0.09f, 10,
                Mat.SB_PROP, Mat.SB_PROP);

        // blade stations: radius, chord width and pitch
        float[] r = {0.18f, 0.55f, 0.95f, 1.3f, 1.52f, 1.6f};
        float[] wid = {0.22f, 0.5f, 0.62f, 0.56f, 0.4f, 0.12f};
        float[] pitch = {16, 14, 12, 10, 9, 8};
        float th = 0.035f;
        // Two blades, 180 degrees apart, each with five segments between the six stations.
        for (int blade = 0; blade < 2; blade++) {
            b.push().rotateY(blade * 180f);
            for (int i = 0; i < r.length - 1; i++) {
                float[][] c = new float[8][];
                for (int k = 0; k < 8; k++) {
                    // Corner index bits: bit 2 picks the outer station, bit 0 the leading or
                    // trailing edge, bit 1 the upper or lower surface.
                    int st = (k & 4) != 0 ? i + 1 : i;
                    float half = wid[st] / 2;
                    float lead = (k & 1) != 0 ? half : -half;
                    double ph = Math.toRadians(pitch[st]);
                    // Pitch tilts the chord, and th adds half the thickness. At station 2 the
                    // leading edge is 0.31 * sin 12° ≈ 0.064, ±0.035.
                    float y = (float) (lead * Math.sin(ph)) + ((k & 2) != 0 ? th : -th);
                    // Sweeps the blade back by up to 0.06 at the tip. Station 2 gives 0.31 * cos
                    // 12° - 0.024 ≈ 0.279.
                    float z = (float) (lead * Math.cos(ph)) - 0.06f * (st / 5f);
                    c[k] = new float[]{r[st], y, z};
                }
                // reorder corners into the hexa vertex layout
                float[][] h = new float[8][];
                for (int k = 0; k < 8; k++) {
                    int a = (k & 1), lo = (k >> 1) & 1, s = (k >> 2) & 1;
                    // Swaps bits 0 and 2 so that bit 0 is radius along X, bit 1 is thickness along
                    // Y and bit 2 is chord along Z. This matches the x, y, z corner order of the
                    // body arm's hexa.
                    h[s | (lo << 1) | (a << 2)] = c[k];
                }
                // The tip cap is only given on the last segment and the root cap only on the
                // first, so the joints between segments get no faces.
                b.hexa(h, i == r.length - 2 ? Mat.SB_PROP : null,
                        i == 0 ? Mat.SB_PROP : null, Mat.SB_PROP, Mat.SB_PROP,
                        Mat.SB_PROP, Mat.SB_PROP);
            }
            b.pop();
        }
        return b.build();
    }
}
