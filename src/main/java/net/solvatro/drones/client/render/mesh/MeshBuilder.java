/*
 * Collects quads into a flat float array for a Mesh: each part method builds corner points, put
 * moves them through the current matrix and picks UVs from the material, and emit fixes the
 * winding, works out the normal and writes the record. The matrix stack, current material and
 * emissive flag are builder state read by every later call, so push, pop, mat and emissive must
 * come before the parts they should affect. build copies the written part of the array.
 */
package net.solvatro.drones.client.render.mesh;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Builds a {@link Mesh} from boxes, quads and round parts, each placed through
 * a transform stack. Every call returns the builder so they chain.
 *
 * Quads are counter-clockwise seen from the front and face
 * {@code (b - a) x (c - a)}. Round parts run along +Y around the origin.
 * Face materials of boxes and hexahedra come in +X, -X, +Y, -Y, +Z, -Z order;
 * a null material leaves that face out.
 */
public final class MeshBuilder {

    /** Corners of each hexahedron face, in face order, starting at the face's lower left. */
    private static final int[][] FACES = {
            {5, 1, 3, 7}, {0, 4, 6, 2}, {6, 7, 3, 2}, {0, 1, 5, 4}, {4, 5, 7, 6}, {1, 0, 2, 3}};

    /**
     * Saved copies of m; push stores a copy, so later edits to m leave the saved one intact.
     */
    private final Deque<Matrix4f> stack = new ArrayDeque<>();
    private Matrix4f m = new Matrix4f();
    private Mat mat = Mat.OLIVE;
    private boolean emissive;
    /**
     * Room for 64 quads at first; emit doubles it when full.
     */
    private float[] data = new float[Mesh.STRIDE * 64];
    /**
     * Floats written so far, always a whole number of Mesh.STRIDE records.
     */
    private int len;

    /** Material for later parts that take no materials of their own. */
    public MeshBuilder mat(Mat mat) {
        this.mat = mat;
        return this;
    }

    /** Marks later quads emissive (drawn full-bright). */
    public MeshBuilder emissive(boolean emissive) {
        this.emissive = emissive;
        return this;
    }

    // ---- Transform stack ----

    public MeshBuilder push() {
        stack.push(new Matrix4f(m));
        return this;
    }

    /** Restores the transform of the matching {@link #push}. */
    public MeshBuilder pop() {
        // ArrayDeque.pop throws NoSuchElementException when there is no matching push.
        m = stack.pop();
        return this;
    }

    public MeshBuilder translate(float x, float y, float z) {
        m.translate(x, y, z);
        return this;
    }

    /** Degrees. */
    public MeshBuilder rotateX(float degrees) {
        m.rotateX((float) Math.toRadians(degrees));
        return this;
    }

    /** Degrees. */
    public MeshBuilder rotateY(float degrees) {
        m.rotateY((float) Math.toRadians(degrees));
        return this;
    }

    /** Degrees. */
    public MeshBuilder rotateZ(float degrees) {
        m.rotateZ((float) Math.toRadians(degrees));
        return this;
    }

    /** A mirroring scale (odd number of negative factors) keeps quads facing outward. */
    public MeshBuilder scale(float x, float y, float z) {
        m.scale(x, y, z);
        return this;
    }

    // ---- Parts ----

    /** One-sided quad. */
    public MeshBuilder quad(float[] a, float[] b, float[] c, float[] d, Mat mat) {
        put(a, b, c, d, mat);
        return this;
    }

    /** Quad seen from both sides: the front as given plus a reversed back. */
    public MeshBuilder quad2(float[] a, float[] b, float[] c, float[] d, Mat mat) {
        put(a, b, c, d, mat);
        // Swapping a with b and c with d reverses the winding, so the back faces the other way;
        // there b takes the lower-left UV.
        put(b, a, d, c, mat);
        return this;
    }

