package net.solvatro.drones.client.render.model;

import net.solvatro.drones.block.DockService;
import net.solvatro.drones.client.render.mesh.Mat;
import net.solvatro.drones.client.render.mesh.Mesh;
import net.solvatro.drones.client.render.mesh.MeshBuilder;
import net.solvatro.drones.client.render.mesh.MeshSink;

/**
 * Block-entity models for the three drone-facing machines: the battery charger, the solar
 * panel and the drone dock, each with its charger-port socket.
 */
public final class BlockModels {
    private BlockModels() {}

    /** Charger-port position on the battery charger. */
    public static final float[] CHARGER_PORT = {0f, 1.6f, -4.6f};

    /** Solar-panel charger port, under the core column's base. */
    public static final float[] SOLAR_PORT = {0f, 1.6f, -7.3f};

    /** The dock's own charger port, in the dock model's block-local frame. */
    public static final float[] DOCK_PORT = {-9f, 5f, -16f};

    /** The dock's port in main-block coordinates: dock-local (x, y, z) maps to (x+8, y, z-8). */
    private static final float[] DOCK_PORT_FROM_MAIN =
            {DOCK_PORT[0] + 8f, DOCK_PORT[1], DOCK_PORT[2] + -8f};

    /**
     * The direction the socket faces. It only holds while socket keeps its 180° turn about Y.
     */
    public static final float[] PORT_NORMAL = {0f, 0f, -1f};

    /**
     * Returns the shared static arrays, so a caller that writes into the result moves the port for
     * every later caller. Unknown paths give null. The dock entry is DOCK_PORT shifted by (+8, 0,
     * −8), so (−9, 5, −16) becomes (−1, 5, −24).
     */
    public static float[] portFor(String blockPath) {
        return switch (blockPath) {
            case "battery_charger" -> CHARGER_PORT;
            case "solar_panel" -> SOLAR_PORT;
            case "drone_dock" -> DOCK_PORT_FROM_MAIN;
            default -> null;
        };
    }

    private static void socket(MeshBuilder b, float[] port) {
        // The 180° turn about Y makes the collar, aperture and pins, which are built toward local
        // +Z, point along −Z to match PORT_NORMAL. The push is closed by the final pop.
        b.push().translate(port[0], port[1], port[2]).rotateY(180);
        // Casing with four corner screws
        b.mat(Mat.GUNMETAL).box(-1.3f, -1.3f, -0.02f, 1.3f, 1.3f, 0.16f);
        for (float cx2 : new float[]{-0.98f, 0.98f})
            for (float cy2 : new float[]{-0.98f, 0.98f})
                b.push().translate(cx2, cy2, 0.16f).rotateX(90).mat(Mat.STEEL).cylinder(0.16f, 0f, 0.08f, 6).pop();

        // Ribbed collar
        b.push().rotateX(90);
        for (int k = 0; k < 5; k++) {
            // Five rings of 0.11 run from z = 0.16 to 0.71, where the aperture tube begins. Radii
            // alternate 0.92→0.86 and 0.86→0.92, so neighbouring rings meet at the same radius.
            float z0 = 0.16f + k * 0.11f;
            b.frustum(k % 2 == 0 ? 0.92f : 0.86f, k % 2 == 0 ? 0.86f : 0.92f, z0, z0 + 0.11f,
                    14, Mat.STEEL, null, null);
        }
        // Aperture
        b.tube(0.92f, 0.74f, 0.71f, 0.76f, 14, Mat.STEEL, Mat.BLACK, Mat.STEEL);
        b.mat(Mat.BLACK).cylinder(0.74f, 0.6f, 0.62f, 14, Mat.BLACK, Mat.BLACK);
        b.pop();

        // Power pins
        float[][] pins = {{0f, 0.36f}, {-0.32f, -0.2f}, {0.32f, -0.2f}};
        // Pins start at z = 0.62, where the black disc ends.
        for (float[] p : pins)
            b.push().translate(p[0], p[1], 0.62f).rotateX(90).mat(Mat.GOLD).tube(0.12f, 0.06f, 0f, 0.02f, 8, Mat.GOLD, Mat.BLACK, Mat.GOLD).pop();

        // Locking bar
        b.mat(Mat.STEEL).box(-0.1f, 0.6f, 0.6f, 0.1f, 0.76f, 0.74f);
        b.pop();
    }
    public static Mesh socketMesh() {
        MeshBuilder b = new MeshBuilder();
        // Builds the socket at the origin, and the caller positions it. The block meshes bake in
        // the same socket at their own ports.
        socket(b, new float[]{0f, 0f, 0f});
        return b.build();
    }
    /** Returns the port position unchanged: the socket sits exactly at the port. */
    public static float[] socketPos(float[] port) { return port; }

    // ================================================================== BATTERY CHARGER
    public static final float[] CHARGER_SLOT_X = {-5.1f, -1.7f, 1.7f, 5.1f};
    /**
     * Equals y1 in buildCharger, the top of the bay walls.
     */
    public static final float CHARGER_TOP = 6.0f;
    public static final float CHARGER_SEAT = 3.6f;

    /** Per-bay display state of the charger. */
    public static final class ChargerState {
        /**
         * All three arrays are indexed by bay, 0..3, in the same order as CHARGER_SLOT_X.
         */
        public final boolean[] present = new boolean[4];
        public final float[] charge = new float[4];
        public final boolean[] charging = new boolean[4];
        public boolean powered;
        public float time;
    }

