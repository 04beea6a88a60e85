package net.solvatro.drones.client.render.model;

import net.solvatro.drones.client.render.mesh.Mat;
import net.solvatro.drones.client.render.mesh.Mesh;
import net.solvatro.drones.client.render.mesh.MeshBuilder;
import net.solvatro.drones.client.render.mesh.MeshSink;

/**
 * Ammunition belt models: the belt pack, its links and cartridges, the
 * loader loop, the loading clip and the ground item.
 */
public final class BeltModel {

    /** Spacing between neighbouring links along the belt. */
    public static final float PITCH = 0.46F;

    /** Links per row inside the pack. */
    public static final int PACK_ROW = 9;
    /** Rows of links stacked inside the pack. */
    public static final int PACK_LAYERS = 5;

    /** A live cartridge. */
    public static final Mesh CARTRIDGE = buildCartridge(true);
    /** A spent case. */
    public static final Mesh CASING = buildCartridge(false);
    /** A bare belt link. */
    public static final Mesh LINK = buildLink();
    /** A belt link with its cartridge seated. */
    public static final Mesh LOADED_LINK = buildLoadedLink();
    /** An empty link; the same mesh as {@link #LINK}. */
    public static final Mesh EMPTY_LINK = BeltModel.LINK;
    /** Muzzle tracer, authored 1 unit long along +Z. */
    public static final Mesh TRACER = buildTracer();
    /** Steel loading clip strip. */
    public static final Mesh CLIP_STRIP = buildClipStrip();

    // ---- Pack meshes, one per fill level 0..9, built on demand ----
    private static final Mesh[] PACKS = new Mesh[10];

    // Loop geometry: an upper run of LOOP_RUN links from LOOP_START_Z towards -Z,
    // a half-circle turn of radius LOOP_R, then a lower run of the same length back.
    private static final int LOOP_RUN = 10;

    /**
     * One clip's length along the belt: 10 × 0.46 = 4.6.
     */
    private static final float RUN = LOOP_RUN * PITCH;
    private static final float UPPER_Y = 0.75F;
    private static final float LOWER_Y = -0.55F;
    /**
     * Radius 0.65 and centre y 0.1, so the turn joins the upper run at 0.75 and the lower run at
     * -0.55.
     */
    private static final float LOOP_R = (UPPER_Y - LOWER_Y) / 2;
    private static final float LOOP_CY = (UPPER_Y + LOWER_Y) / 2;
    private static final float LOOP_START_Z = -2.2F;
    /**
     * Total path length 2 × RUN + π × LOOP_R = 9.2 + 2.042. It must be kept in step with those
     * constants.
     */
    private static final float LOOP_LEN = 11.242035F;

    private BeltModel() {}

    /**
     * Maps a round count to a 0..9 fill.
     *
     * @param rounds   remaining rounds
     * @param capacity magazine capacity
     * @return 0..9, with 9 only when full
     */
    public static int packFill(int rounds, int capacity) {
        // Checking for full before dividing means a capacity of 0 or less never reaches the
        // division.
        if (rounds <= 0) return 0;
        if (rounds >= capacity) return 9;
        // Partial packs stay within 1..8. For a capacity of 100, 1 round rounds to 0 and is raised
        // to 1, 99 rounds round to 9 and are lowered to 8, and 50 rounds give 5.
        return Math.max(1, Math.min(8, Math.round(rounds * 9f / capacity)));
    }

    /**
     * The pack mesh for a fill level, built once and cached.
     *
     * @param fill 0..9 packed fill
     * @return the mesh for {@code fill}
     */
    public static Mesh pack(int fill) {
        // A fill outside 0..9 throws ArrayIndexOutOfBoundsException.
        Mesh m = PACKS[fill];
        if (m == null) PACKS[fill] = m = buildPack(fill);
        return m;
    }

