package net.solvatro.drones.client.render.model;

import net.solvatro.drones.client.render.mesh.Mat;
import net.solvatro.drones.client.render.mesh.Mesh;
import net.solvatro.drones.client.render.mesh.MeshBuilder;

/**
 * The power cables: extension leads, branch units, coupling nuts and a
 * plug of shaped rings.
 */
public final class CableModel {

    private CableModel() {}

    public static final float RADIUS = 0.55f;
    private static final int SIDES = 8;

    // --- Plug ------------------------------------------------------------

    public static final float PLUG_LENGTH = 2.5f;

    public static final Mesh PLUG = buildPlug();

    // Outlet roots on the branch block and their yaw, in degrees.
    private static final float[][] OUTLET_START = {
        {0, 0f, 2.75f}, {-0.75f, 0f, 2.55f}, {0.75f, 0f, 2.55f},
    };
    private static final float[] OUTLET_ANGLE = {0f, -40f, 40f};
    private static final float OUTLET_LENGTH = 1.3f;

    /** Model-space end of outlet k, for attaching leads. */
    public static float[] outletTip(int k) {
        // Yaw 0 points along +z; sin feeds x and cos feeds z. For k = 1 (-40°) the tip is about
        // (-1.59, 0, 3.55). A k outside 0 to 2 throws.
        double r = Math.toRadians(OUTLET_ANGLE[k]);
        float[] s = OUTLET_START[k];
        return new float[] {
            (float) (s[0] + Math.sin(r) * OUTLET_LENGTH), s[1],
            (float) (s[2] + Math.cos(r) * OUTLET_LENGTH),
        };
    }

    /**
     * Unit vector with the same yaw as outletTip, so a lead leaves along its outlet.
     */
    public static float[] outletDir(int k) {
        double r = Math.toRadians(OUTLET_ANGLE[k]);
        return new float[] {(float) Math.sin(r), 0f, (float) Math.cos(r)};
    }

    // --- Branch units ----------------------------------------------------

    /**
     * Outlets used by each branch unit: two for {@link #BRANCH2}, three for
     * {@link #BRANCH3}.
     */
    public static final int[][] BRANCH_OUTLETS = {{1, 2}, {0, 1, 2}};

    /**
     * Static fields initialise in textual order. These must stay below OUTLET_START, OUTLET_ANGLE
     * and BRANCH_OUTLETS, which buildBranch reads, or those would still be null.
     */
    public static final Mesh BRANCH2 = buildBranch(BRANCH_OUTLETS[0]);
    public static final Mesh BRANCH3 = buildBranch(BRANCH_OUTLETS[1]);

    // --- Extension coil --------------------------------------------------

    public static final Mesh COIL = buildCoil();

    // --- Generic tube sweeper --------------------------------------------

    /**
     * Sweeps a cable-radius tube along a polyline into a mesh of its own.
     */
    public static Mesh tubeMesh(float[][] pts) {
        MeshBuilder mb = new MeshBuilder();
        tube(mb, pts, RADIUS, Mat.CABLE);
        return mb.build();
    }

    /**
     * SIDES quads per segment and open ends. Fewer than two points give no quads.
     */
    public static void tube(MeshBuilder b, float[][] pts, float r, Mat mat) {
        float[][][] rings = new float[pts.length][][];
        float[] prevN = null;
        for (int i = 0; i < pts.length; i++) {
            float[] t = tangent(pts, i);
            // Any normal perpendicular to the tangent; carried forward so the
            // section does not roll.
            float[] ref = prevN != null ? prevN
                : Math.abs(t[1]) > 0.9f ? new float[] {1, 0, 0} : new float[] {0, 1, 0};
            // (t × ref) × t drops the part of ref along t, keeping the previous normal as closely
            // as possible while staying perpendicular.
            float[] n = normalize(cross(cross(t, ref), t));
            // The first ring uses t × ref directly, which is already perpendicular to t.
            if (prevN == null) n = normalize(cross(t, ref));
            prevN = n;
            float[] bin = cross(t, n);

            rings[i] = new float[SIDES][];
            for (int s = 0; s < SIDES; s++) {
                double a = 2 * Math.PI * s / SIDES;
                float ca = (float) Math.cos(a) * r;
                float sa = (float) Math.sin(a) * r;
                rings[i][s] = new float[] {
                    pts[i][0] + n[0] * ca + bin[0] * sa,
                    pts[i][1] + n[1] * ca + bin[1] * sa,
                    pts[i][2] + n[2] * ca + bin[2] * sa,
                };
            }
        }
        for (int i = 0; i + 1 < pts.length; i++)
            for (int s = 0; s < SIDES; s++) {
                // Wraps the last side back to side 0 so the tube closes around.
                int s1 = (s + 1) % SIDES;
                b.quad(rings[i][s], rings[i][s1], rings[i + 1][s1], rings[i + 1][s], mat);
            }
    }

    // --- Parts -------------------------------------------------------------
    private static void couplingNut(MeshBuilder b) {
        // A fluted nut riding the sheath; shared by plug and branch units.
        b.push().rotateX(90);
        b.mat(Mat.STEEL).cylinder(1.12f, 0.2f, 0.95f, 16, Mat.STEEL, Mat.STEEL);
        b.pop();
        // 16 steps of 22.5° make a full 360°, so the count and the step must change together.
        for (int s = 0; s < 16; s++)
            b.push().rotateZ(s * 22.5f)
             .mat(Mat.ALUMINIUM).box(-0.06f, 1.08f, 0.3f, 0.06f, 1.17f, 0.85f)
             .pop();
    }