    /**
     * Static fields initialise in textual order, so CHARGER_PORT and CHARGER_SLOT_X, which
     * buildCharger reads, must stay declared above this line. Declared below it, they would still
     * be null when this runs.
     */
    public static final Mesh CHARGER = buildCharger();
    private static final Mesh[] CHARGER_LEDS = buildChargerLeds();
    private static final Mesh CHARGER_POWER_LED = new MeshBuilder().emissive(true).mat(Mat.LED_GREEN)
            .box(5.6f, 2.4f, 4.5f, 6.2f, 2.8f, 4.6f, null, null, null, null, Mat.LED_GREEN, null)
            .build();

    public static void renderCharger(MeshSink s, ChargerState st) {
        s.draw(CHARGER);
        if (st.powered) {
            s.draw(CHARGER_POWER_LED);
        }

        // Seated batteries and their charge LEDs
        for (int i = 0; i < 4; i++) {
            if (!st.present[i]) continue;
            s.push();
            // The translate after the two turns acts in the battery's rotated frame, not along
            // block axes.
            s.translate(CHARGER_SLOT_X[i], CHARGER_SEAT, 0);
            s.rotateY(90);
            s.rotateX(90);
            s.translate(0, -1f, -2.7f);
            BatteryModel.render(s, st.charge[i], true);
            s.pop();

            // Charge is expected in 0..1, and each quarter lights one LED, so 0.5 lights two. The
            // 0.0001 stops a float product such as 0.75·4 that lands just under 3 from dropping an
            // LED. Negative charge lights none.
            int lit = (int) Math.floor(st.charge[i] * 4f + 0.0001);
            // While charging and not full, the next LED blinks: it is lit for the first 10 of
            // every 20 time units.
            boolean blink = st.charging[i] && lit < 4 && (st.time % 20f < 10f);
            // Capped at 4 because CHARGER_LEDS only holds meshes for one to four LEDs.
            int shown = Math.min(4, lit + (blink ? 1 : 0));
            if (shown > 0) {
                s.push();
                s.translate(CHARGER_SLOT_X[i], 0, 0);
                // Entry shown−1 holds exactly `shown` LEDs built around x = 0, so it is shifted to
                // the bay's centre.
                s.draw(CHARGER_LEDS[shown - 1]);
                s.pop();
            }
        }
    }

    private static Mesh buildCharger() {
        MeshBuilder b = new MeshBuilder();

        // Chassis
        b.mat(Mat.CHARGER).hexa(GunDroneModel.slab(-7.2f, 7.2f, 0.3f, 3.2f, -4.6f, 4.6f, 0.4f, 0f, 0f));

        for (float fx : new float[]{-6.2f, 6.2f})
            for (float fz : new float[]{-3.6f, 3.6f})
                b.mat(Mat.RUBBER).box(fx - 0.6f, 0, fz - 0.6f, fx + 0.6f, 0.3f, fz + 0.6f);

        // Ventilation grilles
        b.mat(Mat.GRILLE).box(7.0f, 0.9f, -3, 7.08f, 2.4f, 3, Mat.GRILLE, null, null, null, null, null);
        // Box face materials run +X, −X, +Y, −Y, +Z, −Z. Each grille supplies only its outward
        // face.
        b.mat(Mat.GRILLE).box(-7.08f, 0.9f, -3, -7.0f, 2.4f, 3, null, Mat.GRILLE, null, null, null, null);

        // Status screen frame
        b.mat(Mat.SCREEN_FRAME).box(-6.8f, 0.8f, 4.5f, 6.8f, 2.6f, 4.62f, null, null, null, null, Mat.SCREEN_FRAME, null);

        // The four bays, their cradles and index LEDs.
        float zf = 1.95f;
        float zb = -1.95f;
        float y0 = 3.2f;
        float y1 = CHARGER_TOP;
        // Bay walls front and back, then the dividers between the bays.
        b.mat(Mat.CHARGER).box(-7.0f, y0, zf, 7.0f, y1, 2.6f);
        b.mat(Mat.CHARGER).box(-7.0f, y0, -2.6f, 7.0f, y1, zb);
        // Each pair of edges is one divider, five in all, and the gaps between them are the bays.
        // For example, −6.4..−3.8 has centre −5.1 and width 2.6, matching CHARGER_SLOT_X and the
        // ±1.3 bay floors below. Moving a slot means moving these edges too.
        float[] edges = {-7.0f, -6.4f, -3.8f, -3.0f, -0.4f, 0.4f, 3.0f, 3.8f, 6.4f, 7.0f};
        for (int i = 0; i < edges.length; i += 2)
            b.mat(Mat.CHARGER).box(edges[i], y0, zb, edges[i + 1], y1, zf,
                    Mat.SLOT_DARK, Mat.SLOT_DARK, Mat.CHARGER, null, null, null);
        // The dividers paint both x faces SLOT_DARK, which would also show on the outermost ends.
        // These thin caps at ±7 cover those outer faces in the chassis colour.
        b.mat(Mat.CHARGER).box(6.98f, y0, zb, 7.02f, y1, zf, Mat.CHARGER, null, null, null, null, null);
        b.mat(Mat.CHARGER).box(-7.02f, y0, zb, -6.98f, y1, zf, null, Mat.CHARGER, null, null, null, null);
        for (float cx : CHARGER_SLOT_X) {
            // Bay floor and its gold contacts
            b.mat(Mat.SLOT_DARK).box(cx - 1.3f, y0, zb, cx + 1.3f, 3.55f, zf,
                    null, null, Mat.SLOT_DARK, null, null, null);
            b.mat(Mat.GOLD);
            for (float zz : new float[]{-0.9f, -0.3f, 0.3f, 0.9f}) {
                b.box(cx - 0.12f, 3.55f, zz - 0.12f,
                        cx + 0.12f, 3.6499999f, zz + 0.12f);
            }
            // Bay status LED
            b.mat(Mat.WHITE_LED).box(cx - 0.35f, y1 - 0.9f, 2.6f, cx + 0.35f, y1 - 0.75f, 2.65f,
                    null, null, null, null, Mat.CELL_BACK, null);
        }

        // Top rims
        b.mat(Mat.GUNMETAL).box(-7.1f, y1, zf, 7.1f, y1 + 0.25f, 2.7f);
        b.mat(Mat.GUNMETAL).box(-7.1f, y1, -2.7f, 7.1f, y1 + 0.25f, zb);

        socket(b, CHARGER_PORT);
        return b.build();
    }

