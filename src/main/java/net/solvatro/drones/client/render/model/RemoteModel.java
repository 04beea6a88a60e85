package net.solvatro.drones.client.render.model;

import java.util.function.Consumer;

import net.solvatro.drones.client.render.mesh.Mat;
import net.solvatro.drones.client.render.mesh.Mesh;
import net.solvatro.drones.client.render.mesh.MeshBuilder;
import net.solvatro.drones.client.render.mesh.MeshSink;
import net.solvatro.drones.drone.DroneButton;

/**
 * The hand-held drone remote as geometry: two sticks, a screen and two rows
 * of face buttons. Pure meshes, drawn through a {@link MeshSink}.
 */
public final class RemoteModel {
    private RemoteModel() {
    }

    /**
     * Dynamic state for one drawn remote.
     *
     * <ul>
     *   <li>leftX/leftY, rightX/rightY: stick deflections</li>
     *   <li>highlighted: the button id to glow, or -1</li>
     *   <li>pressed: button id with a depress animation, or -1</li>
     *   <li>pressDepth: press animation phase</li>
     *   <li>display: value shown on the screen, or -1 for "--"</li>
     *   <li>displayWarn: blink the screen and strobe the warning LED</li>
     *   <li>powered: LEDs and screen are lit</li>
     *   <li>linked: the link LED and TARGET_MODE LED state</li>
     *   <li>targetAll: TARGET_MODE LED red (all) vs green (hostile)</li>
     *   <li>time: clock driving the blink and pulse animations</li>
     * </ul>
     */
    public static final class State {
        public float leftX, leftY, rightX, rightY;
        public int highlighted = -1;
        public int pressed = -1;
        public float pressDepth;
        public int display = -1;
        public boolean displayWarn;
        public boolean powered;
        public boolean linked;
        public boolean targetAll;
        public float time;
    }

    /**
     * Not a compile-time constant, so it must stay declared above BODY and the other meshes.
     * Static fields initialize in text order, and buttonTop reads this value while BODY is built.
     */
    public static final int BUTTONS = DroneButton.values().length;

    /** Height of the housing's top face above the model origin. */
    public static final float FACE_Y = 2.6f;

    /** Stick base X and the Z both sticks sit at. */
    public static final float STICK_X = 8.5f;
    public static final float STICK_Z = 1.4f;
    /** Height of a stick's thumb pad. */
    public static final float THUMB_Y = 5.8f;

    /** Button cap width. */
    private static final float BTN = 1.75f;

    /** Clearance between a button cap and its surrounding ring. */
    private static final float BEZEL = 0.14f;
    /** Max cap travel into the housing. */
    private static final float BTN_TRAVEL = 0.4f;
    /** Cap height. */
    private static final float BTN_H = 0.9f;
    private static final int FAR_ROW = 5; // the first buttons form the far row
    /** Spacing between button columns. */
    private static final float PITCH = 2.06f;
    /**
     * Far row, then near row. This must also precede MODE_LED_Z and BODY for the same
     * initialization-order reason. MODE_LED_Z works out to (0.35 + 2.95) / 2 = 1.65.
     */
    private static final float[] ROW_Z = {0.35f, 2.95f};
    /** TARGET_MODE's LED sits between the two button rows. */
    private static final float MODE_LED_Z = (ROW_Z[0] + ROW_Z[1]) / 2f;

    public static final Mesh BODY = buildBody();
    public static final Mesh ANTENNA = build(RemoteModel::antenna);
    /** The stand-alone screen piece, with its frame closed on all sides. */
    public static final Mesh SCREEN = build(b -> screen(b, true));
    private static final Mesh STICK_BASE = buildStickBase();
    private static final Mesh STICK = buildStick();
    private static final Mesh[] CAPS = buildCaps();
    private static final Mesh HIGHLIGHT = buildHighlight();
    private static final Mesh LED_POWER = led(Mat.LED_GREEN, -6.7f, 3.0f);
    private static final Mesh LED_LINK = led(Mat.LED_BLUE, 6.7f, 3.0f);
    private static final Mesh LED_WARN = led(Mat.LED_RED, 6.7f, 3.0f);
    private static final Mesh LED_MODE_HOSTILE =
        led(Mat.LED_GREEN, buttonTop(DroneButton.TARGET_MODE.ordinal())[0], MODE_LED_Z, 0.2f);
    private static final Mesh LED_MODE_ALL =
        led(Mat.LED_RED, buttonTop(DroneButton.TARGET_MODE.ordinal())[0], MODE_LED_Z, 0.2f);
    private static final Mesh[] SEGMENTS = buildSegments();
    private static final Mesh PERCENT = buildPercent();
    private static final Mesh SCREEN_GLOW = buildScreenGlow();

