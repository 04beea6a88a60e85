package net.solvatro.drones.client.render.model;

import net.solvatro.drones.client.render.mesh.Mat;
import net.solvatro.drones.client.render.mesh.Mesh;
import net.solvatro.drones.client.render.mesh.MeshBuilder;
import net.solvatro.drones.client.render.mesh.MeshSink;
import net.solvatro.drones.slaughterbot.BoxPile;

import java.util.Locale;

/**
 * The drone shipping crate: a body with front latches, a count display and a status LED, a hinged lid
 * carrying a folding handle, and the stacked drones inside.
 */
public final class SlaughterbotBoxModel {
    /**
     * Holds only static meshes and draw routines.
     */
    private SlaughterbotBoxModel() {}

    /** Dynamic inputs; interpolate across ticks in the renderer. */
    public static final class State {
        public float time;
        /** open fraction: 0 = closed, 1 = lid fully open */
        public float lid;
        /** handle deploy: 0 = folded flat, 1 = upright */
        public float handle;
        /** front latch fraction (0 = shut, 1 = released) */
        public int count;
        /** layers still loaded */
        public int layers;
        /** top-layer slots already gone */
        public int topGone;
        /** when false the display and LED stay dark */
        public boolean powered = true;
        /** the LED blinks fast amber instead of slow green */
        public boolean launching;
        public float latch;
    }

    // ─────── case envelope, model units ───────
    public static final float X0 = 0.6f, X1 = 15.4f;
    public static final float Z0 = 3.4f, Z1 = 12.6f;
    public static final float BODY_TOP = 7.0f;
    public static final float LID_H = 1.7f;
    public static final float HINGE_Y = BODY_TOP;
    public static final float HINGE_Z = Z0;      // hinge knuckles line along the back
    public static final float LID_OPEN_DEG = 112f;
    public static final float HANDLE_PIVOT_Y = 2.05f;
    public static final float HANDLE_PIVOT_Z = 4.6f;
    public static final float HANDLE_LEN = 2.6f;
    public static final float HANDLE_X0 = 4.6f, HANDLE_X1 = 11.4f;
    public static final float[] LATCH_X = { 3.3f, 12.7f };
    public static final float LATCH_PIVOT_Y = 5.35f;

    // ─────── baked statics ───────
    public static final Mesh BODY = buildBody();
    public static final Mesh LID = buildLid();
    public static final Mesh HANDLE = buildHandle();
    public static final Mesh LATCH = buildLatch();
    private static final Mesh[] DIGITS = buildDigits();
    private static final Mesh LED_GREEN = new MeshBuilder().emissive(true).mat(Mat.LED_GREEN)
            .box(13.95f, 1.85f, Z1 + 0.02f, 14.35f, 2.25f, Z1 + 0.09f).build();
    private static final Mesh LED_AMBER = new MeshBuilder().emissive(true).mat(Mat.LED_RED)
            .box(13.95f, 1.85f, Z1 + 0.02f, 14.35f, 2.25f, Z1 + 0.09f).build();

