/*
 * Builds the tablet body once, when the class loads, and draws it with an optional cover over the
 * screen. The body stacks a chamfered back shell, a slab, glass and an aluminium frame, then adds
 * a bumper, buttons, a port, a camera bump, a handle and feet. render always draws BODY and the
 * emissive ACCENT strip, and adds SCREEN_OFF only when the screen is off.
 */
package net.solvatro.drones.client.render.model;

import net.solvatro.drones.client.render.mesh.Mat;
import net.solvatro.drones.client.render.mesh.Mesh;
import net.solvatro.drones.client.render.mesh.MeshBuilder;
import net.solvatro.drones.client.render.mesh.MeshSink;

/**
 * Tablet controller model. Width runs along X, depth along Z, the screen faces up (+Y).
 */
public final class TabletModel {

    /**
     * W and H equal the 2 * hx and 2 * hz used in buildBody; the 0.22 bumper outside that is not
     * counted. H is the depth along Z.
     */
    public static final float W = 24.0f;
    public static final float H = 16.0f;
    public static final float BACK = -0.55f; // underside y
    public static final float FRONT = 0.55f; // glass front face y

    // screen window in model space {x0, z0, x1, z1}
    public static final float[] SCREEN = {-10.6f, -6.62f, 10.6f, 6.62f};

    public static final Mesh BODY = buildBody();
    /** Plate drawn over the glass when the screen is off. */
    public static final Mesh SCREEN_OFF = new MeshBuilder()
            .quad(new float[]{SCREEN[0], 0.554f, SCREEN[3]}, new float[]{SCREEN[2], 0.554f, SCREEN[3]},
                    new float[]{SCREEN[2], 0.554f, SCREEN[1]}, new float[]{SCREEN[0], 0.554f, SCREEN[1]},
                    Mat.TAB_SCREEN_OFF).build();

    /** Emissive accent strip on the +X edge. */
    public static final Mesh ACCENT = new MeshBuilder().emissive(true)
            .mat(Mat.TAB_ACCENT)
            .box(12.154f, -0.05f, -4.5f, 12.224f, 0.15f, 4.5f,
                    Mat.TAB_ACCENT, null, null, null, null, null)
            .build();

    private TabletModel() {
    }

    /**
     * @param screenOn whether the screen is lit
     */
    public static void render(MeshSink s, boolean screenOn) {
        s.draw(BODY);
        // The strip spans x 12.154 to 12.224, reaching just past the +X bumper face at 12.22. Only
        // its first face has a material.
        s.draw(ACCENT);
        if (!screenOn) {
            // The cover sits at y 0.554, just above the glass front at 0.55. It covers the SCREEN
            // window (±10.6 by ±6.62), which lies inside the glass edge at ±11.88 by ±7.88.
            s.draw(SCREEN_OFF);
        }
    }