    /**
     * Each call gets its own builder, so the meshes share no builder state.
     */
    private static Mesh build(java.util.function.Consumer<MeshBuilder> parts) {
        MeshBuilder b = new MeshBuilder();
        parts.accept(b);
        return b.build();
    }

    /**
     * The signal antenna: a slab mast on a gunmetal foot, with a white LED
     * strip near the tip.
     */
    private static void antenna(MeshBuilder b) {
        b.mat(Mat.ANTENNA).hexa(GunDroneModel.slab(-1.0f, 1.0f, 0.3f, 7.4f, -0.26f, 0.26f, 0.22f, 0.0f, 0.0f),
            Mat.ANTENNA, Mat.ANTENNA, Mat.ANTENNA, Mat.ANTENNA, Mat.ANTENNA, Mat.ANTENNA);
        b.mat(Mat.GUNMETAL).box(-0.7f, -0.2f, -0.35f, 0.7f, 0.6f, 0.35f);
        b.mat(Mat.WHITE_LED).box(-0.8f, 6.3f, 0.26f, 0.8f, 6.5f, 0.28f,
            null, null, null, null, Mat.SLOT_DARK, null);
    }

    /**
     * The screen: a frame slab with the LCD glass on top. {@code closed}
     * also gives the frame its fourth face.
     */
    private static void screen(MeshBuilder b, boolean closed) {
        b.mat(Mat.SCREEN_FRAME).box(-5.6f, 0.0f, -2.2f, 5.6f, 0.35f, 2.2f,
            Mat.SCREEN_FRAME, Mat.SCREEN_FRAME, Mat.SCREEN_FRAME,
            closed ? Mat.SCREEN_FRAME : null, Mat.SCREEN_FRAME, Mat.SCREEN_FRAME);
        // The glass, only its top face drawn.
        b.mat(Mat.LCD).box(-5.0f, 0.35f, -1.7f, 5.0f, 0.38f, 1.7f,
            null, null, Mat.LCD, null, null, null);
    }

    /**
     * Top-face center of button {@code ordinal}: the first {@link #FAR_ROW}
     * buttons form the far row, the rest the near row, each row centered on x.
     */
    public static float[] buttonTop(int ordinal) {
        boolean far = ordinal < FAR_ROW;
        int col = far ? ordinal : ordinal - FAR_ROW;
        int rowLen = far ? FAR_ROW : BUTTONS - FAR_ROW;
        // With ten buttons both rows hold five, so x is (col - 2) * 2.06: -4.12, -2.06, 0, 2.06,
        // 4.12. The y of 3.5 is FACE_Y plus the 0.9 cap top, the surface of an unpressed cap.
        return new float[] {(col - (rowLen - 1) / 2f) * PITCH, 3.5f, ROW_Z[far ? 0 : 1]};
    }

    private static Mat icon(DroneButton button) {
        return switch (button) {
            case PREV -> Mat.ICON_PREV;
            case AUTO_TARGET -> Mat.ICON_TARGET;
            case TARGET_MODE -> Mat.ICON_TARGET_MODE;
            case SWARM -> Mat.ICON_SWARM;
            case NEXT -> Mat.ICON_NEXT;
            case POWER -> Mat.ICON_POWER;
            case SENTRY -> Mat.ICON_SENTRY;
            case HOME -> Mat.ICON_HOME;
            case DOCK -> Mat.ICON_DOCK;
            case LAND -> Mat.ICON_LAND;
        };
    }

    public static float[] stickTop(boolean right, float tiltX, float tiltZ) {
        // Linear estimate of the tilted top: 0.9 per unit of deflection, with z moving opposite to
        // tiltZ and height fixed at 5.4. It does not follow the rotations applied in stick.
        return new float[] {(right ? STICK_X : -STICK_X) + tiltX * 0.9f, 5.4f, STICK_Z - tiltZ * 0.9f};
    }