    public static void render(MeshSink s, State st) {
        // ── static body ──
        s.draw(BODY);

        // ── front latches, swung open by st.latch ──
        for (float lx : LATCH_X) {
            s.push();
            // z 12.85 is Z1 + 0.25, inside the mount block that reaches Z1 + 0.3.
            s.translate(lx, LATCH_PIVOT_Y, 12.85f);
            // latch 1 swings the latch 150 degrees about its pin; the same latch value drives both
            // latches.
            s.rotateX(st.latch * 150f);
            s.draw(LATCH);
            s.pop();
        }

        // ── display: loaded count, lit only while powered ──
        if (st.powered) {
            // Clamping to 0..999 keeps the formatted text exactly three characters of digits or
            // spaces, so charAt(0..2) and the DIGITS index below stay in range. For count 7 the
            // text is "  7", and only the last glyph is drawn.
            String txt = String.format(Locale.ROOT, "%3d", Math.max(0, Math.min(999, st.count)));
            for (int i = 0; i < 3; i++) {
                char c = txt.charAt(i);
                if (c == ' ') continue;
                s.push();
                // Glyphs are 0.55 wide on a 0.78 pitch, so the three cells span x 11.25 to 13.36
                // and y 1.55 to 2.60. That sits inside the LCD (x 11.1 to 13.6, y 1.35 to 2.8),
                // and the glyphs sit 0.01 in front of its face.
                s.translate(11.25f + i * 0.78f, 1.55f, Z1 + 0.07f);
                s.draw(DIGITS[c - '0']);
                s.pop();
            }
            // Launching lights the LED 3 of every 6 time units, otherwise 30 of every 40. Java's %
            // keeps the sign, so a negative time gives a remainder below the threshold and the LED
            // stays lit.
            boolean blink = st.launching ? (st.time % 6f) < 3f : (st.time % 40f) < 30f;
            if (blink) s.draw(st.launching ? LED_AMBER : LED_GREEN);
        }

        // ── the loaded stack ──
        heap(s, st);

        // ── lid on its hinges ──
        s.push();
        s.translate(0f, HINGE_Y, HINGE_Z);
        // lid 0 leaves the lid shut on the body rim; lid 1 turns it the full 112 degrees about the
        // back hinge line.
        s.rotateX(-st.lid * LID_OPEN_DEG);
        s.draw(LID);

        // ── carry handle on the lid, folded flat until deployed ──
        s.push();
        s.translate(0f, HANDLE_PIVOT_Y, HANDLE_PIVOT_Z);
        // The handle transform nests inside the lid's push, so the handle follows the lid. handle
        // 0 gives a 90 degree turn (folded flat), and handle 1 gives none (upright).
        s.rotateX(90f * (1f - st.handle));
        s.draw(HANDLE);
        s.pop();
        // This pops the lid transform; the pop above it closes the handle's.
        s.pop();
    }

    /** Draws the loaded layers; the top one skips its first {@code topGone} slots. */
    private static void heap(MeshSink s, State st) {
        // Zero or negative layers draws no drones.
        if (st.layers <= 0) return;
        Mesh[] baked = layers();
        for (int layer = 0; layer < st.layers; layer++) {
            boolean top = layer == st.layers - 1;
            // The baked mesh is used only while a layer is whole. A top layer with topGone 0 or
            // less still draws in one call.
            if (top && st.topGone > 0) {
                // partially emptied top layer: draw the remaining drones one by one
                for (int i = st.topGone; i < BoxPile.VISUAL_PER_LAYER; i++) {
                    s.push();
                    pose(s, BoxPile.slot(layer, i));
                    s.draw(SlaughterbotModel.STILL_LITE);
                    s.pop();
                }
            } else {
                s.draw(baked[layer]);
            }
        }
    }

    /** Places and scales one drone at {@code slot}. */
    public static void pose(MeshSink s, BoxPile.Slot slot) {
        // Transform order and the 0.46 scale must match the baking in layers(). Otherwise a partly
        // emptied top layer would shift against the whole layers under it.
        s.translate(slot.x(), slot.y(), slot.z());
        s.rotateY(slot.yaw());
        s.rotateX(slot.pitch());
        s.rotateZ(slot.roll());
        s.scale(0.46f, 0.46f, 0.46f);
    }

    /** Lazily baked per-layer meshes, drawn while a layer is complete. */
    private static Mesh[] layers;

    /**
     * Built on the first call with layers > 0. The field is set only after all four meshes are
     * built, so a partly filled array is never kept.
     */
    private static Mesh[] layers() {
        if (layers == null) {
            Mesh[] out = new Mesh[BoxPile.LAYERS];
            for (int layer = 0; layer < BoxPile.LAYERS; layer++) {
                MeshBuilder b = new MeshBuilder();
                // One layer's 40 slots, posed exactly as in pose().
                for (int i = 0; i < BoxPile.VISUAL_PER_LAYER; i++) {
                    BoxPile.Slot slot = BoxPile.slot(layer, i);
                    b.push().translate(slot.x(), slot.y(), slot.z())
                            .rotateY(slot.yaw()).rotateX(slot.pitch()).rotateZ(slot.roll())
                            .scale(0.46f, 0.46f, 0.46f);
                    b.append(SlaughterbotModel.STILL_LITE);
                    b.pop();
                }
                out[layer] = b.build();
            }
            layers = out;
        }
        return layers;
    }

    // ─────────────────────────── baked geometry ───────────────────────────

