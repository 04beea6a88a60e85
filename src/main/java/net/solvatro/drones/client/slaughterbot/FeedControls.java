package net.solvatro.drones.client.slaughterbot;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.solvatro.drones.client.ClientNet;
import net.solvatro.drones.client.slaughterbot.ui.Canvas;
import net.solvatro.drones.client.sound.RemoteSounds;
import net.solvatro.drones.registry.ModSounds;
import net.solvatro.drones.slaughterbot.SlaughterbotNet;

/**
 * The tablet chrome's on-screen buttons: one row of four at the screen's bottom edge, pressed with a
 * tablet-space cursor steered by mouse motion.
 */
public final class FeedControls {
    private FeedControls() {}

    /**
     * The cursor, the button rects and all drawing use this 640×360 tablet space.
     */
    static final int W = 640, H = 360;
    /**
     * These ids also index LABELS and set each button's left-to-right slot in rect().
     */
    public static final int SKIP = 0, RECALL = 1, ABORT = 2, EXIT = 3;   // button ids on the wire
    private static final String[] LABELS = {"SKIP TARGET", "RECALL DRONE", "ABORT STRIKE", "EXIT FEED"};
    private static final int ABORT_ARMED = 60;                            // ticks the abort interlock stays armed

    private static float px = W / 2f, py = 300;   // tablet-space cursor
    /**
     * Starting values of 1000 read as "long ago": the cursor is dimmed, ABORT is unarmed and no
     * toast shows.
     */
    private static int idleTicks = 1000;          // ticks since the cursor last moved
    private static int abortAge = 1000;           // ticks since the last ABORT tap (only the 2nd one fires)
    private static int saidAge = 1000;            // ticks since the last toast
    private static String said = "";

    static void reset() {
        px = W / 2f;
        py = 300;
        idleTicks = 1000;
        abortAge = 1000;
        saidAge = 1000;
        said = "";
    }

    static void tick() {
        idleTicks++;
        abortAge++;
        saidAge++;
    }

    /** Cursor motion scales with the vanilla sensitivity slider, no acceleration. */
    public static void onMouseMove(double dx, double dy) {
        // The vanilla slider runs from 0 to 1, so the multiplier runs from 0.35 to 1.25.
        double sens = 0.35 + Minecraft.getInstance().options.sensitivity().get() * 0.9;
        px = Mth.clamp(px + (float) (dx * sens), 0, W - 1);
        py = Mth.clamp(py + (float) (dy * sens), 0, H - 1);
        idleTicks = 0;
    }

    static float[] rect(int id) {
        float w = 126, gap = 6, h = 22;
        // The row is 4 * 126 + 3 * 6 = 522 wide and centred, so button 0 spans x 59–185, button 1
        // starts at 191, and all span y 328–350.
        float x = (W - (4 * w + 3 * gap)) / 2f + id * (w + gap), y = 328;
        return new float[] {x, y, x + w, y + h};
    }

    static boolean enabled(int id) {
        return switch (id) {
            case RECALL -> FeedClient.canRecall();
            // ABORT and EXIT are live while the feed is active and not ending
            case SKIP -> FeedClient.canSkip();
            default -> FeedClient.phase() != FeedClient.Phase.ENDING && FeedClient.isActive();
        };
    }

    static int hovered() {
        for (int id = 0; id < LABELS.length; id++) {
            float[] r = rect(id);
            // Edges count as inside. The 6-pixel gaps between buttons return -1.
            if (px >= r[0] && px <= r[2] && py >= r[1] && py <= r[3]) return id;
        }
        return -1;
    }

    /** Click on the tablet "screen": presses the button under the cursor, if any. */
    public static void click() {
        press(hovered());
    }