    public static void render(MeshSink sink, State state) {
        sink.draw(BODY);
        stick(sink, -STICK_X, state.leftX, state.leftY);
        stick(sink, STICK_X, state.rightX, state.rightY);
        for (int id = 0; id < BUTTONS; id++) {
            float[] p = buttonTop(id);
            // pressDepth scales BTN_TRAVEL, so 1 sinks the cap the full 0.4. A value of -1 in
            // pressed or highlighted matches no id.
            float depth = id == state.pressed ? state.pressDepth * BTN_TRAVEL : 0f;
            // Each button's translation is undone by pop, so offsets never carry over between loop
            // passes.
            sink.push();
            sink.translate(p[0], FACE_Y - depth, p[2]);
            sink.draw(CAPS[id]);
            if (id == state.highlighted) {
                // Gentle breathing cue: the additive ghost pulses, the solid
                // ring stays steady. The ring is lifted back by the cap's
                // sink depth so it stays at the surface.
                float pulse = 0.75f + 0.25f * (float) Math.sin(state.time * 0.35f);
                // Cancels the cap's press depth so ring and ghost stay at the face while the cap
                // sinks.
                sink.translate(0f, depth, 0f);
                // pulse runs from 0.5 to 1.0 with a period of 2π / 0.35, about 18 time units.
                sink.draw(HIGHLIGHT, MeshSink.Layer.ADDITIVE, pulse);
                sink.draw(HIGHLIGHT, MeshSink.Layer.SOLID, 1f);
            }
            sink.pop();
        }
        if (state.powered) {
            sink.draw(LED_POWER);
            // The screen blinks while a warning is shown.
            boolean blinkOff = state.displayWarn && (state.time % 16f) < 6f;
            if (!blinkOff) {
                sink.draw(SCREEN_GLOW, MeshSink.Layer.ADDITIVE, 0.35f);
                drawDisplay(sink, state.display);
            }
            // LED_WARN and LED_LINK occupy the same spot at (6.7, 3.0), so at most one of them is
            // drawn.
            if (state.displayWarn) {
                // The warning LED strobes in place of the link LED.
                if ((state.time % 10f) < 5f) {
                    sink.draw(LED_WARN);
                }
            } else if (state.linked) {
                sink.draw(LED_LINK);
            }
            // The TARGET_MODE LED shows only while powered and linked. targetAll picks red over
            // green.
            if (state.linked) {
                sink.draw(state.targetAll ? LED_MODE_ALL : LED_MODE_HOSTILE);
            }
        }
    }

    /** Stick base plus the stick column tilted by its deflection. */
    private static void stick(MeshSink sink, float baseX, float tiltX, float tiltZ) {
        sink.push();
        sink.translate(baseX, FACE_Y, STICK_Z);
        sink.draw(STICK_BASE);
        // The base is drawn before the rotations so only the stick tilts. One unit of deflection
        // is 25 degrees. X is applied before Z, and swapping them changes the combined tilt.
        sink.rotateX(tiltZ * -25f);
        sink.rotateZ(tiltX * -25f);
        sink.draw(STICK);
        sink.pop();
    }

    /** RIGHT-aligned readout, so the "%" sits at a fixed x for any digit count. */
    private static void drawDisplay(MeshSink sink, int value) {
        // Negative values show "--" and anything above 100 is capped, so at most three characters
        // are drawn.
        String text = value < 0 ? "--" : Integer.toString(Math.min(100, value));
        float digitW = 1.75f;
        // The last digit's right edge is always at 1.3, leaving 0.6 before the "%" at 1.9. For
        // "100": startX = 1.3 - 3 * 1.75 = -3.95, and the digit centers are -3.075, -1.325 and
        // 0.425.
        float startX = 1.3f - text.length() * digitW;
        for (int i = 0; i < text.length(); i++) {
            int mask = mask(text.charAt(i));
            sink.push();
            sink.translate(startX + i * digitW + digitW / 2f, 0f, 0f);
            for (int seg = 0; seg < 7; seg++) {
                if ((mask & (1 << seg)) != 0) {
                    sink.draw(SEGMENTS[seg]);
                }
            }
            sink.pop();
        }
        sink.draw(PERCENT);
    }

    /** Seven-segment bitmask: bit0 top, 1 top-right, 2 bottom-right, 3 bottom, 4 bottom-left, 5 top-left, 6 middle. */
    private static int mask(char c) {
        return switch (c) {
            case '0' -> 0b0111111;
            case '1' -> 0b0000110;
            case '2' -> 0b1011011;
            case '3' -> 0b1001111;
            case '4' -> 0b1100110;
            case '5' -> 0b1101101;
            case '6' -> 0b1111101;
            case '7' -> 0b0000111;
            case '8' -> 0b1111111;
            case '9' -> 0b1101111;
            // Any other character, including '-', lights only the middle segment.
            default -> 0b1000000;
        };
    }