    private static Mesh[] buildChargerLeds() {
        Mesh[] out = new Mesh[4];
        for (int n = 1; n <= 4; n++) {
            MeshBuilder b = new MeshBuilder().emissive(true);
            for (int i = 0; i < n; i++) {
                // LEDs sit at x = −1.05, −0.35, 0.35 and 1.05 and fill from the left. One lit LED
                // is red, two or three are blue, and four are green.
                float x = -1.05f + i * 0.7f;
                Mat m = n == 1 ? Mat.LED_RED : (n < 4 ? Mat.LED_BLUE : Mat.LED_GREEN);
                b.mat(m).box(x - 0.24f, 1.45f, 4.6f, x + 0.24f, 1.95f, 4.68f, null, null, null, null, m, null);
            }
            out[n - 1] = b.build();
        }
        return out;
    }

    // SOLAR PANEL
    public static final Mesh SOLAR_PANEL = buildSolarPanel();

    private static Mesh buildSolarPanel() {
        MeshBuilder b = new MeshBuilder();

        for (float fx : new float[]{-6f, 6f}) {
            // Mounting foot
            b.mat(Mat.GUNMETAL).box(fx - 1f, 0f, -7.6f, fx + 1f, 0.8f, 7.6f);
            // Front and rear uprights
            b.mat(Mat.ALUMINIUM).box(fx - 0.4f, 0.8f, 5.6f, fx + 0.4f, 3.6f, 6.4f);
            b.mat(Mat.ALUMINIUM).box(fx - 0.4f, 0.8f, -6f, fx + 0.4f, 10.4f, -5.2f);
        }

        // Cross braces
        b.mat(Mat.ALUMINIUM).box(-6.4f, 2.6f, 5.7f, 6.4f, 3.1f, 6.3f);
        b.mat(Mat.ALUMINIUM).box(-6.4f, 4.0f, -5.9f, 6.4f, 4.5f, -5.3f);

        // Port housing and its cap
        b.mat(Mat.CHARGER).box(-1.8f, 0f, -7.3f, 1.8f, 3.4f, -5.9f);
        b.mat(Mat.GUNMETAL).box(-1.95f, 3.4f, -7.45f, 1.95f, 3.7f, -5.75f);

        // Status LED
        b.mat(Mat.LED_GREEN).box(1.0f, 2.7f, -7.35f, 1.4f, 3.0f, -7.3f, null, null, null, null, null, Mat.LED_GREEN);

        // SOLAR_PORT's z of −7.3 is the −Z face of the port housing, just as DOCK_PORT's −16 is
        // the hull's outer −Z face. A moved port must stay on its housing's face so the socket
        // stands out from it.
        socket(b, SOLAR_PORT);

        // Cable from the panel down to the port housing
        CableModel.tube(b, new float[][]{
                {0f, 8.55f, -4.1f}, {0f, 7.2f, -4.6f}, {0f, 5.4f, -5.6f},
                {0f, 4.3f, -6.3f}, {0f, 3.7f, -6.6f}
        }, 0.4f, Mat.CABLE);

        // Panel parts below are built in this tilted frame centred at (0, 7.2, 0.3). The pop
        // before build closes it.
        b.push().translate(0f, 7.2f, 0.3f).rotateX(32f);
        float h = 7.8f;
        float t = 0.7f;

        // Panel back
        b.mat(Mat.CELL_BACK).box(-h, -t, -h, h, -0.05f, h,
                Mat.ALUMINIUM, Mat.ALUMINIUM, null, Mat.CELL_BACK, Mat.ALUMINIUM, Mat.ALUMINIUM);

        // Frame
        b.mat(Mat.ALUMINIUM).box(-h, -0.05f, -h, h, 0.15f, -h + 0.5f);
        b.mat(Mat.ALUMINIUM).box(-h, -0.05f, h - 0.5f, h, 0.15f, h);
        b.mat(Mat.ALUMINIUM).box(-h, -0.05f, -h + 0.5f, -h + 0.5f, 0.15f, h - 0.5f);
        b.mat(Mat.ALUMINIUM).box(h - 0.5f, -0.05f, -h + 0.5f, h, 0.15f, h - 0.5f);

        // 3x3 grid of solar cells
        float in = h - 0.5f;
        // The cells fill the frame's inner area: in = 7.3, so each cell is 14.6 / 3 ≈ 4.87 wide.
        float step = (2 * in) / 3.0f;
        for (int i = 0; i < 3; i++){
            for (int j = 0; j < 3; j++) {
                float x0 = -in + i * step;
                float x1 = x0 + step;
                float z0 = -in + j * step;
                float z1 = z0 + step;
                b.quad(new float[]{x0, 0.05f, z1}, new float[]{x1, 0.05f, z1}, new float[]{x1, 0.05f, z0}, new float[]{x0, 0.05f, z0}, Mat.SOLAR_CELL);
            }
        }
        // Junction box under the panel with its cable stub.
        b.mat(Mat.CHARGER).box(-1.6f, -t-0.7f, -4.5f, 1.6f, -t, -2.3f);
        b.push().translate(0f, -t-0.35f, -4.5f).rotateX(-90f).mat(Mat.CABLE).cylinder(0.3f, 0f, 1.4f, 8).pop();

        // Rails under the panel
        b.mat(Mat.ALUMINIUM).box(-7f, -t-0.5f, 3.6f, 7f, -t, 4.2f);
        b.mat(Mat.ALUMINIUM).box(-7f, -t-0.5f, -6.4f, 7f, -t, -5.8f);
        b.pop();
        return b.build();
    }