    /** The case: floor, walls, rim trim, skids, corner guards, bands, plate, display and hardware. */
    private static Mesh buildBody() {
        MeshBuilder b = new MeshBuilder();
        final float w = 0.7f;       // wall thickness
        final float base = 0.35f;

        // floor; face materials in order XN,XP,YN,YP,ZN,ZP
        b.mat(Mat.BOX_SHELL).box(X0, base, Z0, X1, 0.95f, Z1,
                null, null, Mat.BOX_FOAM, Mat.BOX_SHELL, null, null);
        // front/back walls, full width
        b.box(X0, base, Z1 - w, X1, BODY_TOP, Z1,
                null, null, Mat.BOX_SHELL, null, Mat.BOX_SHELL, Mat.BOX_FOAM);
        b.box(X0, base, Z0, X1, BODY_TOP, Z0 + w,
                null, null, Mat.BOX_SHELL, null, Mat.BOX_FOAM, Mat.BOX_SHELL);
        // side walls between them
        b.box(X0, base, Z0 + w, X0 + w, BODY_TOP, Z1 - w,
                Mat.BOX_FOAM, Mat.BOX_SHELL, Mat.BOX_SHELL, null, null, null);
        b.box(X1 - w, base, Z0 + w, X1, BODY_TOP, Z1 - w,
                Mat.BOX_SHELL, Mat.BOX_FOAM, Mat.BOX_SHELL, null, null, null);

        // rubber trim strips on the rim
        b.mat(Mat.BLACK).box(X0 + 0.2f, BODY_TOP, Z0 + 0.2f, X1 - 0.2f, BODY_TOP + 0.06f, 3.9f,
                null, null, Mat.RUBBER, null, null, null);
        b.mat(Mat.BLACK).box(X0 + 0.2f, BODY_TOP, Z1 - 0.5f, X1 - 0.2f, BODY_TOP + 0.06f, Z1 - 0.2f,
                null, null, Mat.RUBBER, null, null, null);
        // rubber skids under the floor
        for (float z : new float[] { Z0 + 0.8f, Z1 - 1.6f }) {
            b.mat(Mat.RUBBER).box(X0 + 1.0f, 0, z, X1 - 1.0f, base, z + 0.8f);
        }
        // tapered corner guards at all four corners
        for (int cx = 0; cx < 2; cx++) for (int cz = 0; cz < 2; cz++) {
            // sx and sz point outward from the box at each corner. Each guard reaches 1.6 inward
            // and 0.28 outward. For the X0 = 0.6 side that is x 0.32..2.2.
            float x = cx == 0 ? X0 : X1, z = cz == 0 ? Z0 : Z1;
            float sx = cx == 0 ? -1 : 1, sz = cz == 0 ? -1 : 1;
            float xa = x - sx * 1.6f, xb = x + sx * 0.28f, za = z - sz * 1.6f, zb = z + sz * 0.28f;
            // min/max sort the span into low/high order whatever the corner's sign.
            float gx0 = Math.min(xa, xb), gx1 = Math.max(xa, xb);
            float gz0 = Math.min(za, zb), gz1 = Math.max(za, zb);
            b.mat(Mat.BOX_SHELL).taperedBox(gx0, 0.1f, gz0, gx1, BODY_TOP - 0.05f, gz1, 0.18f, 0.18f);
        }
        // reinforcing bands below the rim
        float br = 0.22f;
        b.mat(Mat.BOX_SHELL);
        // Bands stand br = 0.22 proud of the outer walls, starting exactly at Z0, Z1, X0 or X1.
        b.box(X0 + 1.6f, 5.95f, Z1, X1 - 1.6f, 6.55f, Z1 + br,
                null, null, Mat.BOX_SHELL, Mat.BOX_SHELL, Mat.BOX_SHELL, null);
        b.box(X0 + 1.6f, 5.95f, Z0 - br, X1 - 1.6f, 6.55f, Z0,
                null, null, Mat.BOX_SHELL, Mat.BOX_SHELL, null, Mat.BOX_SHELL);
        b.box(X0 - br, 5.95f, Z0 + 1.6f, X0, 6.55f, Z1 - 1.6f,
                null, Mat.BOX_SHELL, Mat.BOX_SHELL, Mat.BOX_SHELL, null, null);
        b.box(X1, 5.95f, Z0 + 1.6f, X1 + br, 6.55f, Z1 - 1.6f,
                Mat.BOX_SHELL, null, Mat.BOX_SHELL, Mat.BOX_SHELL, null, null);
        // vertical ribs on the back face
        for (float x : new float[] { X0 + 4.3f, X1 - 4.3f }) {
            b.box(x - 0.3f, 0.6f, Z0 - br, x + 0.3f, 5.95f, Z0,
                    Mat.BOX_SHELL, Mat.BOX_SHELL, null, null, null, Mat.BOX_SHELL);
        }

        // front plate, display bezel, screen and LED surround
        b.mat(Mat.BOX_PLATE).box(X0 + 4.7f, 1.3f, Z1, X1 - 4.7f, BODY_TOP - 2f, Z1 + 0.05f,
                null, null, null, null, Mat.BOX_PLATE, null);
        b.mat(Mat.SCREEN_FRAME).box(X0 + 10.35f, 1.2f, Z1, X1 - 1.65f, 2.95f, Z1 + 0.05f,
                Mat.SCREEN_FRAME, Mat.SCREEN_FRAME, Mat.SCREEN_FRAME, Mat.SCREEN_FRAME, null, null);
        b.mat(Mat.LCD).box(X0 + 10.5f, 1.35f, Z1 + 0.05f, X1 - 1.8f, 2.8f, Z1 + 0.06f,
                null, null, null, null, Mat.LCD, null);
        b.mat(Mat.SCREEN_FRAME).box(X1 - 1.55f, 1.75f, Z1, X1 - 0.95f, 2.35f, Z1 + 0.02f,
                null, null, null, null, Mat.SCREEN_FRAME, null);

        // latch mounts on the front face
        for (float lx : LATCH_X) {
            // Mounts are centred on the same LATCH_X and LATCH_PIVOT_Y that render() pivots each
            // latch on.
            b.mat(Mat.BOX_HINGE).box(lx - 0.75f, LATCH_PIVOT_Y - 0.75f, Z1, lx + 0.75f, LATCH_PIVOT_Y + 0.3f, Z1 + 0.3f);
        }
        // hinge knuckles along the back wall
        for (float hx : new float[] { 2.4f, 7.2f, 12.0f }) {
            b.push().translate(hx, HINGE_Y - 0.1f, HINGE_Z - 0.15f).rotateZ(90);
            b.mat(Mat.BOX_HINGE).cylinder(0.32f, 0, 1.6f, 10, Mat.BOX_HINGE, Mat.BOX_HINGE);
            b.pop();
        }
        // round fitting on the left side
        b.push().translate(X0 - 0.05f, HINGE_Y - 3.4f, 8.0f).rotateZ(90);
        b.mat(Mat.BOX_HINGE).cylinder(0.7f, -0.2f, 0, 12, Mat.BOX_HINGE, Mat.ALUMINIUM);
        b.pop();

        return b.build();
    }