    /** The body: housing, two side grips, screen cradle, stick rings, antennas and button rings. */
    private static Mesh buildBody() {
        MeshBuilder b = new MeshBuilder();
        // Main housing slab.
        b.mat(Mat.PLASTIC).hexa(GunDroneModel.slab(-10.6f, 10.6f, 0f, 2.6f, -6.6f, 5.2f, 0.5f, 0.5f, 0f));
        // Underside hull.
        b.mat(Mat.PLASTIC).hexa(new float[][] {
            {-9, -1.4f, -5.6f}, {9, -1.4f, -5.6f}, {-10.4f, 0, -6.4f}, {10.4f, 0, -6.4f},
            {-9, -1.0f, 3.6f}, {9, -1.0f, 3.6f}, {-10.4f, 0, 5.0f}, {10.4f, 0, 5.0f}});
        // One flared grip per side.
        for (float side : new float[] {-1, 1}) {
            float xi = 9.6f * side;
            float xo = 13.6f * side;
            float[][] c = new float[8][];
            // Index 0 is always the lower x on both sides. That keeps the corner order (bit0 x,
            // bit1 top, bit2 near) the same as the underside hull, so one face list serves both
            // grips.
            float[] xs = {side < 0 ? xo : xi, side < 0 ? xi : xo};
            for (int i = 0; i < 8; i++) {
                float x = xs[i & 1];
                boolean top = (i & 2) != 0;
                boolean near = (i & 4) != 0;
                boolean outer = x == xo;
                // The outer face is pinched in height and shifted in depth.
                float y = (top ? near ? 1.4f : 2.5f : near ? -3.4f : -1.2f)
                    + (outer ? (top ? -0.6f : 0.7f) : 0);
                float z = (near ? 8.4f : -3.0f) + (outer ? (near ? -0.8f : 0.6f) : 0);
                c[i] = new float[] {x, y, z};
            }
            b.hexa(c, Mat.GRIP, Mat.GRIP, Mat.PLASTIC, Mat.GRIP, Mat.GRIP, Mat.PLASTIC);
            // Rubber bumper and a gunmetal plate at each front corner.
            b.mat(Mat.RUBBER).box(side < 0 ? -12.2f : 10.0f, -0.6f, -7.6f, side < 0 ? -10.0f : 12.2f, 2.0f, -5.2f);
            b.mat(Mat.GUNMETAL).box(side < 0 ? -9.6f : 6.8f, 0.6f, -7.3f, side < 0 ? -6.8f : 9.6f, 1.8f, -6.6f);
        }
        // Face plate on top, open on one side.
        b.mat(Mat.OLIVE_DARK).box(-5.5f, FACE_Y, -1.4f, 5.5f, FACE_Y + 0.12f, 4.7f,
            Mat.OLIVE_DARK, Mat.OLIVE_DARK, Mat.OLIVE_DARK, null, Mat.OLIVE_DARK, Mat.OLIVE_DARK);
        // The built-in screen.
        b.push().translate(0f, FACE_Y, -3.8f);
        // Here one frame face is left open, while the stand-alone SCREEN is closed.
        screen(b, false);
        b.pop();
        // Stick base rings.
        for (float side : new float[] {-1, 1}) {
            b.push().translate(side * STICK_X, FACE_Y, STICK_Z);
            b.tube(3.1f, 2.6f, -0.05f, 0.35f, 20, Mat.GUNMETAL, Mat.SLOT_DARK, Mat.GUNMETAL);
            b.pop();
        }
        // Four ports on the front face, each with a steel pin.
        for (float x : new float[] {-3.2f, -1.6f, 1.6f, 3.2f}) {
            b.mat(Mat.GUNMETAL).box(x - 0.4f, 1.2f, -6.75f, x + 0.4f, 2.0f, -6.6f);
            b.push().translate(x, 1.6f, -6.75f).rotateX(-120f)
                .mat(Mat.STEEL).cylinder(0.14f, 0f, 1.0f, 6).pop();
        }
        // Twin antennas on hinges at the front, canted outward.
        for (float side : new float[] {-1, 1}) {
            // 0.1 inboard of each stick's base axis.
            float hx = side * (STICK_X - 0.1f);
            b.push().translate(hx, 2.3999999f, -6.8f).rotateZ(90f)
                .mat(Mat.GUNMETAL).cylinder(0.55f, -1.4f, 1.4f, 10).pop();
            // Same hinge point as the cylinder above. -24 * side cants each antenna outward before
            // it is tipped 38 degrees about X.
            b.push().translate(hx, 2.3999999f, -6.8f).rotateZ(-24f * side).rotateX(-38f);
            antenna(b); // the standalone antenna, full size up its rod
            b.pop();
        }
        // Steel strip under the tail.
        b.mat(Mat.STEEL).box(-1.5f, -1.2f, 4.6f, 1.5f, -0.8f, 5.4f);
        // Dark sockets for the power and link LEDs.
        b.mat(Mat.SLOT_DARK).box(-7.0f, FACE_Y, 2.7f, -6.4f, FACE_Y + 0.05f, 3.3f);
        b.mat(Mat.SLOT_DARK).box(6.4f, FACE_Y, 2.7f, 7.0f, FACE_Y + 0.05f, 3.3f);
        // A ring around each button, open on top.
        for (int id = 0; id < BUTTONS; id++) {
            float[] p = buttonTop(id);
            float x = p[0];
            float z = p[2];
            // 0.875 + 0.14 = 1.015 half-width. The ring spans 2.72 to 2.9, so a resting cap's base
            // at 2.8 sits inside it.
            float r = BTN / 2f + BEZEL;
            b.mat(Mat.GUNMETAL).box(x - r, FACE_Y + 0.12f, z - r,
                x + r, 2.8999999f, z + r,
                Mat.GUNMETAL, Mat.GUNMETAL, Mat.GUNMETAL, null, Mat.GUNMETAL, Mat.GUNMETAL);
        }
        // Dark socket for the TARGET_MODE LED between the rows.
        float lx = buttonTop(DroneButton.TARGET_MODE.ordinal())[0];
        b.mat(Mat.SLOT_DARK).box(lx - 0.28f, FACE_Y + 0.12f, MODE_LED_Z - 0.28f,
            lx + 0.28f, 2.8f, MODE_LED_Z + 0.28f);
        return b.build();
    }