    // DRONE DOCK
    private static final float DH = 16.0f;
    private static final float DW = 1.5f;
    private static final float DRIM = 15.0f;
    /**
     * Matches the bay floor top at y = 3.0. The prongs and their sockets stand at this height.
     */
    public static final float DOCK_PAD_Y = 3.0f;
    public static final float DOCK_SEAT_X = 0f;
    public static final float DOCK_SEAT_Z = -1.4f;
    public static final float DOCK_LID_OPEN = 128f;
    /** Height of the lid hinges. */
    private static final float DOCK_HINGE_Y = 15.6f;

    public static final float[][] DOCK_PRONGS = {{2.4f, -4.6f}, {-2.4f, -4.6f}};
    public static final float DOCK_PRONG_REACH = 4.5f;

    public static final class DockState {
        public float lid;       // 0 shut → 1 open
        public float prongs;    // 0 tucked → 1 extended
        public boolean charging;
        public boolean powered;
        public float buffer;     // 0..1, picks the idle or low-power light
        public float time;

        // pose of the belt-fed service arm
        public final DockService.Pose service = new DockService.Pose();
        public int beltFill;    // the pack's rounds shown
        public boolean hopper;  // rounds shown in the hopper
    }

    /**
     * The same ordering rule applies here. buildDockBody reads DOCK_PRONGS and DOCK_PORT, so both
     * arrays must be declared before this field.
     */
    private static final Mesh DOCK_BODY = buildDockBody();
    private static final Mesh DOCK_LID_LEFT = buildDockLid(false);
    private static final Mesh DOCK_LID_RIGHT = buildDockLid(true);
    private static final Mesh DOCK_PRONG = buildDockProng();
    /** Unit-length prong rod, scaled along Y to the prong's extension. */
    private static final Mesh DOCK_PRONG_ROD = new MeshBuilder().mat(Mat.STEEL).cylinder(0.32f, 0f, 1.0f, 8, Mat.STEEL, Mat.GOLD).build();
    private static final Mesh DOCK_LIGHT_IDLE = dockLights(Mat.LED_GREEN);
    private static final Mesh DOCK_LIGHT_CHARGE = dockLights(Mat.LED_BLUE);
    private static final Mesh DOCK_LIGHT_LOW = dockLights(Mat.LED_RED);

    // The belt-arm kit:
    //   ROD_X   a unit rod along x ∈ [0,1] (the boom)
    //   ROD_Y   a unit rod along y ∈ [0,1] (column + loader ram)
    private static final Mesh ROD_X = new MeshBuilder().push().rotateZ(-90f).mat(Mat.STEEL).cylinder(0.2f, 0f, 1f, 8).pop().build();
    private static final Mesh ROD_Y = new MeshBuilder().mat(Mat.STEEL).cylinder(0.22f, 0f, 1f, 8).build();
    private static final Mesh GANTRY_CARRIAGE = buildCarriage();
    private static final Mesh GANTRY_HEAD = buildGantryHead();
    private static final Mesh GRIPPER_PALM = new MeshBuilder().mat(Mat.GUNMETAL).box(-0.1f, -0.55f, -0.6f, 0.15f, 0.55f, 0.6f).build();
    private static final Mesh GRIPPER_JAW = new MeshBuilder()
            .mat(Mat.STEEL).box(-0.48f, -0.06f, -0.45f, 0f, 0.06f, 0.45f)
            .mat(Mat.RUBBER).box(-0.48f, -0.1f, -0.4f, -0.3f, -0.06f, 0.4f).build();
    private static final Mesh HOPPER_ROUNDS = buildHopperRounds();
    private static final Mesh LOADER_LIGHT = new MeshBuilder().emissive(true).mat(Mat.LED_GREEN)
            .box(9.18f, 7.6f, 12.2f, 9.3f, 8.0f, 12.8f, null, Mat.LED_GREEN, null, null, null, null).build();