    /** Axis-aligned box, every face in the current material. */
    public MeshBuilder box(float x0, float y0, float z0, float x1, float y1, float z1) {
        return box(x0, y0, z0, x1, y1, z1, mat, mat, mat, mat, mat, mat);
    }

    /** Axis-aligned box with per-face materials. */
    public MeshBuilder box(float x0, float y0, float z0, float x1, float y1, float z1,
                           Mat px, Mat nx, Mat py, Mat ny, Mat pz, Mat nz) {
        float[][] c = new float[8][];
        for (int i = 0; i < 8; i++) {
            // Corner i takes x1 when bit 0 is set, y1 for bit 1, z1 for bit 2; e.g. i = 5 (bits 0
            // and 2) gives (x1, y0, z1).
            c[i] = new float[] {(i & 1) != 0 ? x1 : x0, (i & 2) != 0 ? y1 : y0, (i & 4) != 0 ? z1 : z0};
        }
        return hexa(c, px, nx, py, ny, pz, nz);
    }

    /**
     * Box whose top face is inset by {@code ix} on both x sides and {@code iz} on both z sides,
     * every face in the current material.
     */
    public MeshBuilder taperedBox(float x0, float y0, float z0, float x1, float y1, float z1,
                                  float ix, float iz) {
        float[][] c = new float[8][];
        for (int i = 0; i < 8; i++) {
            boolean top = (i & 2) != 0;
            // Only top corners move in; e.g. x0 0, x1 4, ix 1 gives a top spanning x 1 to 3 over a
            // base from 0 to 4.
            float x = (i & 1) != 0 ? x1 - (top ? ix : 0) : x0 + (top ? ix : 0);
            float z = (i & 4) != 0 ? z1 - (top ? iz : 0) : z0 + (top ? iz : 0);
            c[i] = new float[] {x, top ? y1 : y0, z};
        }
        return hexa(c);
    }

    /** Hexahedron in the current material; see the other overload. */
    public MeshBuilder hexa(float[][] c) {
        return hexa(c, mat, mat, mat, mat, mat, mat);
    }

    /**
     * Six-sided solid from 8 corners indexed by bits: bit 0 = +x, bit 1 = top, bit 2 = +z.
     * Corners may coincide; a face that collapses to a line is left out.
     */
    public MeshBuilder hexa(float[][] c, Mat px, Mat nx, Mat py, Mat ny, Mat pz, Mat nz) {
        Mat[] mats = {px, nx, py, ny, pz, nz};
        for (int f = 0; f < 6; f++) {
            if (mats[f] != null) {
                // Example, the +X face {5, 1, 3, 7}: corners (x1,y0,z1), (x1,y0,z0), (x1,y1,z0),
                // (x1,y1,z1), whose (b - a) x (c - a) points along +X.
                int[] k = FACES[f];
                put(c[k[0]], c[k[1]], c[k[2]], c[k[3]], mats[f]);
            }
        }
        return this;
    }

    /** Closed cylinder from {@code y0} to {@code y1} in the current material. */
    public MeshBuilder cylinder(float r, float y0, float y1, int segs) {
        return cylinder(r, y0, y1, segs, mat, mat);
    }

    /** Cylinder from {@code y0} to {@code y1}; {@code caps} closes both ends. */
    public MeshBuilder cylinder(float r, float y0, float y1, int segs, Mat side, Mat caps) {
        return frustum(r, r, y0, y1, segs, side, caps, caps);
    }

    /** Cone section from radius {@code r0} at {@code y0} to {@code r1} at {@code y1}. */
    public MeshBuilder frustum(float r0, float r1, float y0, float y1, int segs,
                               Mat side, Mat bottom, Mat top) {
        // Side band first, then the bottom disc facing down and the top disc facing up; a null
        // material skips that part.
        band(r0, y0, r1, y1, segs, false, side);
        ring(0, r0, y0, segs, true, bottom);
        ring(0, r1, y1, segs, false, top);
        return this;
    }

