package net.solvatro.drones.client.render.model;

import net.solvatro.drones.client.render.mesh.Mat;
import net.solvatro.drones.client.render.mesh.Mesh;
import net.solvatro.drones.client.render.mesh.MeshBuilder;
import net.solvatro.drones.client.render.mesh.MeshSink;

/**
 * Battery pack: slab body, connector with gold contact pads, and a
 * four-segment charge gauge.
 */
public final class BatteryModel {

    /** Footprint — full width. */
    public static final float WIDTH = 3.6F;
    /** Footprint — height. */
    public static final float HEIGHT = 2.0F;
    /** Footprint — front-to-back length. */
    public static final float LENGTH = 5.4F;

    /** The pack mesh. */
    public static final Mesh MESH = build();
    /** Indexed by the number of lit segments, 0..4. */
    private static final Mesh[] GAUGE = buildGauge();

    private BatteryModel() {}

    /**
     * Emits the pack plus the gauge for a 0..1 charge fraction.
     *
     * @param sink      the sink
     * @param charge    0..1
     * @param gaugeLit  whether the gauge LEDs are drawn
     */
    public static void render(MeshSink sink, float charge, boolean gaugeLit) {
        sink.draw(MESH);
        if (gaugeLit) {
            // Any charge above zero lights at least one segment
            int lit = charge <= 0.001F ? 0 : Math.max(1, Math.min(4, (int) Math.ceil(charge * 4 - 0.0001)));
            sink.draw(GAUGE[lit]);
        }
    }

    // ---- Construction ----

    private static Mesh build() {
        // Half extents: the body is centred on X and Z and rests on y = 0.
        float hx = WIDTH / 2, hz = LENGTH / 2;
        MeshBuilder b = new MeshBuilder();
        // Body
        b.box(-hx, 0, -hz, hx, HEIGHT, hz,
                Mat.BATTERY, Mat.BATTERY, Mat.BATTERY, Mat.BATTERY, Mat.CHARGER, Mat.BATTERY);
        // Top label
        float ly = HEIGHT + 0.01F;
        // The label sits 0.01 above the top face so it does not share a plane with it.
        b.quad(new float[]{1.45F, ly, -2.1F}, new float[]{-1.45F, ly, -2.1F},
                new float[]{-1.45F, ly, 0.9F}, new float[]{1.45F, ly, 0.9F},
                Mat.BATTERY_LABEL);
        // Rubber bands around the body
        for (float z : new float[]{-1.5F, 1.2F}) {
            // Bands are 0.05 larger than the body on every side so they wrap around its outside.
            b.mat(Mat.RUBBER).box(-hx - 0.05F, -0.05F, z, hx + 0.05F, HEIGHT + 0.05F, z + 0.4F);
        }
        // Rubber pull tab at the -Z end
        b.mat(Mat.RUBBER).box(-0.6F, HEIGHT - 0.5F, -hz - 0.5F, 0.6F, HEIGHT - 0.15F, -hz);
        // Connector housing and gold contact pads at the +Z end
        b.mat(Mat.CHARGER).box(-1.3F, 0.4F, hz, 1.3F, 1.4F, hz + 0.25F,
                Mat.CHARGER, Mat.CHARGER, Mat.CHARGER, Mat.CHARGER, Mat.SLOT_DARK, null);
        b.mat(Mat.GOLD);
        for (float x : new float[]{-0.9F, -0.3F, 0.3F, 0.9F}) {
            // Pads run from hz + 0.2 to hz + 0.32, so they stand 0.07 proud of the housing face at
            // hz + 0.25.
            b.box(x - 0.13F, 0.75F, hz + 0.2F, x + 0.13F, 1.05F, hz + 0.32F);
        }
        // Dark gauge window and steel latch at the -Z end
        b.mat(Mat.SLOT_DARK).box(-1.3F, 0.65F, -hz - 0.04F, 1.3F, 1.15F, -hz,
                null, null, null, null, null, Mat.SLOT_DARK);
        b.mat(Mat.STEEL).box(1.45F, 0.75F, -hz - 0.1F, 1.7F, 1.05F, -hz);
        return b.build();
    }

    private static Mesh[] buildGauge() {
        Mesh[] out = new Mesh[5];
        float hz = LENGTH / 2;
        for (int n = 0; n <= 4; n++) {
            MeshBuilder b = new MeshBuilder().emissive(true);
            for (int i = 0; i < n; i++) {
                // Segment centres fall at -0.95, -0.32, 0.31 and 0.94. Each is 0.4 wide, all stay
                // inside the 2.6-wide window, and they sit 0.04 in front of it.
                float x = -0.95F + i * 0.63F;
                Mat m = n == 1 ? Mat.LED_RED : Mat.LED_GREEN; // a single lit segment shows red
                b.mat(m).box(x - 0.2F, 0.75F, -hz - 0.08F, x + 0.2F, 1.05F, -hz - 0.04F,
                        null, null, null, null, null, m);
            }
            out[n] = b.build();
        }
        return out;
    }
}