    /** Pack frame with rows of links inside; the first {@code fill} links of each row are loaded. */
    private static Mesh buildPack(int fill) {
        MeshBuilder b = new MeshBuilder();
        float w = 0.8F, h = 1.15F, l = 2.2F;
        // Frame
        b.mat(Mat.STEEL).box(-w, -h, -l, w, -h + 0.18F, l);             // bottom plate
        b.mat(Mat.GUNMETAL).box(-w, -h, -l, w, h, -l + 0.12F);          // end walls
        b.mat(Mat.GUNMETAL).box(-w, -h, l - 0.12F, w, h, l);
        b.mat(Mat.GUNMETAL).box(-w + 0.3F, h - 0.06F, -l, w - 0.3F, h + 0.04F, -l + 0.6F);      // top rims
        b.mat(Mat.GUNMETAL).box(-w + 0.3F, h - 0.06F, l - 0.6F, w - 0.3F, h + 0.04F, l);
        // Side mount
        b.mat(Mat.STEEL).box(w, -0.25F, -0.9F, w + 0.3F, 0.25F, -0.7F);
        b.mat(Mat.STEEL).box(w, -0.25F, 0.7F, w + 0.3F, 0.25F, 0.9F);
        b.mat(Mat.RUBBER).box(w + 0.18F, -0.2F, -0.95F, w + 0.38F, 0.2F, 0.95F);
        // Stacked rows of links
        for (int layer = 0; layer < PACK_LAYERS; layer++) {
            // Five rows 0.42 apart, at y = -0.76, -0.34, 0.08, 0.50 and 0.92.
            float y = -h + 0.39F + layer * 0.42F;
            for (int k = 0; k < PACK_ROW; k++) {
                // Centres each row on z = 0: k = 0 lands at -1.84 and k = 8 at 1.84, inside the
                // end walls.
                float z = (k - (PACK_ROW - 1) / 2f) * PITCH;
                b.push().translate(0, y, z).rotateY(-90);
                // Every row gets the same fill, so fill 9 loads all links and fill 0 loads none.
                lowLink(b, k < fill);
                b.pop();
            }
        }
        return b.build();
    }

    /** Low-detail link for the pack, with a six-sided cartridge when loaded. */
    private static void lowLink(MeshBuilder b, boolean loaded) {
        b.mat(Mat.BELT_LINK);
        b.box(-0.2F, -0.2F, -0.46F, 0.2F, 0.2F, -0.24F);
        b.box(-0.2F, -0.17F, 0.02F, 0.2F, 0.17F, 0.14F);
        if (loaded) {
            b.push().rotateX(90);
            b.frustum(0.155F, 0.145F, -0.68F, 0.22F, 6, Mat.BRASS, Mat.BRASS, null);   // case
            b.frustum(0.145F, 0.085F, 0.22F, 0.42F, 6, Mat.BRASS, null, null);          // shoulder
            b.frustum(0.085F, 0.04F, 0.42F, 0.66F, 6, Mat.COPPER, null, null);          // bullet
            b.frustum(0.04F, 0.0F, 0.66F, 0.78F, 6, Mat.LED_GREEN, null, null);      // tip
            b.pop();
        }
    }

    // ---- Loader loop ----

    /**
     * Draws the belt between the pack and the linker: empty links along the
     * upper run and loaded links along the lower run, offset by the
     * fractional part of {@code travel}.
     *
     * @param sink     where to draw
     * @param packEndZ Z where the belt leaves the pack
     * @param linkerZ  Z of the linker
     * @param upperY   Y of the upper run
     * @param lowerY   Y of the lower run
     * @param out      fraction of the pack-to-linker gap the belt covers
     * @param travel   belt travel in links
     */
    public static void renderLoaderLoop(MeshSink sink, float x, float packEndZ, float linkerZ,
            float upperY, float lowerY, float out, float travel) {
        // A negative span draws nothing.
        float shown = (linkerZ - packEndZ) * out;
        float ph = travel - (float) Math.floor(travel);
        for (int k = 0; ; k++) {
            // As travel grows, upper links move away from the pack and lower links move back
            // towards it. Travel 2.25 puts the first upper link 0.115 out and the first lower link
            // 0.345 out.
            float up = (k + ph) * PITCH;
            float down = (k + 1 - ph) * PITCH;
            // Both offsets grow with k, so the loop ends once neither run has room.
            if (up > shown && down > shown) break;
            if (up <= shown) loopLink(sink, x, upperY, packEndZ + up, 0, false);
            if (down <= shown) loopLink(sink, x, lowerY, packEndZ + down, 0, true);
        }
    }

