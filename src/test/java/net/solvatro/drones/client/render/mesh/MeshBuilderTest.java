/*
 * Checks the float layout that MeshBuilder writes into a Mesh. Each quad takes Mesh.STRIDE floats:
 * four corners of five floats (x, y, z, u, v), then a normal at offset 20. The helpers read
 * corners and normals straight out of data() and rebuild the winding cross product. With them the
 * tests prove three things: each face's stored corner order turns the same way as its normal, a
 * mirroring scale leaves faces pointing outward, and texture coordinates fill a fit material's
 * tile or scale by the face's size.
 */
package net.solvatro.drones.client.render.mesh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The geometry rules the models rely on. */
class MeshBuilderTest {

    private static final float E = 1e-5f;
    /**
     * A to D go round the unit square in the z = 0 plane counterclockwise seen from +z, so a quad
     * built from them in this order faces +z.
     */
    private static final float[] A = {0, 0, 0}, B = {1, 0, 0}, C = {1, 1, 0}, D = {0, 1, 0};

    private static float[] normal(Mesh m, int q) {
        float[] d = m.data();
        // The normal follows the four five-float corners, so it starts 4 * 5 = 20 floats into the
        // quad.
        int o = q * Mesh.STRIDE + 20;
        return new float[] {d[o], d[o + 1], d[o + 2]};
    }

    private static float[] corner(Mesh m, int q, int v) {
        float[] d = m.data();
        int o = q * Mesh.STRIDE + v * 5;
        return new float[] {d[o], d[o + 1], d[o + 2]};
    }

    private static float[] centroid(Mesh m, int q) {
        float[] c = new float[3];
        for (int v = 0; v < 4; v++) {
            for (int k = 0; k < 3; k++) {
                // Adding a quarter of each of the four corners gives their mean, the face's
                // centre.
                c[k] += corner(m, q, v)[k] / 4;
            }
        }
        return c;
    }

    /** (b - a) x (c - a) of the stored corners, unnormalised. */
    private static float[] winding(Mesh m, int q) {
        float[] a = corner(m, q, 0), b = corner(m, q, 1), c = corner(m, q, 2);
        float[] u = {b[0] - a[0], b[1] - a[1], b[2] - a[2]}, w = {c[0] - a[0], c[1] - a[1], c[2] - a[2]};
        // A positive dot product of this with the stored normal means the corners run
        // counterclockwise as seen from the side the normal points to.
        return new float[] {u[1] * w[2] - u[2] * w[1], u[2] * w[0] - u[0] * w[2], u[0] * w[1] - u[1] * w[0]};
    }

    private static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    @Test
    void facesKeepTheirOrderAndWindTowardTheirNormals() {
        // One quad plus quad2 gives three faces, so quad2 adds two: the third, at index 2, faces
        // -z and must still wind toward its own normal.
        Mesh quad = new MeshBuilder().quad(A, B, C, D, Mat.STEEL).quad2(A, B, C, D, Mat.STEEL).build();
        assertEquals(3, quad.quadCount());
        assertArrayEquals(B, corner(quad, 0, 1), E);
        assertArrayEquals(new float[] {0, 0, 1}, normal(quad, 0), E);
        assertArrayEquals(new float[] {0, 0, -1}, normal(quad, 2), E);
        assertTrue(dot(winding(quad, 2), normal(quad, 2)) > 0);

        // Only the non-null material slots make faces, and the three kept here come out in slot
        // order facing +x, +y and +z.
        Mesh m = new MeshBuilder().box(0, 0, 0, 1, 2, 3,
                Mat.STEEL, null, Mat.GOLD, null, Mat.BRASS, null).build();
        float[][] normals = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        Mat[] mats = {Mat.STEEL, Mat.GOLD, Mat.BRASS};
        assertEquals(3, m.quadCount());
        for (int q = 0; q < 3; q++) {
            assertArrayEquals(normals[q], normal(m, q), E);
            assertTrue(dot(winding(m, q), normals[q]) > 0);
            // Offset 3 is corner 0's u, which starts at the material's u0, so this shows each face
            // took its own slot's material.
            assertEquals(mats[q].u0(), m.data()[q * Mesh.STRIDE + 3], E);
        }
    }

    @Test
    void mirroredScaleKeepsFacesOutward() {
        // scale(-1, 1, 1) moves the box from x 1..2 to x -2..-1, centre -1.5; mirroring flips
        // handedness, so both the normal direction and the winding are checked per face.
        Mesh m = new MeshBuilder().scale(-1, 1, 1).mat(Mat.STEEL).box(1, 0, 0, 2, 1, 1).build();
        float[] centre = {-1.5f, 0.5f, 0.5f};
        assertEquals(6, m.quadCount());
        for (int q = 0; q < 6; q++) {
            float[] c = centroid(m, q);
            float[] out = {c[0] - centre[0], c[1] - centre[1], c[2] - centre[2]};
            assertTrue(dot(normal(m, q), out) > 0, "face " + q);
            assertTrue(dot(winding(m, q), normal(m, q)) > 0, "face " + q);
        }
    }

    @Test
    void uvsFillAFitCellAndScaleOthersByTheirSize() {
        Mat fit = Mat.BATTERY_LABEL;
        float u0 = fit.u0(), v0 = fit.v0(), t = Mat.TILE;
        Mesh m = new MeshBuilder()
                .quad(A, B, C, D, fit)
                .quad(new float[] {0, 0, 0}, new float[] {4, 0, 0}, new float[] {4, 2, 0},
                        new float[] {0, 2, 0}, Mat.STEEL)
                .build();
        float[] d = m.data();
        // Expected (u, v) for corners A, B, C, D: v is v0 + t at y = 0 and v0 at y = 1, so v runs
        // opposite to y.
        float[] uvs = {u0, v0 + t, u0 + t, v0 + t, u0 + t, v0, u0, v0};
        for (int v = 0; v < 4; v++) {
            assertEquals(uvs[v * 2], d[v * 5 + 3], E);
            assertEquals(uvs[v * 2 + 1], d[v * 5 + 4], E);
        }
        // 4 by 2 units of an 8-unit cell: half its width and a quarter of its height.
        int o = Mesh.STRIDE + 2 * 5;
        assertEquals(Mat.STEEL.u0() + t / 2, d[o + 3], E);
        // The corner at y = 2 gets v0 + t - t * 2 / 8 = v0 + 3t / 4, counted from the same edge
        // where the unit quad's y = 0 gave v0 + t.
        assertEquals(Mat.STEEL.v0() + t * 3 / 4, d[o + 4], E);
    }
}