    /** Lid in hinge-local coordinates: slab, tapered top, ribs, handle mounts, latch catches, hinge
     * knuckles and a hazard stripe on the front edge. */
    private static Mesh buildLid() {
        MeshBuilder b = new MeshBuilder();
        // Lid z runs from 0 at the hinge to d = 9.2, so its front edge lands on Z1 when closed.
        // The latch catches and hazard stripe at z = d therefore meet the body's front.
        float d = Z1 - Z0;
        b.mat(Mat.BOX_SHELL).box(X0, 0, 0, X1, 0.9f, d,
                Mat.BOX_SHELL, Mat.BOX_SHELL, null, Mat.BOX_FOAM, Mat.BOX_SHELL, Mat.BOX_SHELL);
        b.mat(Mat.BOX_SHELL).taperedBox(X0, 0.9f, 0, X1, LID_H, d, 0.45f, 0.45f);

        // raised ribs across the top
        for (float z : new float[] { 1.6f, d - 1.6f }) {
            b.mat(Mat.BOX_SHELL).box(X0 + 1.2f, LID_H, z - 0.3f, X1 - 1.2f, LID_H + 0.25f, z + 0.3f);
        }
        // handle pivot mounts
        for (float x : new float[] { HANDLE_X0, HANDLE_X1 }) {
            // These literals track HANDLE_X0/X1 and the handle pivot. The mounts span z
            // 4.05..5.15, centred on HANDLE_PIVOT_Z 4.6, and rise to y 2.3 around HANDLE_PIVOT_Y
            // 2.05. They must follow those constants if they change.
            b.mat(Mat.BOX_HINGE).box(x - 0.45f, LID_H - 0.05f, 4.0499997f, x + 0.45f, 2.3f, 5.15f);
        }
        // latch catches on the front edge
        for (float lx : LATCH_X) {
            b.mat(Mat.BOX_HINGE).box(lx - 0.6f, 0.15f, d, lx + 0.6f, 0.75f, d + 0.25f);
        }
        // hinge knuckles, interleaved with the body's
        for (float hx : new float[] { 4.0f, 8.8f, 13.6f }) {
            b.push().translate(hx - 0.8f, -0.1f, -0.15f).rotateZ(-90);
            b.mat(Mat.BOX_HINGE).cylinder(0.32f, -1.6f, 0, 10, Mat.BOX_HINGE, Mat.BOX_HINGE);
            b.pop();
        }
        // hazard stripe on the front edge
        b.mat(Mat.HAZARD).box(X0 + 1.2f, 0.25f, d, X1 - 1.2f, 0.65f, d + 0.02f,
                null, null, null, null, Mat.HAZARD, null);

        return b.build();
    }

