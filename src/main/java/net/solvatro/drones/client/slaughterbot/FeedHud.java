/*
 * Draws the drone camera overlay each frame by painting a 640x360 canvas on the CPU, uploading it
 * as a texture and stretching it over the whole GUI. When FeedClient reports static, a
 * half-resolution noise frame is blitted first and the overlay holds only a status panel.
 * Otherwise drawHud reads drone pose, view angles, lock state and aftermath ticks from FeedClient
 * to lay out every instrument. In both paths the canvas is cleared, FeedControls draws its dock
 * last, and only then is the canvas uploaded, so the dock ends up on top.
 */
package net.solvatro.drones.client.slaughterbot;

import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.client.slaughterbot.ui.Canvas;
import net.solvatro.drones.client.slaughterbot.ui.StrokeFont;
import net.solvatro.drones.slaughterbot.SlaughterbotEntity;

/**
 * Drone feed HUD: compass tape, pitch tape, reticle with lock brackets, telemetry panel,
 * coordinates, nav bar and clip label, drawn onto a full-frame {@link ScreenTexture}.
 *
 * <p>While the feed shows static, a noise frame is drawn instead with a "no signal" panel
 * on top. In both cases the {@link FeedControls} dock is drawn last.</p>
 */
public final class FeedHud {
    private FeedHud() {}

    /**
     * Every coordinate in this class is in this fixed 640x360 space, whatever the real GUI size
     * is, because the blit scales the texture to fit.
     */
    private static final int W = 640, H = 360;

    /** Full-frame HUD canvas. */
    private static final ScreenTexture HUD = new ScreenTexture("feed_hud", W, H, true);
    /** Static source frame — only filled while the feed shows static. */
    private static final ScreenTexture STATIC = new ScreenTexture("feed_static", W / 2, H / 2, true);

    /**
     * One shared generator supplies the static noise and the tear row for every frame.
     */
    private static final Random R = new Random();

    /**
     * Colours are packed ARGB with alpha in the top byte, so INK and INK_DIM are partly
     * see-through.
     */
    private static final int INK = 0xF2E9F4EC;
    private static final int INK_DIM = 0xB8DDE8E0;
    private static final int LOCK = 0xFFFF3B30;

    public static void render(GuiGraphicsExtractor ctx, float partial) {
        int gw = ctx.guiWidth(), gh = ctx.guiHeight();

        if (FeedClient.showsStatic()) {
            // no drone: the broadcast itself is static behind our HUD overlay
            drawStatic();
            STATIC.upload();
            // UV 0..1 on both axes maps the whole 320x180 frame onto the full GUI, doubling each
            // noise pixel.
            ctx.blit(STATIC.id(), 0, 0, gw, gh, 0f, 1f, 0f, 1f);
            // The canvas is reused from frame to frame, so it must be cleared to transparent or
            // the last frame's HUD would show through.
            HUD.canvas.clear(0x00000000);
            noSignal(HUD.canvas);
            // the control dock is drawn over the static too
            FeedControls.draw(HUD.canvas, INK, INK_DIM, LOCK, FeedClient.phaseTicks() + partial);
            HUD.upload();
            ctx.blit(HUD.id(), 0, 0, gw, gh, 0f, 1f, 0f, 1f);
            return;
        }

        Canvas c = HUD.canvas;
        c.clear(0x00000000);
        drawHud(c, partial);
        // control dock drawn last, on top of the HUD
        FeedControls.draw(c, INK, INK_DIM, LOCK, FeedClient.phaseTicks() + partial);
        HUD.upload();
        ctx.blit(HUD.id(), 0, 0, gw, gh, 0f, 1f, 0f, 1f);
    }

    /** Analog-style grey noise with a brighter tear band at a random row. */
    private static void drawStatic() {
        Canvas c = STATIC.canvas;
        int[] px = c.px;
        // Rows whose distance from this row is under 6 are brightened, which gives an 11-row band
        // that jumps each frame.
        int tear = R.nextInt(c.h); // a moving tear band
        for (int y = 0; y < c.h; y++) {
            boolean band = Math.abs(y - tear) < 6;
            int lineShade = R.nextInt(30);
            for (int x = 0; x < c.w; x++) {
                // The base level runs from 20 to 219, and the per-row shade of 0..29 dims whole
                // lines, so v can reach -9 before the clamp below.
                int v = R.nextInt(200) + 20 - lineShade;
                if (band) v = Math.min(255, v + 60);
                v = Math.max(0, Math.min(255, v));
                px[y * c.w + x] = 0xFF000000 | (v << 16) | (v << 8) | v;
            }
        }
    }