    /**
     * Press a chrome button by id. ABORT needs two taps: the first arms the interlock, the second
     * within {@link #ABORT_ARMED} ticks fires. Returns whether anything happened.
     */
    public static boolean press(int id) {
        // A -1 from hovered() lands here, so clicking empty space does nothing.
        if (id < 0 || !enabled(id)) return false;
        switch (id) {
            case SKIP -> {
                ClientNet.send(new SlaughterbotNet.FeedAct(SKIP));
                say("TARGET SKIPPED");
            }
            case RECALL -> {
                ClientNet.send(new SlaughterbotNet.FeedAct(RECALL));
                say("DRONE RECALLED");
            }
            case ABORT -> {
                // An age at or past ABORT_ARMED means the interlock is not armed, so this tap only
                // arms it.
                if (abortAge >= ABORT_ARMED) {  // first tap: arm the interlock with a DENY tick
                    abortAge = 0;
                    RemoteSounds.play(ModSounds.TABLET_DENY, 0.45F, 1.3F);
                    return true;
                }
                // Firing also disarms, so a third tap arms again instead of firing a second time.
                abortAge = 1000;
                ClientNet.send(new SlaughterbotNet.FeedAct(ABORT));
                say("STRIKE ABORTED");
            }
            default -> {
                // EXIT leaves at once, with no toast and no select sound.
                FeedClient.leave();
                return true;
            }
        }
        // Only SKIP, RECALL and a firing ABORT reach this line.
        RemoteSounds.play(ModSounds.TABLET_SELECT, 0.45F, 1.0F);
        return true;
    }

    private static void say(String line) {
        said = line;
        saidAge = 0;
    }

    /** True while an abort tap is mid-interlock — the chrome's armed-red tells you to tap AGAIN. */
    public static boolean abortArmed() {
        return abortAge < ABORT_ARMED;
    }

    static void draw(Canvas c, int ink, int inkDim, int red, float st) {
        // Skip the entire overlay while the feed is ending.
        if (FeedClient.phase() == FeedClient.Phase.ENDING) return;
        int hot = hovered();
        // The static band darkens the buttons like any screen content.
        if (FeedClient.showsStatic()) c.fillRect(0, 322, W, 356, 0xD0000000);
        String exitKey = Minecraft.getInstance().options.keyJump.getTranslatedKeyMessage().getString()
                .toUpperCase(Locale.ROOT);
        for (int id = 0; id < LABELS.length; id++) {
            float[] r = rect(id);
            boolean on = enabled(id), h = on && hot == id;
            boolean armed = id == ABORT && abortArmed();   // the interlock is loaded: visibly armed
            int edge = !on ? Canvas.withAlpha(inkDim, 0.45f)
                    : id == ABORT ? red : (h ? ink : inkDim);
            // Breathing fill + thicker rim while the interlock is up.
            float breathe = armed ? (float) (0.5 + 0.5 * Math.sin(st * 0.6)) : 0;
            c.fillRound(r[0], r[1], r[2] - r[0], r[3] - r[1], 3, armed ? Canvas.withAlpha(red, 0.35f + 0.3f * breathe)
                    : (h ? 0xE0203028 : 0xC8000000));
            c.strokeRound(r[0], r[1], r[2] - r[0], r[3] - r[1], 3, (armed || h) ? 1.8f : 1.2f, edge);
            // EXIT names the jump key binding it is bound to.
            String label = armed
                            ? "TAP AGAIN"
                            : (id == EXIT ? LABELS[id] + "  [" + exitKey + "]" : LABELS[id]);
            int text = !on ? Canvas.withAlpha(inkDim, 0.45f) : (id == ABORT || armed ? 0xFFFF8A80 : (h ? ink : inkDim));
            c.text(label, (r[0] + r[2]) / 2, r[1] + 7, 7, text, Canvas.CENTER);
        }
        // Button presses answer here as a short blinking toast.
        if (saidAge < 36 && (saidAge / 6) % 2 == 0) c.text(said, W / 2f, 238, 10, red, Canvas.CENTER);
        // The cursor: an arrow with a dark shadow; fades when idle away from the buttons.
        float a = (hot >= 0 || idleTicks < 60) ? 1f : 0.35f;
        float[] us = {px, px, px + 4.2f, px + 7.5f, px + 9.2f, px + 6.0f, px + 10.5f},
                vs = {py, py + 14, py + 10.6f, py + 16.5f, py + 15.6f, py + 9.8f, py + 9.8f};
        float[] su = new float[us.length], sv = new float[vs.length];
        for (int i = 0; i < us.length; i++) {
            // The shadow is the arrow scaled up about its tip (1.25 wide, 1.2 tall) and shifted up
            // and left.
            su[i] = px + (us[i] - px) * 1.25f - 1.2f;
            sv[i] = py + (vs[i] - py) * 1.2f - 1.5f;
        }
        c.fillPoly(su, sv, Canvas.withAlpha(0xFF000000, 0.8f * a));    // shadow
        c.fillPoly(us, vs, Canvas.withAlpha(0xFFFFFFFF, a));
    }
}