    public static void renderDock(MeshSink s, DockState st) {
        s.draw(DOCK_BODY);

        if (st.powered) {
            if (st.charging) {
                s.draw(DOCK_LIGHT_CHARGE, MeshSink.Layer.SOLID, 1.0f);
                // While charging, an additive copy pulses over the solid light for the first 12 of
                // every 24 time units.
                if ((st.time % 24f) < 12f)
                    s.draw(DOCK_LIGHT_CHARGE, MeshSink.Layer.ADDITIVE, 0.5f);
            } else {
                // Below a 0.1 buffer, the red low light replaces the green idle light.
                s.draw(st.buffer < 0.1f ? DOCK_LIGHT_LOW : DOCK_LIGHT_IDLE);
            }
        }

        for (float[] p : DOCK_PRONGS) {
            s.push();
            s.translate(p[0], DOCK_PAD_Y, p[1]);
            s.draw(DOCK_PRONG);
            // The prong runs from 0.6 tucked to 5.1 extended (0.6 + 4.5). The rod starts 0.5 up,
            // on top of the prong base, and only the rod is scaled.
            float len = 0.6f + st.prongs * DOCK_PRONG_REACH;
            s.translate(0, 0.5f, 0);
            s.scale(1f, len, 1f);
            s.draw(DOCK_PRONG_ROD);
            s.pop();
        }

        // Belt-fed service arm, drawn from the synced pose.
        renderBeltArm(s, st);

        // Lids, hinged at x = ±16
        float ang = st.lid * DOCK_LID_OPEN;
        s.push();
        // The left lid extends +X from x = −16 to the centre, and a positive Z turn lifts its free
        // edge. The right lid is the mirrored mesh, so it turns by −ang to open the same way. At
        // lid = 1 the angle is 128°, past vertical; lid = 0.5 gives 64°.
        s.translate(-16, DOCK_HINGE_Y, 0);
        s.rotateZ(ang);
        s.draw(DOCK_LID_LEFT);
        s.pop();
        s.push();
        s.translate(16, DOCK_HINGE_Y, 0);
        s.rotateZ(-ang);
        s.draw(DOCK_LID_RIGHT);
        s.pop();
    }

    private static Mesh buildDockBody() {
        MeshBuilder b = new MeshBuilder();
        // Base and hull walls.
        Mat P = Mat.DOCK_PANEL; // outer plating
        Mat IN = Mat.CHARGER; // inner wall faces
        float y0 = 2.9f; // top of the base
        b.box(-16f, 0f, -16f, 16f, y0, 16f, P, P, null, Mat.GUNMETAL, P, P);
        b.box(-16f, y0, -16f, 16f, 15f, -14.5f, P, P, Mat.HAZARD, null, IN, P);
        b.box(-16f, y0, 14.5f, 16f, 15f, 16f, P, P, Mat.HAZARD, null, P, IN);
        b.box(-16f, y0, -14.5f, -14.5f, 15f, 14.5f, IN, P, Mat.HAZARD, null, null, null);
        b.box(14.5f, y0, -14.5f, 16f, 15f, 14.5f, P, IN, Mat.HAZARD, null, null, null);
        // Corner posts.
        for (float sx : new float[]{-1f, 1f})
            for (float sz : new float[]{-1f, 1f}) {
                float x = sx * 16f, z = sz * 16f;
                // Each post reaches 2.4 inward from its corner plus 0.3 outward, so at x = −16 it
                // spans −16.3..−13.6.
                b.mat(Mat.GUNMETAL).box(Math.min(x, x - sx * 2.4f) - (sx < 0 ? 0.3f : 0f), 0f,
                        Math.min(z, z - sz * 2.4f) - (sz < 0 ? 0.3f : 0f),
                        Math.max(x, x - sx * 2.4f) + (sx > 0 ? 0.3f : 0f), 15f,
                        Math.max(z, z - sz * 2.4f) + (sz > 0 ? 0.3f : 0f));
            }
        // Raised ground ring under the hull.
        b.mat(Mat.GUNMETAL).box(-16.2f, 0f, -16.2f, 16.2f, 0.9f, 16.2f,
                Mat.GUNMETAL, Mat.GUNMETAL, null, Mat.GUNMETAL, Mat.GUNMETAL, Mat.GUNMETAL);
        // Vertical ribs on all four outer walls.
        for (float r : new float[]{-6f, 6f}) {
            b.mat(Mat.GUNMETAL).box(r - 0.35f, 1.2f, 16f, r + 0.35f, 14.4f, 16.25f);
            b.mat(Mat.GUNMETAL).box(r - 0.35f, 1.2f, -16.25f, r + 0.35f, 14.4f, -16f);
            b.mat(Mat.GUNMETAL).box(16f, 1.2f, r - 0.35f, 16.25f, 14.4f, r + 0.35f);
            b.mat(Mat.GUNMETAL).box(-16.25f, 1.2f, r - 0.35f, -16f, 14.4f, r + 0.35f);
        }

        // Bay floor.
        b.mat(Mat.GUNMETAL).box(-14.5f, y0, -14.5f, 14.5f, 3.0f, 14.5f,
                null, null, Mat.GUNMETAL, null, null, null);

        // Landing pad centred on the seat.
        float m = 8.5f, py = 3.01f;
        b.quad(new float[]{DOCK_SEAT_X - m, py, DOCK_SEAT_Z + m}, new float[]{DOCK_SEAT_X + m, py, DOCK_SEAT_Z + m},
                new float[]{DOCK_SEAT_X + m, py, DOCK_SEAT_Z - m}, new float[]{DOCK_SEAT_X - m, py, DOCK_SEAT_Z - m},
                Mat.DOCK_PAD);
        buildArmAndLoader(b); // belt-arm rail, feed station and loader
        // Prong sockets in the floor.
        for (float[] pr : DOCK_PRONGS) {
            b.push().translate(pr[0], DOCK_PAD_Y, pr[1]).tube(0.85f, 0.5f, 0f, 0.2f, 12,
                    Mat.GUNMETAL, Mat.BLACK, Mat.GUNMETAL).pop();
        }
        // Four studs near the bay corners, under the status lights.
        for (float sx : new float[]{-1f, 1f})
            for (float sz : new float[]{-1f, 1f}) {
                float x = sx * 13.3f, z = sz * 13.3f;
                b.mat(Mat.GUNMETAL).box(x - 0.8f, 3.0f, z - 0.8f, x + 0.8f, 3.35f, z + 0.8f);
            }

        // Status screen frame on the +Z wall.
        b.mat(Mat.SCREEN_FRAME).box(-8f, 9.2f, 16f, 8f, 11f, 16.12f,
                Mat.SCREEN_FRAME, Mat.SCREEN_FRAME, Mat.SCREEN_FRAME, Mat.SCREEN_FRAME, Mat.SCREEN_FRAME, null);
        // Grilles on the +Z and -Z walls.
        b.mat(Mat.GRILLE).box(-4.6f, 2f, 16f, 4.6f, 6.6f, 16.06f, null, null, null, null, Mat.GRILLE, null);
        b.mat(Mat.GRILLE).box(1.5f, 2f, -16.06f, 11.5f, 6.6f, -16f, null, null, null, null, null, Mat.GRILLE);

        float y = 8.6f;

        // Side brackets and hazard strips on both x walls.
        for (float side : new float[]{-1f, 1f}) {
            float x0 = side > 0 ? 16f : -16.7f,
                  x1 = side > 0 ? 16.7f : -16f;
            b.mat(Mat.STEEL).box(x0, y, -3.4f, x1, y + 0.6f, 3.4f);
            b.mat(Mat.STEEL).box(x0, y, -3.4f, x1, y + 1.4f, -2.8f);
            b.mat(Mat.STEEL).box(x0, y, 2.8f, x1, y + 1.4f, 3.4f);
            float hx = side > 0 ? 16f : -16.06f;
            b.mat(Mat.HAZARD).box(hx, 13.2f, -13.6f, hx + 0.06f, 14.0f, 13.6f);
        }

        socket(b, DOCK_PORT);
        // Antenna mast on the -Z wall, held by two brackets.
        float mx = 12f, mz = -16.45f;
        b.mat(Mat.GUNMETAL).box(mx - 0.6f, 9.0f, -16.9f, mx + 0.6f, 10.0f, -16.0f);
        b.mat(Mat.GUNMETAL).box(mx - 0.6f, 13.0f, -16.9f, mx + 0.6f, 14.0f, -16.0f);
        b.push().translate(mx, 9.0f, mz).mat(Mat.ANTENNA)
              .cylinder(0.25f, 0f, 10.5f, 8)
              .translate(0, 10.5f, 0)
              .mat(Mat.RUBBER).cylinder(0.45f, 0f, 0.5f, 8)
              .pop();
        return b.build();
    }

