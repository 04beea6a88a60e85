package net.solvatro.drones.client.render.model;

import net.solvatro.drones.client.render.mesh.Mat;
import net.solvatro.drones.client.render.mesh.Mesh;
import net.solvatro.drones.client.render.mesh.MeshBuilder;
import net.solvatro.drones.client.render.mesh.MeshSink;

/**
 * The C4 brick: a chamfered putty block, a translucent wrapping film with
 * gathered ends, and a label band around the middle.
 */
public final class C4Model {

    private C4Model() {}

    /** Body envelope. */
    public static final float LENGTH = 14f;
    public static final float WIDTH = 6.2f;
    public static final float HEIGHT = 4.2f;

    public static final Mesh PUTTY = buildPutty();
    public static final Mesh FILM = buildFilm();
    public static final Mesh LABEL = buildLabel();

    /** Draws the putty and label, then the film on the translucent layer. */
    public static void render(MeshSink s) {
        s.draw(PUTTY);
        s.draw(LABEL);
        // The film goes last and on the translucent layer so the putty and label stay visible
        // through it.
        s.draw(FILM, MeshSink.Layer.TRANSLUCENT, 1f);
    }

    private static Mesh buildPutty() {
        MeshBuilder b = new MeshBuilder().mat(Mat.C4_PUTTY);
        // The body is a stack of rings, each inset from the envelope by its
        // own amount: a chamfered base, straight sides and a softened top.
        float hx = 7f;
        // Half of LENGTH and WIDTH: the envelope spans x -7 to 7 and z -3.1 to 3.1.
        float hz = 3.1f;
        // ys and in must stay the same length. The last ring sits at HEIGHT and is inset 0.55 on
        // every side.
        float[] ys = {0f, 0.35f, 3.6499999f, 4.0499997f, HEIGHT};
        float[] in = {0.32f, 0.04f, 0f, 0.18f, 0.55f}; // inset of each ring from the envelope
        // Segment k joins ring k to ring k + 1, so five rings give four segments.
        for (int k = 0; k < ys.length - 1; k++) {
            float a = in[k], c = in[k + 1];
            // Two opposite upper corners sag a little, so the block does not
            // read as machined.
            float sag0 = (k + 1) >= 3 ? 0.06f : 0f;
            b.hexa(new float[][] {
                {-hx + a, ys[k], -hz + a}, {hx - a, ys[k], -hz + a},
                {-hx + c, ys[k + 1] - sag0, -hz + c}, {hx - c, ys[k + 1], -hz + c},
                {-hx + a, ys[k], hz - a}, {hx - a, ys[k], hz - a},
                {-hx + c, ys[k + 1], hz - c}, {hx - c, ys[k + 1] - sag0, hz - c},
            }, Mat.C4_PUTTY, Mat.C4_PUTTY,
                // Only the outermost segments get top and bottom caps.
                k == ys.length - 2 ? Mat.C4_PUTTY : null,
                k == 0 ? Mat.C4_PUTTY : null,
                Mat.C4_PUTTY, Mat.C4_PUTTY);
        }
        // A thin raised patch on the top face.
        b.mat(Mat.C4_PUTTY).box(2.4f, 4.18f, -1.4f, 3.5f, 4.2f, -0.4f,
                null, null, Mat.C4_PUTTY, null, null, null);
        return b.build();
    }

    private static Mesh buildFilm() {
        MeshBuilder b = new MeshBuilder().mat(Mat.C4_FILM);
        // A slightly oversized shell around the putty, gathered at both ends.
        float hx = 7.12f;
        // 0.12 and 0.1 beyond the putty's half-extents, 0.04 below its base and 0.1 above its top,
        // so the film clears the putty.
        float hz = 3.1999998f;
        b.box(-hx, -0.04f, -hz, hx, 4.2999997f, hz);
        for (float side : new float[] {1f, -1f}) {
            // For side 1 the gathered end is centred at x 7.37 and spans 7.12 to 7.62, starting at
            // the shell's end face.
            b.push().translate(side * (hx + 0.25f), 2.1f, 0f);
            b.box(-0.25f, -1.1f, -1.4f, 0.25f, 1.1f, 1.4f);
            b.pop();
        }
        return b.build();
    }

    private static Mesh buildLabel() {
        MeshBuilder b = new MeshBuilder();
        // A band around the middle, printed on top and plain olive elsewhere.
        float hz = 3.1599998f;
        float w = 2.8f;
        b.box(-w, -0.06f, -hz, w, 4.2599998f, hz, null, null, Mat.C4_LABEL, Mat.OLIVE, Mat.OLIVE, Mat.OLIVE);
        return b.build();
    }

}