    /** Pipe between radii {@code ri} and {@code ro}; {@code ends} closes both annular ends. */
    public MeshBuilder tube(float ro, float ri, float y0, float y1, int segs,
                            Mat outer, Mat inner, Mat ends) {
        band(ro, y0, ro, y1, segs, false, outer);
        // The inner band is wound inward so it is seen from inside the hole.
        band(ri, y0, ri, y1, segs, true, inner);
        ring(ri, ro, y0, segs, true, ends);
        ring(ri, ro, y1, segs, false, ends);
        return this;
    }

    /**
     * Flat cylinder from y 0 up to {@code thickness}, closed at both ends. At zero thickness it
     * is a disc seen from above and below.
     */
    public MeshBuilder disc(float r, float thickness, int segs, Mat mat) {
        // At thickness 0 the side quads have no area and emit drops them, leaving the two opposite
        // discs.
        return cylinder(r, 0, thickness, segs, mat, mat);
    }

    /** Copies every quad of {@code mesh} through the current transform, keeping its UVs and flags. */
    public MeshBuilder append(Mesh mesh) {
        float[] src = mesh.data();
        for (int o = 0; o + Mesh.STRIDE <= src.length; o += Mesh.STRIDE) {
            float[][] p = new float[4][];
            float[] uv = new float[8];
            for (int v = 0; v < 4; v++) {
                // Each vertex takes 5 floats, x, y, z, u, v, so vertex v starts at o + v * 5.
                p[v] = Arrays.copyOfRange(src, o + v * 5, o + v * 5 + 3);
                uv[v * 2] = src[o + v * 5 + 3];
                uv[v * 2 + 1] = src[o + v * 5 + 4];
            }
            // Offset 23 holds the flags; the stored normal is not reused, since emit works it out
            // again after the transform.
            emit(place(p), uv, src[o + 23]);
        }
        return this;
    }

    public Mesh build() {
        // Copies only the written floats, so later additions do not change the built mesh.
        return new Mesh(Arrays.copyOf(data, len));
    }

    // ---- Internals ----

    /** Side quads of a round band, facing out (or in). */
    private void band(float r0, float y0, float r1, float y1, int segs, boolean in, Mat mat) {
        if (mat == null) {
            return;
        }
        // Example, segs 4, r 1, y0 0, y1 1, i 0: a (0,0,1), b (1,0,0), c (1,1,0), which faces out
        // along (1,0,1).
        for (int i = 0; i < segs; i++) {
            float[] a = rim(r0, y0, i, segs), b = rim(r0, y0, i + 1, segs);
            float[] c = rim(r1, y1, i + 1, segs), d = rim(r1, y1, i, segs);
            if (in) {
                // Swapping corners in pairs turns the band to face the axis.
                put(b, a, d, c, mat);
            } else {
                put(a, b, c, d, mat);
            }
        }
    }

    /** Flat annulus at {@code y} facing up (or down); an inner radius of 0 gives a disc. */
    private void ring(float ri, float ro, float y, int segs, boolean down, Mat mat) {
        if (mat == null) {
            return;
        }
        for (int i = 0; i < segs; i++) {
            // With ri 0, a and d both sit at the centre; the quad becomes a triangle, which emit
            // keeps.
            float[] a = rim(ri, y, i, segs), b = rim(ro, y, i, segs);
            float[] c = rim(ro, y, i + 1, segs), d = rim(ri, y, i + 1, segs);
            if (down) {
                put(b, a, d, c, mat);
            } else {
                put(a, b, c, d, mat);
            }
        }
    }

    /** Point {@code i} of {@code segs} round the Y axis; point 0 lies on +Z. */
    private static float[] rim(float r, float y, int i, int segs) {
        // Example, segs 4: i 0 gives (0, y, r) and i 1 gives (r, y, 0), so points run from +Z
        // toward +X; i = segs comes back to point 0.
        double t = 2 * Math.PI * i / segs;
        return new float[] {(float) Math.sin(t) * r, y, (float) Math.cos(t) * r};
    }