    private static void noSignal(Canvas c) {
        FeedClient.Phase p = FeedClient.phase();
        // UPLINK gets its own headline and line, ENDING gets "FEED CLOSED", and any other phase
        // shows the unit line with the clip number forced to at least 1 and padded to two digits.
        String big = p == FeedClient.Phase.UPLINK ? "ACQUIRING UPLINK" : "NO SIGNAL";
        String small = p == FeedClient.Phase.UPLINK
                ? "SWARM ON TARGET  -  " + FeedClient.label().toUpperCase()
                : (p == FeedClient.Phase.ENDING ? "FEED CLOSED"
                : "UNIT " + String.format(Locale.ROOT, "%02d", Math.max(1, FeedClient.clipNumber())) + "  -  LINK LOST");
        // The panel is 60 px wider than the wider of the two lines, so it is centred on x 320 and
        // sized to its text.
        float bw = Math.max(StrokeFont.width(big, 22), StrokeFont.width(small, 8)) + 60;
        c.fillRound(W / 2f - bw / 2, 146, bw, 68, 4, 0xE0000000);
        c.strokeRound(W / 2f - bw / 2, 146, bw, 68, 4, 1.5f, INK);
        c.text(big, W / 2f, 160, 22, INK, Canvas.CENTER);
        c.text(small, W / 2f, 194, 8, INK_DIM, Canvas.CENTER);
    }

