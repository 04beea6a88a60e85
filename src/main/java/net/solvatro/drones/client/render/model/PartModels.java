package net.solvatro.drones.client.render.model;

import net.solvatro.drones.client.render.mesh.Mat;
import net.solvatro.drones.client.render.mesh.Mesh;
import net.solvatro.drones.client.render.mesh.MeshBuilder;

/**
 * Meshes for the crafting parts: copper coil, remote battery, circuit board
 * and flight controller.
 */
public final class PartModels {

    private PartModels() {}

    public static final Mesh COPPER_COIL;
    public static final Mesh REMOTE_BATTERY;
    public static final Mesh CIRCUIT_BOARD;
    public static final Mesh FLIGHT_CONTROLLER;

    static {
        COPPER_COIL = buildCoil();
        REMOTE_BATTERY = buildCell();
        CIRCUIT_BOARD = buildBoard();
        FLIGHT_CONTROLLER = buildFlightController();
    }

    // --- Copper coil -----------------------------------------------------

    private static Mesh buildCoil() {
        MeshBuilder b = new MeshBuilder();
        int turns = 4, steps = 28;
        float wire = 0.2f;
        float inner = 0.45f, outer = 2.4f;

        // An Archimedean spiral: each turn a little further out, so the
        // winding reads as wound rather than as a stack of identical rings.
        int n = turns * steps;
        // Spiral points 0 to n, plus two for the outer lead.
        float[][] pts = new float[n + 3][];
        for (int i = 0; i <= n; i++) {
            double a = 2 * Math.PI * i / steps;
            // The radius grows linearly from 0.45 to 2.4, about 0.49 per turn.
            float r = inner + (outer - inner) * i / n;
            // z = 0.05·sin(a/2) is zero at both ends (a = 0 and 8π), so the spiral starts and ends
            // in its plane.
            pts[i] = new float[] {
                (float) Math.cos(a) * r,
                (float) Math.sin(a) * r,
                0.05f * (float) Math.sin(a * 0.5),
            };
        }
        // A lead runs off the outer end of the spiral.
        float[] end = pts[n];
        pts[n + 1] = new float[] {end[0] + 0.10f, end[1] + 0.6f, end[2]};
        pts[n + 2] = new float[] {end[0] + 0.15f, end[1] + 1.4f, end[2]};
        // pts[0] is (inner, 0, 0), the same point the second lead starts from, so the two leads
        // join.
        CableModel.tube(b, pts, wire, Mat.COPPER);

        // A second lead leaves the inner end, out of the spiral's plane.
        CableModel.tube(b, new float[][] {
            {inner, 0, 0}, {inner * 0.4f, 0, 0.25f}, {0, 0, 0.7f}, {0, 0, 1.2f},
        }, wire, Mat.COPPER);
        return b.build();
    }

    // --- Remote battery --------------------------------------------------

    private static Mesh buildCell() {
        // A cylindrical cell: negative cap, wrapped body, insulating ring,
        // a stepped positive terminal and a red band near the top.
        MeshBuilder b = new MeshBuilder();
        float capRadius = 0.86f; // 1.72 across
        b.mat(Mat.STEEL).cylinder(capRadius, 0f, 0.10f, 16, Mat.STEEL, Mat.STEEL);
        // The body overlaps the cap from 0.08 to 0.10.
        b.mat(Mat.BATTERY).cylinder(0.90f, 0.08f, 3.12f, 16, Mat.BATTERY, null);
        b.mat(Mat.BLACK).cylinder(0.80f, 3.12f, 3.18f, 16, Mat.BLACK, Mat.BLACK);
        b.mat(Mat.STEEL).cylinder(0.62f, 3.18f, 3.24f, 16, Mat.STEEL, Mat.STEEL);
        b.mat(Mat.STEEL).cylinder(0.32f, 3.24f, 3.40f, 12, Mat.STEEL, Mat.STEEL);
        // 0.92 puts the band just outside the 0.90 body, so the two surfaces never coincide.
        b.mat(Mat.RED_TINT).cylinder(0.92f, 2.50f, 2.70f, 16, Mat.RED_TINT, null);
        return b.build();
    }

    // --- Circuit board ---------------------------------------------------

