package net.solvatro.drones.client.slaughterbot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.solvatro.drones.registry.ModEffects;
import net.solvatro.drones.registry.ModSounds;

/**
 * Client presentation of blast concussion: the tinnitus ring, the white-out flash and dim overlay,
 * and mouse-look damping. Rest-state is invisible.
 */
public final class ConcussionClient {
    private ConcussionClient() {}

    private static Ring ring;
    /**
     * The value -1 means no effect has been seen yet, so the first amplifier of 0 or more counts
     * as a new hit.
     */
    private static int lastAmp = -1;
    private static float flash;
    private static float prevFlash;
    private static double vx;
    private static double vy;

    public static void tick(Minecraft mc) {
        prevFlash = flash;
        flash = Math.max(0.0F, flash - 0.06F);   // ~17 ticks tail
        MobEffectInstance e = mc.player == null ? null : mc.player.getEffect(ModEffects.CONCUSSED);
        if (e == null) {
            lastAmp = -1;
            if (ring != null) ring.fade = true;   // the ring fades out once the effect ends
            return;
        }
        int amp = e.getAmplifier();
        if (amp > lastAmp) {        // new hit (or deeper): fresh white-out
            // A fresh hit adds 0.25 + 0.2 * amp to the flash, capped at 1. For example, amp 0 adds
            // 0.25 and amp 2 adds 0.65.
            flash = Math.min(1.0F, flash + 0.25F + 0.2F * amp);
            // Setting prevFlash to the new value makes the white-out appear at once instead of
            // being lerped up from the previous tick.
            prevFlash = flash;
        }
        lastAmp = amp;
        if (ring == null || ring.isStopped() || !mc.getSoundManager().isActive(ring)) {
            ring = new Ring();
            mc.getSoundManager().play(ring);   // starts fading in by itself
        }
        // Clearing fade here means a ring that is still fading out swells back up if the effect
        // returns before it stops.
        ring.fade = false;
        // The target scales down over the effect's last 60 ticks. For example, amp 1 with 30 ticks
        // left gives 0.43 * 0.5 = 0.215.
        ring.target = Mth.clamp((0.25F + 0.18F * amp) * Math.min(1.0F, e.getDuration() / 60.0F),
                0.0F, 1.0F);
    }

    public static void render(GuiGraphicsExtractor g, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        MobEffectInstance e = mc.player == null ? null : mc.player.getEffect(ModEffects.CONCUSSED);
        float f = Mth.lerp(partialTick, prevFlash, flash);
        if (e == null && f <= 0.01F) return;
        int w = g.guiWidth();
        int h = g.guiHeight();
        if (e != null) {
            // A dark wash that holds while the effect lasts, plus a dark band at top and bottom.
            float k = Math.min(1.0F, e.getDuration() / 60.0F);
            // The & 0xFF keeps the result within the alpha byte. Amp 0 at full strength gives an
            // alpha of 0.16 * 255 = 40.
            int dim = (int) ((0.16F + 0.07F * e.getAmplifier()) * k * 255.0F) & 0xFF;
            g.fill(0, 0, w, h, (dim << 24) | 0x05070A);
            int edge = (int) (0.25F * k * 255.0F) & 0xFF;
            for (int i = 0; i < 8; i++) {
                int a = edge * (8 - i) / 8;
                // Eight stripes, each h/40 tall, cover h/5 at the top and bottom edges. Their
                // alpha steps down from edge to edge/8.
                g.fill(0, i * h / 40, w, (i + 1) * h / 40, a << 24);
                g.fill(0, h - (i + 1) * h / 40, w, h - i * h / 40, a << 24);
            }
        }
        if (f > 0.01F) {  // the concussion flash: white-out, then the dim settles in
            // Squaring f makes the flash fall off quickly. Its alpha peaks at 240.
            g.fill(0, 0, w, h, ((int) (f * f * 240.0F) << 24) | 0xF4F2EA);
        }
    }

    /** Mouse-look damping while concussed. */
    public static double[] filterLook(double dx, double dy) {
        Minecraft mc = Minecraft.getInstance();
        MobEffectInstance e = mc.player == null ? null : mc.player.getEffect(ModEffects.CONCUSSED);
        if (e == null) {
            // The smoothed velocities are zeroed so the next concussion starts from rest, not from
            // stale motion.
            vy = 0.0D;
            vx = 0.0D;
            return new double[] {dx, dy};
        }
        int amp = e.getAmplifier();
        // At amp 0 the output is scaled to 0.8 with a blend factor of 0.4. Both values reach their
        // floors (0.35 and 0.12) from amp 5 up.
        double slow = Math.max(0.35D, 0.8D - 0.1D * amp);   // the world arrives late behind your mouse
        double k = Math.max(0.12D, 0.4D - 0.06D * amp);
        vx += (dx * slow - vx) * k;
        vy += (dy * slow - vy) * k;
        return new double[] {vx, vy};   // smoothed, lagging look deltas
    }

    private static final class Ring extends AbstractTickableSoundInstance {
        float target;
        boolean fade;

        Ring() {
            super(ModSounds.CONCUSSION_RING, SoundSource.PLAYERS, RandomSource.create());
            this.looping = true;
            this.delay = 0;
            this.volume = 0.01F;
            // Relative position with no attenuation keeps the ring at the listener at full level,
            // wherever the player is.
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void tick() {
            float want = fade ? 0.0F : target;
            volume += (want - volume) * 0.12F;   // eases toward the target volume
            // The ring eases 12% of the gap per tick and only stops once a fade has brought it
            // below 0.01.
            if (fade && volume < 0.01F) stop();
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }
}