    /** Draws one link at the given position, tilted about X. */
    private static void loopLink(MeshSink sink, float x, float y, float z, float tilt, boolean loaded) {
        sink.push();
        sink.translate(x, y, z);
        sink.rotateX(tilt);
        sink.rotateY(-90);
        sink.draw(loaded ? LOADED_LINK : EMPTY_LINK);
        sink.pop();
    }

    /**
     * The ground item: the pack plus a loop of links around it. A negative
     * {@code use} shows the belt at rest. Otherwise every {@code clipTicks}
     * a clip of rounds is pressed into the lower run, seating at tick
     * {@code clipSeat}, after which the belt advances by one clip's length.
     */
    public static void renderBeltItem(MeshSink sink, int rounds, int capacity, float use,
            int clipTicks, int clipSeat) {
        sink.draw(pack(packFill(rounds, capacity)));
        float advanced, t;
        int cycle;
        if (use < 0) {
            advanced = 0;
            t = 0;
            cycle = -1;
        } else {
            // clipTicks must exceed clipSeat + 1, or the ease below divides by zero or a negative
            // span. With clipTicks 40 and clipSeat 20, use 110 gives cycle 2 and t 30, an eased
            // fraction of about 0.46, and advanced of about 24.6 links.
            cycle = (int) (use / clipTicks);
            t = use - cycle * clipTicks;
            // The belt holds still until the clip has seated, then eases forward
            float frac = t < clipSeat + 1 ? 0
                    : smooth(Math.min(1, (t - clipSeat - 1f) / (clipTicks - clipSeat - 1)));
            // Each finished cycle has moved the belt by one clip, LOOP_RUN links.
            advanced = cycle * LOOP_RUN + frac * LOOP_RUN;
        }
        // Path length where the lower run begins: 11.242 − 4.6 = 6.642.
        float lowerStart = LOOP_LEN - RUN;
        // Link j sits at sPos = (advanced − j) × PITCH, so only j from about advanced − 24.4 up to
        // advanced can be on the path. One extra index is taken on each side, and the check below
        // discards the rest.
        int first = (int) Math.floor(advanced - LOOP_LEN / PITCH) - 1;
        int last = (int) Math.ceil(advanced) + 1;
        for (int j = first; j <= last; j++) {
            float sPos = (advanced - j) * PITCH;
            if (sPos < 0 || sPos > LOOP_LEN) continue;
            boolean loaded;
            if (use < 0) {
                // At rest, a full pack shows every link loaded. Any rounds load only the lower
                // run, and no rounds leave all links empty.
                loaded = rounds >= capacity || (rounds > 0 && sPos >= lowerStart);
            } else {
                // The cycle in which this link was on the lower run to receive a round
                int pressedIn = (int) Math.ceil((j + lowerStart / PITCH) / LOOP_RUN);
                // Within its own cycle the link counts as loaded from the seat tick, the same tick
                // at which the clip stops drawing its rounds.
                loaded = pressedIn >= 0 && (cycle > pressedIn
                        || (cycle == pressedIn && t >= clipSeat));
            }
            float[] p = loopPoint(sPos);
            loopLink(sink, 0, p[0], p[1], p[2], loaded);
        }
        // The clip is drawn until two ticks after seating, so its drop stays visible while the
        // belt starts to move.
        if (use >= 0 && t < clipSeat + 2) {
            renderClip(sink, advanced, lowerStart, t, clipSeat);
        }
    }

    /**
     * The loading clip below the lower run: it rises into place, pushes its
     * rounds up into the links, and drops away once they have seated.
     */
    private static void renderClip(MeshSink sink, float advanced, float lowerStart,
            float t, int seat) {
        // Rises over the first four ticks. seat must be above 4, or the push below divides by zero
        // or runs backwards.
        float rise = smooth(Math.min(1, t / 4f));
        // Push the rounds up between the end of the rise and the seat tick
        float push = smooth(Math.max(0, Math.min(1, (t - 4) / (seat - 4f))));
        // Falls away after seating
        float drop = Math.max(0, t - seat);
        // At t = 0 the spine is at -5.5, at full rise it is at -1, and at full push -0.7. One tick
        // after seating it has fallen a further 1.6.
        float spineY = -1 - (1 - rise) * 4.5F + push * 0.3F - drop * drop * 1.6F;
        // Align the clip with the link slots on the lower run
        float zStart = LOOP_START_Z - RUN + ((float) Math.ceil(lowerStart / PITCH) * PITCH - lowerStart);
        // Ten slots 0.46 apart, ending at about -2.402.
        float zEnd = zStart + (LOOP_RUN - 1) * PITCH;
        sink.push();
        sink.translate(0, spineY, (zStart + zEnd) / 2);
        sink.draw(CLIP_STRIP);
        sink.pop();
        // Once seated the rounds are drawn as part of the loaded links
        if (t >= seat) return;
        for (int i = 0; i < LOOP_RUN; i++) {
            float z = zStart + i * PITCH;
            // Capped at LOWER_Y so rising rounds never pass above the lower run.
            float y = Math.min(LOWER_Y, spineY + 0.45F + push * 0.15F);
            sink.push();
            sink.translate(0, y, z);
            sink.rotateY(-90);
            sink.draw(CARTRIDGE);
            sink.pop();
        }
    }

