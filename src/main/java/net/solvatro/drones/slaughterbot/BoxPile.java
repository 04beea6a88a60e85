package net.solvatro.drones.slaughterbot;

import java.util.Random;

/**
 * The layout of the loose pile of units inside the Slaughterbots' Box. Positions are
 * in model pixels (0..16 on each axis).
 */
public final class BoxPile {
    private BoxPile() {}

    /** Units per layer. */
    public static final int UNITS_PER_LAYER = 32;
    /** Number of layers. */
    public static final int LAYERS = 4;
    /**
     * 32 × 4 = 128 units in a full box.
     */
    public static final int CAPACITY = UNITS_PER_LAYER * LAYERS;
    /** Units rendered per layer. */
    public static final int VISUAL_PER_LAYER = 40;

    // Interior bounds of the box.
    public static final float IN_X0 = 1.55F, IN_X1 = 14.45F;
    public static final float IN_Z0 = 4.25F, IN_Z1 = 11.75F;
    /** Height of the bottom layer, and the height of each layer. */
    public static final float FLOOR   = 0.95F;
    public static final float LAYER_H = 1.05F;

    /** Position and rotation of one rendered unit. */
    public record Slot(float x, float y, float z, float yaw, float pitch, float roll) {}

    private static final Slot[][] SLOTS = build();

    public static int layersFor(int count) {
        // This is a ceiling division capped at LAYERS. For example, 33 units give 2 layers, and
        // anything above 128 still gives 4.
        return count <= 0 ? 0 : Math.min(LAYERS, (count + UNITS_PER_LAYER - 1) / UNITS_PER_LAYER);
    }

    /** Units launched at once: at most one layer. */
    public static int launchSize(int count) {
        return Math.min(UNITS_PER_LAYER, count);
    }

    public static Slot slot(int layer, int i) {
        // Neither index is checked: layer must be 0..3 and i must be 0..VISUAL_PER_LAYER - 1.
        return SLOTS[layer][i];
    }

    /** Maps the k-th of n units onto one of the rendered slots of a layer. */
    public static int visualFor(int k, int n) {
        // Example with n = 32: k = 0 maps to slot 0, and k = 31 gives 31.5 × 40 / 32 = 39.375, so
        // slot 39. Math.max(1, n) keeps n = 0 from dividing by zero.
        return Math.min(VISUAL_PER_LAYER - 1, (int) ((k + 0.5F) * VISUAL_PER_LAYER / Math.max(1, n)));
    }

    /** Number of rendered slots that are empty once {@code launched} of n units are gone. */
    public static int visualGone(int launched, int n) {
        if (launched <= 0) return 0;
        if (launched >= n) return VISUAL_PER_LAYER;
        // Example: 16 of 32 launched gives visualFor(15, 32) + 1 = 19 + 1 = 20 empty slots.
        return visualFor(launched - 1, n) + 1;
    }

    /**
     * Builds a fixed pseudo-random layout: each layer is a shuffled grid of cells with
     * jitter, and alternate layers are offset by half a cell.
     */
    private static Slot[][] build() {
        Slot[][] out = new Slot[LAYERS][VISUAL_PER_LAYER];
        // A fixed seed gives the same layout on every run. Reordering the calls on r below changes
        // the whole pile.
        Random r = new Random(1369878645L);

        // 8 × 5 must equal VISUAL_PER_LAYER, since every shuffled index from 0 to 39 is turned
        // into one grid cell.
        int cols = 8, rows = 5;
        // A 1.25 margin gives x from 2.8 to 13.2 and z from 5.5 to 10.5, so cells are 1.3 wide and
        // 1.0 deep.
        float x0 = IN_X0 + 1.25F, x1 = IN_X1 - 1.25F;
        float z0 = IN_Z0 + 1.25F, z1 = IN_Z1 - 1.25F;
        float cw = (x1 - x0) / cols, ch = (z1 - z0) / rows;

        for (int layer = 0; layer < LAYERS; layer++) {
            int[] order = new int[VISUAL_PER_LAYER];
            for (int i = 0; i < order.length; i++) order[i] = i;
            for (int i = order.length - 1; i > 0; i--) { // Fisher-Yates shuffle
                int j = r.nextInt(i + 1); int t = order[i]; order[i] = order[j]; order[j] = t;
            }
            // Odd layers sit a half-cell over.
            float ox = (layer % 2) * cw * 0.5F, oz = (layer % 2) * ch * 0.5F;
            for (int i = 0; i < VISUAL_PER_LAYER; i++) {
                int cell = order[i];
                int cx = cell % cols, cz = cell / cols;
                // The last column and row are shifted back instead of over, which keeps the
                // half-cell offset inside the grid.
                float x = x0 + (cx + 0.5F) * cw + ox * (cx < cols - 1 ? 1 : -1)
                        + (r.nextFloat() - 0.5F) * cw * 0.9F;
                float z = z0 + (cz + 0.5F) * ch + oz * (cz < rows - 1 ? 1 : -1)
                        + (r.nextFloat() - 0.5F) * ch * 0.9F;
                // Jitter can push a unit past the inner margin, so it is clamped back.
                x = clamp(x, x0, x1);
                z = clamp(z, z0, z1);
                // Each unit sits between 35% and 90% of the way up its layer.
                float y = FLOOR + layer * LAYER_H + LAYER_H * (0.35F + 0.55F * r.nextFloat());
                float yaw = r.nextFloat() * 360F;
                // Some units lie upside down.
                boolean flipped = r.nextFloat() < 0.18F;
                float pitch = (r.nextFloat() - 0.5F) * 70F;
                float roll = (r.nextFloat() - 0.5F) * 60F + (flipped ? 180F : 0F);
                out[layer][i] = new Slot(x, y, z, yaw, pitch, roll);
            }
        }
        return out;
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}