    /** Rubber boot at the foot of a stick. */
    private static Mesh buildStickBase() {
        MeshBuilder b = new MeshBuilder();
        b.frustum(2.5f, 1.4f, -0.1f, 0.55f, 18, Mat.RUBBER, null, Mat.RUBBER);
        return b.build();
    }

    /** Steel shaft topped by a thumb pad. */
    private static Mesh buildStick() {
        MeshBuilder b = new MeshBuilder();
        b.mat(Mat.STEEL).cylinder(0.32f, 0.0f, 2.7f, 10);
        b.push().translate(0.0f, 2.7f, 0.0f);
        b.frustum(1.15f, 1.25f, 0.0f, 0.45f, 16, Mat.GRIP, Mat.GUNMETAL, null);
        b.frustum(1.25f, 1.1f, 0.45f, 0.6f, 16, Mat.GUNMETAL, null, Mat.GRIP);
        b.pop();
        return b.build();
    }

    /** One cap per button, its top face showing the button's icon; POWER is red. */
    private static Mesh[] buildCaps() {
        Mesh[] caps = new Mesh[BUTTONS];
        // Half of BTN. The cap body spans 0.2 to 0.9 with its top left open for the icon quad, so
        // at rest the cap face is at FACE_Y + 0.9 = 3.5, the y buttonTop returns.
        float h = 0.875f;
        for (int i = 0; i < BUTTONS; i++) {
            MeshBuilder b = new MeshBuilder();
            DroneButton button = DroneButton.byId(i);
            Mat side = button == DroneButton.POWER ? Mat.RED_TINT : Mat.GUNMETAL;
            b.box(-h, 0.2f, -h, h, BTN_H, h, side, side, null, null, side, side);
            float y = BTN_H;
            b.quad(new float[] {-h, y, h}, new float[] {h, y, h}, new float[] {h, y, -h}, new float[] {-h, y, -h},
                icon(button));
            caps[i] = b.build();
        }
        return caps;
    }

    /** Square frame around a cap. */
    private static Mesh buildHighlight() {
        MeshBuilder b = new MeshBuilder().emissive(true).mat(Mat.HIGHLIGHT);
        // in is 0.02 wider than the cap's 0.875 half-width, and out clears the ring's 1.015, so
        // the frame surrounds both without touching the cap.
        float in = 0.895f;
        float out = 1.145f;
        float y0 = 0.15f;
        float y1 = 1.15f;
        b.box(-out, y0, -out, out, y1, -in);
        b.box(-out, y0, in, out, y1, out);
        b.box(-out, y0, -in, -in, y1, in);
        b.box(in, y0, -in, out, y1, in);
        return b.build();
    }