    private static void drawHud(Canvas c, float pt) {
        Minecraft mc = Minecraft.getInstance();
        SlaughterbotEntity d = FeedClient.hudDrone();
        // With no drone or no level the canvas stays transparent, so only the control dock is
        // drawn.
        if (d == null || mc.level == null) return;

        // Drone tick time plus the partial tick drives the blinking lock label, the REC dot and
        // the chevron.
        float t = d.tickCount + pt;
        Vec3 pos = d.getPosition(pt);
        float[] view = FeedClient.viewAngles(pt);
        // Adding 180 to the yaw puts 0 at north; for example a yaw of 90 wraps to -90 and becomes
        // 270, which is W.
        float heading = Mth.wrapDegrees(view[0] + 180f);
        if (heading < 0) heading += 360f;
        boolean locked = FeedClient.isLocked();

        // tint + scanlines + corner vignette
        c.fillRect(0, 0, W, H, FeedClient.aftermathTicks() >= 0 ? 0x1A4E6A55 : 0x3A4E6A55);
        // Dark one-pixel scanlines every third row.
        for (int y = 0; y < H; y += 3) c.fillRect(0, y, W, y + 1, 0x1C000000);
        for (int i = 0; i < 4; i++) {
            float k = i / 4f;
            // Four rounded strokes step inward by 6 px with alpha 60, 45, 30 and 15, darkening the
            // corners most.
            c.strokeRound(-20 + i * 6, -20 + i * 6, W + 40 - i * 12, H + 40 - i * 12, 120, 22,
                    ((int) (60f * (1f - k))) << 24);
        }

        // ---- top strip: MENU / SCAN / DEVICE / CAM ----
        String[] tabs = {"MENU", "SCAN", "DEVICE", "CAM"};
        float[] tx = {95, 205, 360, 480};
        // Index 3 is CAM and index 1 is SCAN.
        int boxed = locked ? 3 : 1; // the boxed tab follows the lock state
        for (int i = 0; i < 4; i++) {
            c.text(tabs[i], tx[i], 20, 9, INK, Canvas.CENTER);
            if (i == boxed) {
                float w = 70f;
                c.strokeRound(tx[i] - w / 2, 14, w, 21, 1, 1.4f, INK);
            }
        }

        // ---- top compass tape ----
        float tapeX = 320, tapeY = 52, tapeW = 150;
        c.line(tapeX - tapeW / 2, tapeY + 9, tapeX + tapeW / 2, tapeY + 9, 1.3f, INK);
        for (int k = -8; k <= 8; k++) {
            // Ticks sit on 5-degree steps around the heading at 2.6 px per degree. Offsets of ±8
            // steps reach 104 px, but the check below cuts them off at the 75 px half-width, about
            // ±29 degrees.
            float deg = (float) (Math.floor(heading / 5) * 5 + k * 5);
            float x = tapeX + (deg - heading) * 2.6f;
            if (Math.abs(x - tapeX) > tapeW / 2) continue;
            // Multiples of 15 get a longer tick; the modulo also works for degrees past 360 or
            // below 0.
            boolean major = (Math.round(deg) % 15 == 0);
            c.line(x, tapeY + 9, x, tapeY + (major ? 1 : 4), 1.1f, INK);
        }
        c.line(tapeX - 6, tapeY + 17, tapeX, tapeY + 11, 1.3f, INK);
        c.line(tapeX + 6, tapeY + 17, tapeX, tapeY + 11, 1.3f, INK);
        // The readout shows the heading as -180..180 even though the tape uses 0..360.
        c.text(String.format(Locale.ROOT, "%.1f", Mth.wrapDegrees(heading)), tapeX, tapeY - 12, 8, INK, Canvas.CENTER);
        String[] card = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Rounding to the nearest 45 degrees picks the label; 350 gives 7.78, rounded to 8, and
        // floorMod gives 0, "N".
        c.text(card[Math.floorMod(Math.round(heading / 45f), 8)], tapeX, tapeY + 26, 9, INK, Canvas.CENTER);

        // ---- pitch tape ("60" / "0") ----
        float lx = 52, ly0 = 92, ly1 = 280;
        c.line(lx, ly0, lx, ly1, 1.2f, INK);
        for (int k = 0; k <= 24; k++) {
            float y = ly0 + (ly1 - ly0) * k / 24f;
            // The 24 steps cover ±60 degrees at 5 degrees each, so every fourth, longer tick marks
            // 20 degrees.
            c.line(lx, y, lx + (k % 4 == 0 ? 12 : 6), y, 1.1f, INK);
        }
        c.text("60", lx - 8, ly0 - 4, 8, INK, Canvas.RIGHT);
        float zeroY = ly0 + (ly1 - ly0) * 0.5f;
        c.text("0", lx - 8, zeroY - 4, 8, INK, Canvas.RIGHT);
        // pitch marker arrow (up = nose up)
        float pitch = -view[1];                       // + = nose up
        // Half the tape (94 px) stands for 60 degrees, so a 30-degree nose-up pitch puts the
        // marker at 186 - 47 = 139. Steeper angles are clamped to the tape ends.
        float py = Mth.clamp(zeroY - (pitch / 60f) * (zeroY - ly0), ly0, ly1);
        c.polyline(new float[]{lx + 16, py - 7, lx + 46, py - 7, lx + 52, py, lx + 46, py + 7, lx + 16, py + 7, lx + 16, py - 7}, 1.3f, INK);

        // ---- central reticle: box always; lock adds corner brackets ----
        float cx = W / 2f, cy = H / 2f;
        int ring = locked ? LOCK : INK;
        c.line(0, cy, cx - 70, cy, 1.4f, INK);
        c.line(cx + 70, cy, W, cy, 1.4f, INK);
        c.line(cx - 48, cy, cx - 16, cy, 1.4f, INK);
        c.line(cx + 16, cy, cx + 48, cy, 1.4f, INK);
        c.line(cx, cy - 60, cx, cy - 16, 1.4f, INK);
        c.line(cx, cy + 16, cx, cy + 80, 1.4f, INK);
        c.line(cx - 92, cy + 40, cx - 62, cy + 40, 1.2f, INK_DIM);
        c.line(cx + 62, cy + 40, cx + 92, cy + 40, 1.2f, INK_DIM);

        if (locked) {
            // the acquisition collapse: brackets close in from outside as lockTicks ramps
            float k = Math.min(1f, FeedClient.lockTicks() / 6f);
            float bx = Mth.lerp(k, 90f, 64f), by = Mth.lerp(k, 66f, 48f);
            brackets(c, cx, cy, bx, by, 16f, 1.6f, INK);
            brackets(c, cx, cy, bx * 0.55f, by * 0.55f, 10f, 1.4f, INK);
        }
        float box = 13f;
        c.strokeRound(cx - box, cy - box, box * 2, box * 2, 1, locked ? 2.2f : 1.5f, ring);
        c.line(cx - 6, cy, cx + 6, cy, locked ? 1.8f : 1.3f, ring);
        c.line(cx, cy - 6, cx, cy + 6, locked ? 1.8f : 1.3f, ring);
        if (locked) {
            c.fillRect(cx - box, cy - box, cx + box, cy + box, 0x30FF3B30);
            // The label shows for 3 ticks and hides for 3.
            if ((int) (t / 3) % 2 == 0) c.text(FeedClient.isBreachClip() ? "BREACH" : "LOCK", cx + box + 8, cy - box - 2, 8, LOCK, Canvas.LEFT);
        }

        // ---- right telemetry block ----
        LivingEntity target = FeedClient.target();
        // Range is 0 when there is no target.
        double rng = target != null ? pos.distanceTo(SlaughterbotEntity.strikePoint(target)) : 0;
        // Without a body position the drone itself is used as home, so the home range reads 0.
        Vec3 home = FeedClient.bodyPosition() != null ? FeedClient.bodyPosition() : pos;
        double rng2 = Math.hypot(pos.x - home.x, pos.z - home.z);
        int ground = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(pos.x), Mth.floor(pos.z));
        // Height above the highest motion-blocking block in the drone's column, never negative.
        double twd = Math.max(0, pos.y - ground);
        // atan2(dx, -dz) measures clockwise from north (-Z); a drone 10 blocks east of home gives
        // 90.
        double brg = Math.toDegrees(Math.atan2(pos.x - home.x, -(pos.z - home.z)));
        if (brg < 0) brg += 360;
        int SIZE = 8;
        float rx = 582;
        String[][] rows = {
                {"RNG", String.format(Locale.ROOT, "%.3fM", rng)},
                {"RNG", String.format(Locale.ROOT, "%.3fKM", rng2 / 1000.0)},
                {"TWD", String.format(Locale.ROOT, "%dM", Math.round(twd))},
                {"BRG", String.format(Locale.ROOT, "%.1fF", brg)},
                {"ELV", String.format(Locale.ROOT, "%.2fM", pos.y)},
        };
        for (int i = 0; i < rows.length; i++) {
            // Rows are spaced 15 px apart, with tags at x 490 and values right-aligned at x 602.
            c.text(rows[i][0], rx - 92, 74 + i * 15, SIZE, INK, Canvas.LEFT);   // tag
            c.text(rows[i][1], rx + 20, 74 + i * 15, SIZE, INK, Canvas.RIGHT);   // value, right-aligned
        }