    /**
     * Layers run upward: shell from BACK to -0.10, slab to 0.37, then glass to 0.55 inside a frame
     * that stops lower, at 0.49.
     */
    private static Mesh buildBody() {
        MeshBuilder b = new MeshBuilder();
        float hx = 12.0f; // half-width
        float hz = 8.0f;  // half-depth
        // chamfered back shell
        b.mat(Mat.TAB_SHELL).hexa(new float[][]{
                        {-hx + 0.5f, BACK, -hz + 0.5f}, {hx - 0.5f, BACK, -hz + 0.5f},
                        {-hx, BACK + 0.45f, -hz}, {hx, BACK + 0.45f, -hz},
                        {-hx + 0.5f, BACK, hz - 0.5f}, {hx - 0.5f, BACK, hz - 0.5f},
                        {-hx, BACK + 0.45f, hz}, {hx, BACK + 0.45f, hz}},
                Mat.TAB_SHELL, Mat.TAB_SHELL, null, Mat.TAB_SHELL, Mat.TAB_SHELL, Mat.TAB_SHELL);
        // plate slab
        b.mat(Mat.TAB_SHELL).box(-hx, BACK + 0.45f, -hz, hx, 0.37f, hz,
                Mat.TAB_SHELL, Mat.TAB_SHELL, null, null, Mat.TAB_SHELL, Mat.TAB_SHELL);
        // glass
        b.mat(Mat.TAB_GLASS).box(-hx + 0.12f, 0.37f, -hz + 0.12f,
                hx - 0.12f, FRONT, hz - 0.12f,
                Mat.TAB_GLASS, Mat.TAB_GLASS, Mat.TAB_GLASS, null, Mat.TAB_GLASS, Mat.TAB_GLASS);
        // frame around the glass
        b.mat(Mat.ALUMINIUM).box(-hx, 0.37f, -hz,
                hx, 0.49f, -hz + 0.12f,
                null, null, Mat.ALUMINIUM, null, null, Mat.ALUMINIUM);
        // The front and back frame bars span the full width; the side bars below fit between them,
        // so the corners are covered once.
        b.mat(Mat.ALUMINIUM).box(-hx, 0.37f, hz - 0.12f,
                hx, 0.49f, hz,
                null, null, Mat.ALUMINIUM, null, Mat.ALUMINIUM, null);
        b.mat(Mat.ALUMINIUM).box(-hx, 0.37f, -hz + 0.12f,
                -hx + 0.12f, 0.49f, hz - 0.12f,
                null, Mat.ALUMINIUM, Mat.ALUMINIUM, null, null, null);
        b.mat(Mat.ALUMINIUM).box(hx - 0.12f, 0.37f, -hz + 0.12f,
                hx, 0.49f, hz - 0.12f,
                Mat.ALUMINIUM, null, Mat.ALUMINIUM, null, null, null);
        // front camera and sensor on the glass
        b.mat(Mat.LENS).box(-0.18f, FRONT, hz - 0.85f,
                0.18f, 0.56f, hz - 0.49f,
                null, null, Mat.LENS, null, null, null);
        // Both camera and sensor rise from FRONT to 0.56, just above the screen-off plate.
        b.mat(Mat.BLACK).box(0.6f, FRONT, hz - 0.75f,
                0.85f, 0.56f, hz - 0.6f,
                null, null, Mat.BLACK, null, null, null);

        // ---- bumper ring
        float r = 0.22f;
        // The side bumper bars span only -hz to hz. The front and back bars span the full width
        // including r, so they close the corners.
        b.mat(Mat.TAB_BUMPER).box(-hx - r, -0.4f, -hz,
                -hx, 0.45000002f, hz, Mat.TAB_BUMPER, Mat.TAB_BUMPER, Mat.TAB_BUMPER, Mat.TAB_BUMPER, null, null);
        b.mat(Mat.TAB_BUMPER).box(hx, -0.4f, -hz,
                hx + r, 0.45000002f, hz, Mat.TAB_BUMPER, Mat.TAB_BUMPER, Mat.TAB_BUMPER, Mat.TAB_BUMPER, null, null);
        b.mat(Mat.TAB_BUMPER).box(-hx - r, -0.4f, -hz - r,
                hx + r, 0.45000002f, -hz, Mat.TAB_BUMPER, Mat.TAB_BUMPER, Mat.TAB_BUMPER, Mat.TAB_BUMPER, Mat.TAB_BUMPER, Mat.TAB_BUMPER);
        b.mat(Mat.TAB_BUMPER).box(-hx - r, -0.4f, hz,
                hx + r, 0.45000002f, hz + r, Mat.TAB_BUMPER, Mat.TAB_BUMPER, Mat.TAB_BUMPER, Mat.TAB_BUMPER, Mat.TAB_BUMPER, Mat.TAB_BUMPER);
        // two buttons on the +Z edge
        b.mat(Mat.ALUMINIUM).box(hx - 5.2f, -0.18f, hz + r, hx - 4.1f, 0.18f, hz + r + 0.16f);
        b.mat(Mat.ALUMINIUM).box(hx - 8.4f, -0.18f, hz + r, hx - 6.2f, 0.18f, hz + r + 0.14f);
        // port on the -Z edge
        b.mat(Mat.TAB_BUMPER).box(-1.1f, -0.25f, -hz - r - 0.08f,
                1.1f, 0.25f, -hz - r);
        // A 0.01-thick dark face in front of the port block, with only its outermost face set.
        b.mat(Mat.SLOT_DARK).box(-0.55f, -0.1f, -hz - r - 0.09f,
                0.55f, 0.1f, -hz - r - 0.08f, null, null, null, null, null, Mat.SLOT_DARK);
        // ---- rear camera bump with two lenses and a flash
        b.mat(Mat.TAB_BUMPER).box(-hx + 1.6f, -0.77f, hz - 4.2f,
                -hx + 4.6f, BACK, hz - 1.6f, Mat.TAB_BUMPER, Mat.TAB_BUMPER, null, Mat.TAB_BUMPER, Mat.TAB_BUMPER, Mat.TAB_BUMPER);
        // Each entry is {x, z, radius}. The flip turns the cylinder so it hangs 0.08 below the
        // bump floor at -0.77.
        for (float[] c : new float[][]{{-hx + 2.4f, hz - 2.4f, 0.55f}, {-hx + 3.8f, hz - 2.4f, 0.42f}}) {
            b.push().translate(c[0], -0.77f, c[1]).rotateX(180);
            b.mat(Mat.LENS).cylinder(c[2], 0, 0.08f, 14, Mat.BLACK, Mat.LENS);
            b.pop();
        }
        // The flash sits 0.02 below the bump, between the two lenses.
        b.mat(Mat.WHITE_LED).box(-hx + 2.9f, -0.79f, hz - 3.75f,
                -hx + 3.3f, -0.77f, hz - 3.4f, null, null, null, Mat.WHITE_LED, null, null);
        // ---- handle on the back: two mounts and a bar between them
        float sx0 = -6.5f;
        float sx1 = 6.5f;
        // The mounts run from -0.9 up to the underside at BACK, centred at x = ±6.5.
        for (float sx : new float[]{sx0, sx1}) {
            b.mat(Mat.TAB_BUMPER).box(sx - 0.9f, -0.9f, -1.6f, sx + 0.9f, BACK, 1.6f);
        }
        // The bar hangs at y -1.6 to -1.4 between the mounts. The two uprights below join it to
        // the mounts between y -1.45 and -0.9.
        b.mat(Mat.GRIP).box(sx0 + 0.6f, -1.5999999f, -1.45f, sx1 - 0.6f, -1.4000001f, 1.45f);
        b.mat(Mat.GRIP).box(sx0 - 0.1f, -1.45f, -1.45f, sx0 + 0.6f, -0.9f, 1.45f);
        b.mat(Mat.GRIP).box(sx1 - 0.6f, -1.45f, -1.45f, sx1 + 0.1f, -0.9f, 1.45f);
        // corner feet
        b.mat(Mat.STEEL);
        // Each foot sits 1.1 in from a corner and is flipped to stand 0.04 below BACK.
        for (float[] corner : new float[][]{{-hx + 1.1f, -hz + 1.1f}, {-hx + 1.1f, hz - 1.1f},
                {hx - 1.1f, -hz + 1.1f}, {hx - 1.1f, hz - 1.1f}}) {
            b.push().translate(corner[0], BACK, corner[1])
                    .rotateX(180).cylinder(0.22f, 0, 0.04f, 8, Mat.STEEL, Mat.STEEL).pop();
        }
        return b.build();
    }
}