    private static Mesh buildBoard() {
        // A board with three chips, three capacitors and an edge of pads.
        MeshBuilder b = new MeshBuilder();
        // The board's top is at y 0.2, and chips, capacitors and pads all start there.
        board(b, 3.0f, 2.0f);
        chip(b, -0.6f, 0.2f, 1.5f);   // the microcontroller
        chip(b, 1.5f, -0.9f, 0.8f);
        chip(b, 1.5f, 0.9f, 0.8f);
        for (float[] h : new float[][] {{-2.3f, -1.2f}, {-2.3f, -0.4f}, {0.8f, 1.5f}})
            b.push().translate(h[0], 0.2f, h[1])
             .mat(Mat.ALUMINIUM).cylinder(0.24f, 0f, 0.6f, 10, Mat.ALUMINIUM, Mat.SLOT_DARK)
             .pop();
        // A run of pads along the bottom edge.
        for (int i = 0; i < 9; i++) {
            // Nine pads 0.4 wide at a 0.6 step cover x -2.6 to 2.6. Their far edge at z 2.0 is
            // flush with the board's edge.
            float px = -2.4f + i * 0.6f;
            b.mat(Mat.GOLD).box(px - 0.2f, 0.2f, 1.6f, px + 0.2f, 0.22f, 2.0f,
                null, null, Mat.GOLD, null, Mat.GOLD, null);
        }
        return b.build();
    }

    private static Mesh buildFlightController() {
        // A cased board with a single large chip, header pins and a knob.
        MeshBuilder b = new MeshBuilder();
        b.mat(Mat.GUNMETAL).box(-2.2f, 0f, -2.2f, 2.2f, 0.6f, 2.2f); // the case
        b.push().translate(0, 0.6f, 0);
        board(b, 2.0f, 2.0f);
        b.pop();
        // A second frame at the case's top, closed by the final pop, so the chip, screws, pins and
        // knob rest on the board.
        b.push().translate(0, 0.6f, 0);
        chip(b, -0.4f, 0.4f, 1.2f); // the chip itself
        // A screw head in each corner.
        for (float cx : new float[] {-1.8f, 1.8f})
            for (float cz : new float[] {-1.8f, 1.8f})
                b.push().translate(cx, 0.2f, cz)
                 .mat(Mat.STEEL).cylinder(0.18f, 0f, 0.35f, 6, Mat.STEEL, Mat.STEEL)
                 .pop();
        // A row of header pins along one edge.
        for (int i = 0; i < 6; i++) {
            // Each housing is 0.4 wide at a 0.5 step, and its pin is centred in it at x -1.3 +
            // 0.5i, z -1.65.
            b.mat(Mat.BLACK).box(-1.5f + i * 0.5f, 0.2f, -1.85f,
                                 -1.1f + i * 0.5f, 0.45f, -1.45f);
            b.mat(Mat.GOLD).box(-1.36f + i * 0.5f, 0.45f, -1.71f,
                                -1.24f + i * 0.5f, 0.85f, -1.59f);
        }
        // A knob on a short post.
        b.push().translate(1.1f, 0.2f, 1.0f)
         .mat(Mat.GUNMETAL).cylinder(0.22f, 0f, 1.4f, 8)
         .translate(0, 1.4f, 0)
         .mat(Mat.PLASTIC).frustum(0.95f, 0.80f, 0f, 0.45f, 14,
             Mat.PLASTIC, Mat.PLASTIC, Mat.OLIVE_DARK)
         .pop();
        b.pop();
        return b.build();
    }

    private static void board(MeshBuilder b, float hx, float hz) {
        b.mat(Mat.PCB).box(-hx, 0f, -hz, hx, 0.2f, hz, Mat.PCB, Mat.PCB,
                Mat.PCB, Mat.PCB, Mat.PCB, Mat.PCB);
    }

    private static void chip(MeshBuilder b, float x, float z, float size) {
        float h = size / 2f;
        b.mat(Mat.BLACK).box(x - h, 0.2f, z - h, x + h, 0.42f, z + h);
        // Leg count scales with the chip's size, at least two per side.
        int legs = Math.max(2, Math.round(size / 0.30f));
        for (int i = 0; i < legs; i++) {
            // Legs run from 0.15 inside one corner to 0.15 inside the other, the first at -h +
            // 0.15 and the last at h - 0.15.
            float t = -h + 0.15f + (size - 0.30f) * i / (legs - 1);
            b.mat(Mat.STEEL).box(x - h - 0.12f, 0.20f, z + t - 0.04f,
                                 x - h, 0.28f, z + t + 0.04f);
            b.mat(Mat.STEEL).box(x + h, 0.20f, z + t - 0.04f,
                                 x + h + 0.12f, 0.28f, z + t + 0.04f);
        }
    }
}