    private static Mesh led(Mat m, float x, float z) {
        return led(m, x, z, 0.3f);
    }

    private static Mesh led(Mat m, float x, float z, float r) {
        // 2.65 is the top of the dark sockets (FACE_Y + 0.05), so each LED stands on its socket.
        // The 0.3 default radius fills the 0.6 square socket.
        return new MeshBuilder().emissive(true).mat(m).box(x - r, 2.6499999f, z - r, x + r, 2.85f, z + r).build();
    }

    /** The seven segments of one digit, in {@link #mask} bit order, centered on x = 0. */
    private static Mesh[] buildSegments() {
        // 3.0 puts the segment tops 0.02 above the built-in glass at 2.98. zm = -3.8 is the
        // screen's center, with zt and zb 1.3 to either side.
        float y = 3.0f;
        float w = 1.15f;
        float t = 0.24f;
        float zt = -5.1f;
        float zm = -3.8f;
        float zb = -2.5f;
        float[][] seg = {
            {-w / 2f, zt - t / 2f, w / 2f, zt + t / 2f},
            {w / 2f - t, zt, w / 2f, zm},
            {w / 2f - t, zm, w / 2f, zb},
            {-w / 2f, zb - t / 2f, w / 2f, zb + t / 2f},
            {-w / 2f, zm, -w / 2f + t, zb},
            {-w / 2f, zt, -w / 2f + t, zm},
            {-w / 2f, zm - t / 2f, w / 2f, zm + t / 2f}};
        Mesh[] out = new Mesh[7];
        for (int i = 0; i < 7; i++) {
            float[] r = seg[i];
            // Each segment is inset 0.04 on every side so neighbours leave a visible gap. Only the
            // top face is drawn.
            out[i] = new MeshBuilder().emissive(true).mat(Mat.SEGMENT)
                .box(r[0] + 0.04f, y - 0.02f, r[1] + 0.04f, r[2] - 0.04f, y, r[3] - 0.04f,
                    null, null, Mat.SEGMENT, null, null, null).build();
        }
        return out;
    }

    /** The "%" sign after the digits, followed by a small battery glyph. */
    private static Mesh buildPercent() {
        MeshBuilder b = new MeshBuilder().emissive(true).mat(Mat.SEGMENT);
        float y = 3.0f;
        b.box(1.9f, y - 0.02f, -5.0f, 2.3f, y, -4.6f, null, null, Mat.SEGMENT, null, null, null);
        b.box(3.0f, y - 0.02f, -3.0f, 3.4f, y, -2.6f, null, null, Mat.SEGMENT, null, null, null);
        b.push().translate(2.65f, y - 0.01f, -3.8f).rotateY(-35f);
        b.box(-0.12f, -0.01f, -1.35f, 0.12f, 0.01f, 1.35f, null, null, Mat.SEGMENT, null, null, null);
        b.pop();
        b.box(3.9f, y - 0.02f, -4.6f, 4.7f, y, -4.4f, null, null, Mat.SEGMENT, null, null, null);
        b.box(3.9f, y - 0.02f, -3.2f, 4.7f, y, -3.0f, null, null, Mat.SEGMENT, null, null, null);
        b.box(3.9f, y - 0.02f, -4.6f, 4.1f, y, -3.0f, null, null, Mat.SEGMENT, null, null, null);
        b.box(4.5f, y - 0.02f, -4.6f, 4.7f, y, -3.0f, null, null, Mat.SEGMENT, null, null, null);
        b.box(4.15f, y - 0.02f, -4.85f, 4.45f, y, -4.6f, null, null, Mat.SEGMENT, null, null, null);
        return b.build();
    }

    /** Backlight quad just above the built-in screen's glass. */
    private static Mesh buildScreenGlow() {
        // 2.985 sits between the glass top (FACE_Y + 0.38 = 2.98) and the segment tops at 3.0, so
        // the glow covers the glass without hiding the digits. Its z span of -5.5 to -2.1 is the
        // glass's ±1.7 around the screen's -3.8 offset.
        float y = 2.985f;
        return new MeshBuilder().emissive(true)
            .quad(new float[] {-5.0f, y, -2.1f}, new float[] {5.0f, y, -2.1f}, new float[] {5.0f, y, -5.5f},
                new float[] {-5.0f, y, -5.5f}, Mat.LED_BLUE).build();
    }
}