    /**
     * The point on the loop at run length {@code sPos} as
     * {@code [y, z, link rotation in degrees]}.
     */
    private static float[] loopPoint(float sPos) {
        // The upper run heads from LOOP_START_Z towards -Z, reaching -6.8 at sPos = RUN.
        if (sPos <= RUN) return new float[] {UPPER_Y, LOOP_START_Z - sPos, 0};
        // π × LOOP_R ≈ 2.042, the half circle between the two runs.
        float arc = LOOP_LEN - 2 * RUN;
        if (sPos <= RUN + arc) {
            // Angles 0..π take y from 0.75 down to -0.55, and the link turns through 0..180°. z is
            // furthest out, at -7.45, at π/2.
            float a = (sPos - RUN) / LOOP_R;
            return new float[] {LOOP_CY + LOOP_R * (float) Math.cos(a),
                    LOOP_START_Z - RUN - LOOP_R * (float) Math.sin(a), (float) Math.toDegrees(a)};
        }
        // The lower run heads back towards +Z, with links turned 180° about X.
        return new float[] {LOWER_Y, LOOP_START_Z - RUN + (sPos - RUN - arc), 180};
    }

    // (x, z) positions of loose rounds, by count bracket
    private static final float[][][] ROUND_SPOTS = {
            {{0, 0}},
            {{-0.2F, 0}, {0.2F, 0}},
            {{-0.2F, 0.12F}, {0.2F, 0.12F}, {0, -0.22F}},
            {{0, 0}, {-0.34F, 0.1F}, {0.34F, 0.1F}, {-0.2F, -0.3F}, {0.2F, -0.3F}},
    };

    /**
     * Loose rounds: one cartridge below 2, two from 2, three from 8 and five
     * from 32.
     *
     * @param count number of rounds to depict
     */
    public static void renderRounds(MeshSink sink, int count) {
        // Counts of 1 or less, including 0, still draw one cartridge.
        float[][] spots = ROUND_SPOTS[count >= 32 ? 3 : count >= 8 ? 2 : count >= 2 ? 1 : 0];
        for (float[] p : spots) {
            sink.push();
            sink.translate(p[0], -0.05F, p[1]);
            sink.rotateX(-90);
            sink.draw(CARTRIDGE);
            sink.pop();
        }
    }

    /**
     * A cartridge built from stacked frustums along its axis.
     *
     * @param live whether the bullet is present; spent cases end at the neck
     *             with a dark mouth
     */
    private static Mesh buildCartridge(boolean live) {
        MeshBuilder b = new MeshBuilder();
        b.push().rotateX(90);
        b.mat(Mat.BRASS);
        // Segments are stacked end to end along the axis, from -0.68 to 0.78 for a live round and
        // only up to 0.42 for a spent case.
        b.frustum(0.15F, 0.15F, -0.68F, -0.62F, 10, Mat.BRASS, live ? Mat.BRASS : Mat.COPPER, null); // rim
        b.frustum(0.12F, 0.12F, -0.62F, -0.56F, 10, Mat.BRASS, null, null);                      // extractor groove
        b.frustum(0.155F, 0.145F, -0.56F, 0.22F, 10, Mat.BRASS, null, null);  // case body
        b.frustum(0.145F, 0.09F, 0.22F, 0.33F, 10, Mat.BRASS, null, null);          // shoulder
        if (live) {
            b.frustum(0.09F, 0.09F, 0.33F, 0.42F, 10, Mat.BRASS, null, null);  // neck
            b.frustum(0.09F, 0.075F, 0.42F, 0.62F, 10, Mat.COPPER, null, null);  // bullet
            b.frustum(0.075F, 0.0F, 0.62F, 0.78F, 10, Mat.LED_GREEN, null, null);      // tip
        } else {
            b.frustum(0.09F, 0.09F, 0.33F, 0.42F, 10, Mat.BRASS, null, Mat.BLACK);
        }
        b.pop();
        return b.build();
    }

