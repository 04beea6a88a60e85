package net.solvatro.drones.client.render.mesh;

import java.util.Arrays;
import java.util.function.ToIntFunction;

/**
 * Baked quad data. Immutable so a Mesh can be cached per model and
 * re-emitted to any sink. Each quad takes {@link #STRIDE} floats, starting
 * with four vertices of five floats whose first three are the position.
 */
public final class Mesh {

    /**
     * Four vertices of five floats fill the first 20 floats of each quad. This class never reads
     * the last four as positions.
     */
    public static final int STRIDE = 24;
    /** Flag bit marking emissive quads. */
    public static final int FLAG_EMISSIVE = 1;
    public static final Mesh EMPTY = new Mesh(new float[0]);

    private final float[] data;

    /**
     * Keeps the array as given, so whoever builds it must not write into it afterwards.
     */
    Mesh(float[] data) {
        this.data = data;
    }

    /**
     * Splits a mesh into one per part by each quad's centroid, preserving
     * relative order. A quad whose part index lands outside
     * {@code [0, parts)} is dropped.
     *
     * @param parts number of output meshes
     * @param partOf maps a quad centroid {@code {x, y, z}} to its part index;
     *               return {@code parts} or {@code -1} to drop the quad
     * @return {@code parts} meshes
     */
    public Mesh[] split(int parts, ToIntFunction<float[]> partOf) {
        // Each part buffer is as long as the whole mesh, so any split fits. They are trimmed to
        // their used length below.
        float[][] out = new float[parts][data.length];
        int[] len = new int[parts];
        float[] c = new float[3];
        for (int q = 0; q < quadCount(); q++) {
            int o = q * STRIDE;
            // Vertex positions start at offsets 0, 5, 10 and 15 within the quad.
            c[0] = (data[o] + data[o + 5] + data[o + 10] + data[o + 15]) / 4f;
            c[1] = (data[o + 1] + data[o + 6] + data[o + 11] + data[o + 16]) / 4f;
            c[2] = (data[o + 2] + data[o + 7] + data[o + 12] + data[o + 17]) / 4f;
            // The same array is reused for every quad, so partOf must not keep it.
            int p = partOf.applyAsInt(c);
            if (p < 0 || p >= parts) {
                continue;
            }
            System.arraycopy(data, o, out[p], len[p], STRIDE);
            len[p] += STRIDE;
        }
        Mesh[] meshes = new Mesh[parts];
        for (int p = 0; p < parts; p++) {
            meshes[p] = new Mesh(Arrays.copyOf(out[p], len[p]));
        }
        return meshes;
    }

    /**
     * Raw vertex data, quad-aligned, in model-local coordinates.
     */
    public float[] data() {
        // Returns the backing array, so writing into it changes every user of this mesh.
        return data;
    }

    /**
     * Number of quads.
     */
    public int quadCount() {
        // Floats past the last whole quad are ignored.
        return data.length / STRIDE;
    }

    /**
     * Axis-aligned model-local bounds as {@code [minX, minY, minZ, maxX, maxY,
     * maxZ]}; an empty mesh yields zeros {@code (0, 0, 0, 0, 0, 0)}.
     */
    public float[] bounds() {
        if (data.length == 0) {
            return new float[6];
        }
        // Extreme sentinels, so the first vertex replaces every entry.
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int q = 0; q < quadCount(); q++) {
            for (int v = 0; v < 4; v++) {
                int o = q * STRIDE + v * 5;
                for (int k = 0; k < 3; k++) {
                    b[k] = Math.min(b[k], data[o + k]);
                    b[k + 3] = Math.max(b[k + 3], data[o + k]);
                }
            }
        }
        return b;
    }
}