    /** Carry handle as its own mesh: uprights, pivot barrels, cross bar and grip, in pose-local
     * coordinates around {@link #HANDLE_PIVOT_Y}/{@link #HANDLE_PIVOT_Z}. */
    private static Mesh buildHandle() {
        MeshBuilder b = new MeshBuilder();
        for (float x : new float[] { HANDLE_X0, HANDLE_X1 }) {
            b.mat(Mat.STEEL).box(x - 0.18f, -0.2f, -0.22f, x + 0.18f, HANDLE_LEN, 0.22f);
            b.push().translate(x, 0f, 0f).rotateZ(90).mat(Mat.BOX_HINGE)
                    .cylinder(0.28f, -0.25f, 0.25f, 10, Mat.BOX_HINGE, Mat.ALUMINIUM).pop();
        }
        b.mat(Mat.STEEL).box(HANDLE_X0 - 0.18f, HANDLE_LEN - 0.4f, -0.22f, HANDLE_X1 + 0.18f, HANDLE_LEN, 0.22f);
        // The grip overhangs the cross bar: 0.14 thicker on each face and 0.12 above HANDLE_LEN.
        b.mat(Mat.GRIP).box(HANDLE_X0 + 0.5f, HANDLE_LEN - 0.55f, -0.36f, HANDLE_X1 - 0.5f, 2.7199998f, 0.36f);
        return b.build();
    }

    /** Front latch: plate with a hook at the top, a small block and a pivot pin. */
    private static Mesh buildLatch() {
        MeshBuilder b = new MeshBuilder();
        b.mat(Mat.ALUMINIUM).box(-0.62f, -0.4f, 0f, 0.62f, 2.15f, 0.22f);
        b.mat(Mat.ALUMINIUM).box(-0.62f, 1.85f, -0.35f, 0.62f, 2.15f, 0);
        b.mat(Mat.BOX_HINGE).box(-0.5f, -0.3f, 0.22f, 0.5f, 0.2f, 0.32f);
        b.push().rotateZ(90).mat(Mat.STEEL).cylinder(0.14f, -0.7f, 0.7f, 8, Mat.STEEL, Mat.STEEL);
        b.pop();
        return b.build();
    }

    /** Seven-segment glyphs 0-9. */
    private static Mesh[] buildDigits() {
        // segments: bit0 a (top), 1 b top-right, 2 c bottom-right, 3 d bottom, 4 e bottom-left,
        // 5 f top-left, 6 g middle
        int[] map = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
        final float w = 0.55f, h = 1.05f, t = 0.10f;
        // each bar: x0, y0, x1, y1
        float[][] seg = {
                { t, h - t, w - t, h },            // a
                { w - t, h / 2, w, h - t },        // b
                { w - t, t, w, h / 2 },            // c
                { t, 0, w - t, t },                // d
                { 0, t, t, h / 2 },                // e
                { 0, h / 2, t, h - t },            // f
                { t, h / 2 - t / 2, w - t, h / 2 + t / 2 }, // g
        };
        Mesh[] out = new Mesh[10];
        for (int d = 0; d < 10; d++) {
            MeshBuilder b = new MeshBuilder().emissive(true).mat(Mat.SEGMENT);
            for (int k = 0; k < 7; k++) {
                // Bit k of the glyph's mask switches on bar k of seg.
                if (((map[d] >> k) & 1) == 0) continue;
                float[] r = seg[k];
                // thin slab, only the front face drawn
                b.box(r[0], r[1], 0f, r[2], r[3], 0.01f,
                        null, null, null, null, Mat.SEGMENT, null);
            }
            out[d] = b.build();
        }
        return out;
    }
}