        // ---- coordinates: degrees-minutes-seconds + decimal degrees (from the XZ position) ----
        double lat = 53.1442108154 - pos.z / 111320.0;
        double lon = -2.7886199951 + pos.x / (111320.0 * Math.cos(Math.toRadians(lat)));
        c.text(dms(lat, 'N', 'S'), 40, 288, 9, INK, Canvas.LEFT);
        c.text(dms(lon, 'E', 'W'), 40, 302, 9, INK, Canvas.LEFT);
        c.text(String.format(Locale.ROOT, "%.10f", lat), 600, 288, 9, INK, Canvas.RIGHT);
        c.text(String.format(Locale.ROOT, "%.10f", lon), 600, 302, 9, INK, Canvas.RIGHT);

        // ---- nav bar with a running chevron ----
        float ny = 308, nx0 = 200, nx1 = 440;
        for (float x = nx0; x <= nx1; x += 4) c.fillRect(x, ny, x + 1.6f, ny + 1.6f, INK);
        for (float x = nx0; x <= nx1; x += 40) c.line(x, ny - 3, x, ny + 4, 1.1f, INK);
        // The chevron swings between 30 and 50 px from the bar's left end, taking about 126 ticks
        // per cycle at 0.05 radians per tick.
        float chev = nx0 + 30 + (float) ((Math.sin(t * 0.05) * 0.5 + 0.5) * 20);
        c.line(chev - 6, ny - 14, chev, ny - 8, 1.3f, INK);
        c.line(chev + 6, ny - 14, chev, ny - 8, 1.3f, INK);
        c.text("NAV", 320, ny + 12, 9, INK, Canvas.CENTER);

        // ---- REC dot + clip label + blast flash + result line ----
        c.text((FeedClient.isBreachClip() ? "BREACH" : "STRIKE " + FeedClient.clipNumber()) + "  -  "
                + FeedClient.label().toUpperCase(), 40, 46, 7, INK_DIM, Canvas.LEFT);
        // The REC dot is on for 10 ticks and off for 10.
        if ((int) (t / 10) % 2 == 0) c.fillCircle(30, 49, 3, LOCK);

        int after = FeedClient.aftermathTicks();
        // The blast flash is strong on aftermath tick 0 and weaker on tick 1. Tick 2 has no flash
        // and no text, and the result line starts at tick 3, blinking in 6-tick halves.
        if (after >= 0 && after < 2) c.fillRect(0, 0, W, H, after == 0 ? 0x90FFFFFF : 0x38FFFFFF);
        if (after >= 3) {
            String what = FeedClient.isBreachClip() ? "WALL BREACHED" : "TARGET DOWN";
            if ((after / 6) % 2 == 0) c.text(what, W / 2f, 220, 10, LOCK, Canvas.CENTER);
        }
    }

    /** Four L-brackets around the reticle. */
    private static void brackets(Canvas c, float cx, float cy, float hx, float hy, float len, float w, int col) {
        float[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        // Each corner sits at ±hx, ±hy. Subtracting the sign times len points both arms back
        // toward the centre, so every L opens inward.
        for (float[] k : corners) {
            float x = cx + k[0] * hx, y = cy + k[1] * hy;
            c.line(x, y, x - k[0] * len, y, w, col);
            c.line(x, y, x, y - k[1] * len, w, col);
        }
    }

    private static String dms(double v, char pos, char neg) {
        char h = v >= 0 ? pos : neg; v = Math.abs(v);
        // Whole degrees come first, then the fraction is turned into minutes and the rest into
        // seconds; 53.5 gives 53° 30' 0.000".
        int d = (int) v; double mf = (v - d) * 60; int m = (int) mf; double s = (mf - m) * 60;
        return String.format(Locale.ROOT, "%c %d° %d' %.3f\"", h, d, m, s);
    }
}