    private static Mesh buildBranch(int[] outlets) {
        // A split block on the lead, feeding several outlets.
        MeshBuilder b = new MeshBuilder();
        couplingNut(b);
        b.mat(Mat.RUBBER).box(-1.3f, -0.8f, 0.95f, 1.3f, 0.8f, 2.85f);
        b.mat(Mat.GUNMETAL).box(-1.32f, -0.3f, 1.4f, 1.32f, 0.3f, 2.4f,
                Mat.GUNMETAL, Mat.GUNMETAL, null, null, null, null);
        // One boot per outlet, laid along it.
        for (int k : outlets) {
            float[] s = OUTLET_START[k];
            b.push().translate(s[0], s[1], s[2])
                    .rotateY(OUTLET_ANGLE[k]).rotateX(90);
            // Boots run from 0 to OUTLET_LENGTH, the same length outletTip adds, so a lead
            // attached at the tip meets the boot's end.
            b.frustum(0.62f, 0.60f, 0f, OUTLET_LENGTH, 10,
                Mat.RUBBER, null, Mat.RUBBER);
            b.pop();
        }
        return b.build();
    }

    private static Mesh buildPlug() {
        // A metal barrel behind the coupling nut, then a rubber face and a
        // tapering strain relief.
        MeshBuilder b = new MeshBuilder();
        couplingNut(b);
        b.push().rotateX(90);
        b.frustum(0.95f, 0.85f, 0.95f, 1.45f, 14, Mat.GUNMETAL, Mat.GUNMETAL, null);
        b.frustum(0.82f, 0.74f, 1.45f, 1.6f, 12, Mat.RUBBER, Mat.RUBBER, null);
        // Four ribbed rings narrowing towards the lead; only the last is capped.
        float prev = 0.74f, z0 = 1.6f;
        for (int s = 0; s < 4; s++) {
            // Each ring closes a growing fraction of the gap to 0.61 and lands on it at s = 3. The
            // radii are about 0.708, 0.659, 0.622 and 0.61.
            float r1 = prev + (0.61f - prev) * (s + 1) / 4f;
            // Four steps of 0.225 from 1.6 end at 2.5, which is PLUG_LENGTH.
            float z1 = z0 + 0.225f;
            // Starting each ring 0.05 wider than the last one ended gives the ribbed step.
            b.frustum(prev + 0.05f, r1, z0, z1, 10, Mat.RUBBER, null,
                s == 3 ? Mat.RUBBER : null);
            prev = r1; z0 = z1;
        }
        b.pop();
        return b.build();
    }

    private static Mesh buildCoil() {
        // A loose coil of cable rising in slightly uneven turns.
        MeshBuilder b = new MeshBuilder();
        int turns = 4, steps = 20;
        // turns * steps + 1 points, so the last point lands exactly on a full turn.
        float[][] pts = new float[turns * steps + 1][];
        for (int i = 0; i < pts.length; i++) {
            double a = 2 * Math.PI * i / steps;
            // sin takes the raw index. The wobble is zero at every full turn, so those points sit
            // on radius 4.2.
            float r = 4.2f + (i % steps == 0 ? 0f : 0.15f * (float) Math.sin(i));
            // Rises 0.045 per point, from y 1.0 to 4.6 over 80 steps.
            pts[i] = new float[] {(float) Math.cos(a) * r, 1.0f + i * 0.045f, (float) Math.sin(a) * r};
        }
        tube(b, pts, 0.75f, Mat.CABLE);
        // The plug at its free end.
        float[] tip = pts[pts.length - 1];
        b.push().translate(tip[0], tip[1], tip[2]).rotateY(90).rotateX(20)
            .scale(1.3f, 1.3f, 1.3f);
        b.mat(Mat.STEEL).box(-0.9f, -0.9f, -0.2f, 0.9f, 0.9f, 0.3f);
        b.mat(Mat.RUBBER).box(-0.7f, -0.7f, 0.3f, 0.7f, 0.7f, 1.6f);
        b.pop();
        return b.build();
    }

    // --- math ------------------------------------------------------------

    private static float[] tangent(float[][] p, int i) {
        // End points clamp the index, so the tangent there is a one-sided difference.
        float[] a = p[Math.max(0, i - 1)];
        float[] c = p[Math.min(p.length - 1, i + 1)];
        return normalize(new float[] {c[0] - a[0], c[1] - a[1], c[2] - a[2]});
    }

    private static float[] cross(float[] a, float[] b) {
        return new float[] {
            a[1] * b[2] - a[2] * b[1],
            a[2] * b[0] - a[0] * b[2],
            a[0] * b[1] - a[1] * b[0]};
    }

    private static float[] normalize(float[] v) {
        float l = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // Zero-length vectors, such as a tangent between repeated points, fall back to +y instead
        // of dividing by almost zero.
        return l < 1e-6f ? new float[] {0, 1, 0} : new float[] {v[0] / l, v[1] / l, v[2] / l};
    }
}