    /**
     * The belt-fed service arm: a gantry carriage on the +X wall rail, a hanging column, a
     * boom with a gripper, the carried belt pack, the loader loop and the loader ram. Drawn
     * purely from the synced {@link DockService.Pose}.
     */
    private static void renderBeltArm(MeshSink s, DockState st) {
        DockService.Pose p = st.service;
        // gantry carriage on the rail
        float cz = p.carriageZ, hy = p.headY;
        // The carriage and head meshes are built at their wall-side x, so only y and z are applied
        // here.
        s.push(); s.translate(0, 11.7f, cz); s.draw(GANTRY_CARRIAGE); s.pop();
        // the hanging column (carriage down to the head)
        float colTop = 11.0f, colBottom = hy + 0.7f;
        // The column runs from the top of the head (hy + 0.7) up to 11, just under the carriage;
        // hy = 5 gives a length of 5.3. The 0.05 floor keeps the scale positive when the head
        // rises to the top.
        s.push(); s.translate(13.2f, colBottom, cz); s.scale(1f, Math.max(0.05f, (colTop - colBottom)), 1f); s.draw(ROD_Y); s.pop();
        // the head
        s.push(); s.translate(0, hy, cz); s.draw(GANTRY_HEAD); s.pop();
        // the boom, scaled from the palm out to the head
        float palm = p.palmX();
        // The boom spans from the palm to 12.3, where the head body starts, so palm 8 gives a
        // length of 4.3. The 0.05 clamp stops it inverting.
        s.push(); s.translate(palm, hy, cz); s.scale(Math.max(0.05f, (12.3f - palm)), 1f, 1f); s.draw(ROD_X); s.pop();
        // the gripper: palm plus two mirrored jaws
        s.push();
        s.translate(palm, hy, cz);
        s.draw(GRIPPER_PALM);
        // grip 0 opens each jaw 0.28 further out, and grip 1 closes it fully.
        float gap = (1f - p.grip) * 0.28f; // jaws closed at full grip
        s.push(); s.translate(0, 0.32f + gap, 0); s.draw(GRIPPER_JAW); s.pop();
        // The turn flips the lower jaw so its rubber pad faces the upper jaw's pad.
        s.push(); s.translate(0, -0.32f - gap, 0); s.rotateX(180); s.draw(GRIPPER_JAW); s.pop();
        s.pop();
        // belt pack: carried by the gripper, or lowered at the feed station
        if (p.pack == 1) {
            s.push(); s.translate(p.heldX(), hy, cz);
            s.draw(BeltModel.pack(st.beltFill));
            s.pop();
        } else if (p.pack == 2) {
            // packLift 1 puts the pack at 6.75, and 0 lowers it by 2.7 to 4.05.
            float py = 6.75f - (1f - p.packLift) * 2.7f;
            s.push(); s.translate(10.7f, py, 7.4f);
            s.draw(BeltModel.pack(st.beltFill));
            s.pop();
        }
        // belt loop running into the loader
        if (p.loop > 0.001f) {
            // Below 0.001 the loop counts as empty and is not drawn.
            BeltModel.renderLoaderLoop(s, 10.7f, 9.6f, 10.8f, 7.45f, 6.15f, p.loop, p.loopTravel);
        }
        // loader ram: rod plus head at the stroke's position
        float ramTop = 10.6f + (1f - p.stroke) * 0.9f;
        s.push(); s.translate(11.65f, 9.6f, 12.1f); s.scale(1f, ramTop - 9.6f, 1f); s.draw(ROD_Y); s.pop();
        s.push(); s.translate(11.65f, ramTop, 12.1f); s.draw(DOCK_PRONG); s.pop();
        // hopper rounds
        if (st.hopper) s.draw(HOPPER_ROUNDS);
        // loader light: on while the ram strokes or the loop is mostly fed
        if (p.stroke > 0.01f || p.loop > 0.5f) s.draw(LOADER_LIGHT);
    }