    /**
     * Adds a quad with UVs in the material's atlas cell: a fit material spans the whole cell,
     * others take a part of it sized by the quad's edges (one cell per
     * {@link Mat#UNITS_PER_TILE} units, at most the whole cell). The first corner takes the
     * cell's lower left.
     */
    private void put(float[] a, float[] b, float[] c, float[] d, Mat mat) {
        float[][] w = place(new float[][] {a, b, c, d});
        float su = 1, sv = 1;
        if (!mat.fit) {
            // su is the longer of the two a-b and d-c edges over UNITS_PER_TILE, capped at 1; an
            // edge of half UNITS_PER_TILE takes half the cell's width.
            su = Math.min(1, Math.max(dist(w[0], w[1]), dist(w[3], w[2])) / Mat.UNITS_PER_TILE);
            sv = Math.min(1, Math.max(dist(w[0], w[3]), dist(w[1], w[2])) / Mat.UNITS_PER_TILE);
        }
        // v1 is the cell's bottom edge, so the first corner gets (u0, v1), the lower left, and the
        // fourth (u0, v0).
        float u0 = mat.u0(), v1 = mat.v0() + Mat.TILE;
        float u1 = u0 + su * Mat.TILE, v0 = v1 - sv * Mat.TILE;
        // The emissive flag is read here, so it affects only quads put after the emissive call;
        // append keeps its source flags instead.
        emit(w, new float[] {u0, v1, u1, v1, u1, v0, u0, v0}, emissive ? Mesh.FLAG_EMISSIVE : 0);
    }

    /** The corners through the current transform. */
    private float[][] place(float[][] p) {
        float[][] w = new float[4][];
        for (int v = 0; v < 4; v++) {
            Vector3f t = m.transformPosition(new Vector3f(p[v][0], p[v][1], p[v][2]));
            w[v] = new float[] {t.x, t.y, t.z};
        }
        return w;
    }

    /**
     * Writes a transformed quad. A mirroring transform reverses the corner order so the quad
     * still winds counter-clockwise from the front. The normal is taken from the diagonals,
     * which matches {@code (b - a) x (c - a)} for a flat quad and survives two coinciding
     * corners; a quad with no area is dropped.
     */
    private void emit(float[][] w, float[] uv, float flags) {
        // A negative determinant means an odd number of mirrored axes; the order 0, 3, 2, 1 keeps
        // corner 0 first but reverses the winding.
        int[] order = m.determinant3x3() < 0 ? new int[] {0, 3, 2, 1} : new int[] {0, 1, 2, 3};
        float[] a = w[order[0]], b = w[order[1]], c = w[order[2]], d = w[order[3]];
        // For a flat quad this diagonal cross product points like (b - a) x (c - a), and its
        // length is twice the quad's area.
        Vector3f n = new Vector3f(c[0] - a[0], c[1] - a[1], c[2] - a[2])
                .cross(d[0] - b[0], d[1] - b[1], d[2] - b[2]);
        float area = n.length();
        // Reached by a zero-thickness side or a face collapsed to a line.
        if (area < 1e-9f) {
            return;
        }
        n.div(area);
        // One doubling always suffices, because data never holds fewer than 64 records of room.
        if (len + Mesh.STRIDE > data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        for (int v = 0; v < 4; v++) {
            int k = order[v];
            System.arraycopy(w[k], 0, data, len + v * 5, 3);
            data[len + v * 5 + 3] = uv[k * 2];
            data[len + v * 5 + 4] = uv[k * 2 + 1];
        }
        // After the four vertices come the normal at offsets 20 to 22 and the flags at 23.
        data[len + 20] = n.x;
        data[len + 21] = n.y;
        data[len + 22] = n.z;
        data[len + 23] = flags;
        len += Mesh.STRIDE;
    }

    private static float dist(float[] a, float[] b) {
        float dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