    /** A bare belt link. */
    private static Mesh buildLink() {
        MeshBuilder b = new MeshBuilder();
        b.mat(Mat.BELT_LINK);
        b.box(-0.2F, -0.2F, -0.46F, 0.2F, 0.2F, -0.24F);
        b.box(0.2F, -0.06F, -0.42F, 0.28F, 0.06F, -0.28F);
        b.box(-0.2F, -0.17F, 0.02F, 0.2F, 0.17F, 0.14F);
        return b.build();
    }

    /**
     * {@link #LINK} with a live cartridge seated in it.
     */
    private static Mesh buildLoadedLink() {
        // Uses the same three link boxes as buildLink and the same segments as
        // buildCartridge(true), so all three must change together.
        MeshBuilder b = new MeshBuilder();
        b.mat(Mat.BELT_LINK);
        b.box(-0.2F, -0.2F, -0.46F, 0.2F, 0.2F, -0.24F);
        b.box(0.2F, -0.06F, -0.42F, 0.28F, 0.06F, -0.28F);
        b.box(-0.2F, -0.17F, 0.02F, 0.2F, 0.17F, 0.14F);
        b.push().rotateX(90);
        b.frustum(0.15F, 0.15F, -0.68F, -0.62F, 10, Mat.BRASS, Mat.BRASS, null);
        b.frustum(0.12F, 0.12F, -0.62F, -0.56F, 10, Mat.BRASS, null, null);
        b.frustum(0.155F, 0.145F, -0.56F, 0.22F, 10, Mat.BRASS, null, null);
        b.frustum(0.145F, 0.09F, 0.22F, 0.33F, 10, Mat.BRASS, null, null);
        b.frustum(0.09F, 0.09F, 0.33F, 0.42F, 10, Mat.BRASS, null, null);
        b.frustum(0.09F, 0.075F, 0.42F, 0.62F, 10, Mat.COPPER, null, null);
        b.frustum(0.075F, 0.0F, 0.62F, 0.78F, 10, Mat.LED_GREEN, null, null);
        b.pop();
        return b.build();
    }

    /** Clip strip: a steel bar spanning one clip of rounds, with raised ends. */
    private static Mesh buildClipStrip() {
        MeshBuilder b = new MeshBuilder();
        // Half of one clip length, 2.3, so the strip spans 4.6 while the rounds it carries span
        // 4.14.
        float half = LOOP_RUN / 2f * PITCH;
        b.mat(Mat.STEEL).box(0.42F, -0.12F, -half, 0.72F, 0.12F, half);
        // Raised end stops
        b.mat(Mat.STEEL).box(0.42F, -0.12F, -half, 0.72F, 0.3F, -half + 0.08F);
        b.mat(Mat.STEEL).box(0.42F, -0.12F, half - 0.08F, 0.72F, 0.3F, half);
        return b.build();
    }

    /**
     * The tracer: two crossed emissive quads, so it reads from any side.
     */
    private static Mesh buildTracer() {
        MeshBuilder b = new MeshBuilder().emissive(true);
        float w = 0.09F;
        // Both quads meet along the Z axis and span z 0..1, so scaling Z sets the tracer's length.
        b.quad2(new float[]{-w, 0, 0}, new float[]{-w, 0, 1}, new float[]{w, 0, 1}, new float[]{w, 0, 0}, Mat.TRACER);
        b.quad2(new float[]{0, -w, 0}, new float[]{0, -w, 1}, new float[]{0, w, 1}, new float[]{0, w, 0}, Mat.TRACER);
        return b.build();
    }

    private static float smooth(float x) {
        // Smoothstep 3x² − 2x³ maps 0 to 0, 0.5 to 0.5 and 1 to 1. Callers clamp x to 0..1 first.
        return x * x * (3 - 2 * x);
    }
}