    /** Static parts of the service arm: the wall rail, the feed station, the loader and its hopper. */
    private static void buildArmAndLoader(MeshBuilder b) {
        // rail on the +X wall
        float ry = 11.7f, wall = 14.5f;
        b.mat(Mat.GUNMETAL).box(wall - 0.6f, ry - 0.3f, -4.8f, wall, ry + 0.3f, 9.6f); // spine
        for (float z : new float[]{-4.3f, 9.1f}) // bracket collars
            b.mat(Mat.STEEL).box(wall - 0.75f, ry - 0.45f, z - 0.3f, wall - 0.6f, ry + 0.45f, z + 0.3f);
        b.mat(Mat.HAZARD).box(wall - 0.62f, ry + 0.3f, -4.8f, wall, ry + 0.34f, 9.6f, null, null, Mat.HAZARD, null, null, null);

        // feed station: a low box with a dark top well
        float top = 5.6f, cx = 10.7f, lz = 7.4f, half = 2.2f;
        b.box(cx - 1.2f, 3.0f, lz - half - 0.4f, cx + 1.3f, top - 0.2f, lz + half + 0.4f,
                Mat.GUNMETAL, Mat.GUNMETAL, Mat.SLOT_DARK, null, Mat.HAZARD, Mat.GUNMETAL);
        // the two guide rails on top
        for (float x : new float[]{cx - 0.8f, cx + 0.55f})
            b.mat(Mat.STEEL).box(x, top - 0.2f, lz - half - 0.3f, x + 0.25f, top, lz + half + 0.3f);

        // loader housing against the +Z wall
        float lk = 10.8f;
        b.box(cx - 1.4f, 3.0f, lk, cx + 1.4f, 8.6f, 14.5f, Mat.DOCK_PANEL, Mat.DOCK_PANEL, Mat.GUNMETAL, null, null, Mat.GUNMETAL);
        // two dark belt slots on its -Z face
        for (float y : new float[]{7.45f, 6.15f})
            b.quad(new float[]{cx + 0.95f, y - 0.32f, lk - 0.01f}, new float[]{cx - 0.95f, y - 0.32f, lk - 0.01f},
                    new float[]{cx - 0.95f, y + 0.32f, lk - 0.01f}, new float[]{cx + 0.95f, y + 0.32f, lk - 0.01f},
                    Mat.SLOT_DARK);
        b.mat(Mat.HAZARD).box(cx - 1.4f, 8.2f, lk - 0.04f, cx + 1.4f, 8.5f, lk, null, null, null, null, null, Mat.HAZARD);

        // open-top hopper tray on the loader: four steel walls and a dark floor
        float hx0 = cx - 1.2f, hx1 = cx + 0.5f, hz0 = lk + 0.2f, hz1 = 14.2f;
        b.mat(Mat.STEEL);
        b.box(hx0, 8.6f, hz0, hx1, 9.8f, hz0 + 0.12f, null, null, Mat.STEEL, null, Mat.STEEL, Mat.STEEL);
        b.box(hx0, 8.6f, hz1 - 0.12f, hx1, 9.8f, hz1, null, null, Mat.STEEL, null, Mat.STEEL, Mat.STEEL);
        b.box(hx0, 8.6f, hz0, hx0 + 0.12f, 9.8f, hz1, Mat.STEEL, Mat.STEEL, Mat.STEEL, null, null, null);
        b.box(hx1 - 0.12f, 8.6f, hz0, hx1, 9.8f, hz1, Mat.STEEL, Mat.STEEL, Mat.STEEL, null, null, null);
        b.quad(new float[]{hx0, 8.61f, hz1}, new float[]{hx1, 8.61f, hz1}, new float[]{hx1, 8.61f, hz0},
                new float[]{hx0, 8.61f, hz0}, Mat.SLOT_DARK);
        // ram housing beside the hopper
        b.mat(Mat.DOCK_PANEL).box(cx + 0.65f, 8.6f, 11.4f, cx + 1.35f, 9.6f, 12.8f);
    }

    /** Brass fill and four loose rounds lying in the hopper tray. */
    private static Mesh buildHopperRounds() {
        MeshBuilder b = new MeshBuilder();
        float cx = 10.7f, lz = 10.8f;
        // brass fill inside the tray
        b.mat(Mat.BRASS).box(cx - 1.08f, 8.6f, lz + 0.32f, cx + 0.38f, 9.25f, 14.08f, null, null, Mat.BRASS, null, null, null);
        // four rounds lying on top
        float[][] lying = {
                // x-off, y, z, yaw° about up
                { -0.70f, 9.32f, 11.5f, 20f }, { -0.20f, 9.30f, 12.1f, -35f },
                { 0.10f, 9.32f, 12.9f, 70f }, { -0.60f, 9.30f, 13.2f, 5f }
        };
        for (float[] r : lying) {
            b.push();
            // Each round is laid on its side first, then yawed by r[3] about the up axis at its
            // spot.
            b.translate(cx + r[0], r[1], r[2]).rotateY(r[3]).rotateX(90); // lay the round on its side
            b.frustum(0.155f, 0.145f, -0.68f, 0.22f, 6, Mat.BRASS, Mat.BRASS, null);   // case
            b.frustum(0.145f, 0.085f, 0.22f, 0.42f, 6, Mat.BRASS, null, null);        // case neck
            b.frustum(0.085f, 0.0f, 0.42f, 0.78f, 6, Mat.COPPER, null, null);         // copper bullet
            b.pop();
        }
        return b.build();
    }

    /** Carriage body riding the wall rail. */
    private static Mesh buildCarriage() {
        MeshBuilder b = new MeshBuilder();
        // body with a hazard top
        float wall = 14.5f;
        b.mat(Mat.DOCK_PANEL).box(12.9f, -0.75f, -1.1f, wall - 0.55f, 0.75f, 1.1f);
        b.mat(Mat.HAZARD).box(12.9f, 0.75f, -1.1f, wall - 0.55f, 0.8f, 1.1f, null, null, Mat.HAZARD, null, null, null);
        // upper and lower clamps around the rail
        b.mat(Mat.GUNMETAL).box(wall - 0.55f, -0.75f, -1.0f, wall - 0.05f, -0.4f, 1.0f);
        b.mat(Mat.GUNMETAL).box(wall - 0.55f, 0.4f, -1.0f, wall - 0.05f, 0.75f, 1.0f);
        // cable stub on top
        b.mat(Mat.CABLE).box(13.0f, 0.75f, -0.2f, 13.3f, 1.2f, 0.2f);
        return b.build();
    }

    /** Gantry head at the bottom of the column, with the boom's sleeve. */
    private static Mesh buildGantryHead() {
        MeshBuilder b = new MeshBuilder();
        b.mat(Mat.GUNMETAL).box(12.3f, -0.7f, -0.85f, 13.8f, 0.7f, 0.85f);
        b.mat(Mat.STEEL).box(11.9f, -0.32f, -0.32f, 12.3f, 0.32f, 0.32f);
        b.mat(Mat.HAZARD).box(12.3f, 0.55f, -0.86f, 13.8f, 0.7f, 0.86f, null, null, null, null, Mat.HAZARD, Mat.HAZARD);
        return b.build();
    }

    /** One half of the dock roof, hinged along its outer edge at the origin; mirrored for the
     *  right half. */
    private static Mesh buildDockLid(boolean mirrored) {
        MeshBuilder b = new MeshBuilder();
        // The mirror applies to every part added after it, which places the right lid toward −X
        // from its hinge.
        if (mirrored) b.scale(-1f, 1f, 1f);
        float w = 16f, d = 16f;
        // lid plate
        b.box(0.05f, -0.45f, -d, w, 0.4f, d, Mat.DOCK_PANEL, Mat.DOCK_PANEL, Mat.DOCK_PANEL, Mat.CHARGER, Mat.DOCK_PANEL, Mat.DOCK_PANEL);
        // hazard strip along the centre seam
        b.mat(Mat.HAZARD).box(w - 1.4f, 0.4f, -d + 1f, w - 0.05f, 0.45f, d - 1f, null, null, Mat.HAZARD, null, null, null);
        // raised panel on top
        b.mat(Mat.DOCK_PANEL).box(3f, 0.4f, -d + 3f, w - 3f, 0.75f, d - 3f,
                Mat.DOCK_PANEL, Mat.DOCK_PANEL, Mat.DOCK_PANEL, null, Mat.DOCK_PANEL, Mat.DOCK_PANEL);
        // five stiffening ribs underneath
        for (float z : new float[]{-11f, -5.5f, 0f, 5.5f, 11f})
            b.mat(Mat.GUNMETAL).box(2.2f, -0.85f, z - 0.25f, w - 0.6f, -0.45f, z + 0.25f);
        // five hinge knuckles along the hinge edge
        for (float z : new float[]{-13f, -6.5f, 0f, 6.5f, 13f})
            b.push().translate(0, 0, z - 1f).rotateX(90)
                    .mat(Mat.STEEL)
                    .cylinder(0.55f, 0f, 2.0f, 10)
                    .pop();
        return b.build();
    }

    /** Prong base: a short gun-metal cylinder, also used as the loader ram's head. */
    private static Mesh buildDockProng() {
        MeshBuilder b = new MeshBuilder();
        b.mat(Mat.GUNMETAL).cylinder(0.55f, 0f, 0.5f, 10, Mat.GUNMETAL, Mat.STEEL);
        return b.build();
    }

    /** Status lights tinted by state: green idle, blue charging, red low power. */
    private static Mesh dockLights(Mat m) {
        MeshBuilder b = new MeshBuilder().emissive(true).mat(m);
        // lit face inside the status screen frame
        b.box(-7.4f, 9.6f, 16.12f, 7.4f, 10.6f, 16.16f,
                null, null, null, null, m, null);
        // lit tops on the four corner studs
        for (float sx : new float[]{-1f, 1f})
            for (float sz : new float[]{-1f, 1f}) {
                float x = sx * 13.3f, z = sz * 13.3f;
                // These lit tops sit on the 3.35 stud tops built in the dock body, and the screen
                // face sits on the frame front at z = 16.12. Keep these positions in step with
                // buildDockBody.
                b.box(x - 0.5f, 3.35f, z - 0.5f, x + 0.5f, 3.42f, z + 0.5f, null, null, m, null, null, null);
            }
        return b.build();
    }
}
