package net.solvatro.drones.client.slaughterbot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.solvatro.drones.registry.ModSounds;
import net.solvatro.drones.slaughterbot.SlaughterbotEntity;

/**
 * Continuous free-flight buzz — one loop per drone entity, within hearing range. The nearest
 * {@link #VOICES} drones keep their voices, the rest stay silent. Pitch+volume track rotor speed and
 * a Doppler term bends as a drone flies by. If the drone is removed or its rotor stops, the loop stops
 * itself.
 */
public final class BuzzSound extends AbstractTickableSoundInstance {
    /**
     * At most this many buzz loops play at once.
     */
    private static final int VOICES = 7;
    /** All live buzz loops — audibility is decided by distance-to-camera, not creation order. */
    private static final List<BuzzSound> PLAYING = new ArrayList<>();

    private final SlaughterbotEntity drone;
    private final float detune;
    private double lastDist = -1;

    /** Called per entity tick — starts, swaps out, or does nothing (cheap-first). */
    static void manage(Minecraft mc, SlaughterbotEntity d) {
        // A live voice stops itself on removal; otherwise re-evaluate every 10 ticks per drone.
        if (d.soundHandle instanceof BuzzSound b && !b.isStopped() && mc.getSoundManager().isActive(b)) return;
        if (mc.level == null || mc.player == null) return;
        // Each drone is only checked on one tick in ten, with the phase chosen by its id. The id &
        // 7 term uses phases 0–7 only, so ticks 8 and 9 of each ten never start a voice.
        if (d.tickCount % 10 != (d.getId() & 7)) return;
        // Stopped loops are pruned first, so the voice count below only counts live ones.
        PLAYING.removeIf(b -> b.isStopped() || !mc.getSoundManager().isActive(b));
        Entity cam = mc.getCameraEntity() != null ? mc.getCameraEntity() : mc.player;
        double dist = d.distanceToSqr(cam);
        // Drones beyond 64 blocks get no voice. The check compares squared distances.
        if (dist > 64.0D * 64.0D) return;
        if (PLAYING.size() >= VOICES) {   // full — voice steal only if this drone is clearly closer
            BuzzSound farthest = PLAYING.stream()
                    .max(Comparator.comparingDouble(b -> b.drone.distanceToSqr(cam))).orElse(null);
            // The 4.0 margin is in squared blocks. It keeps two drones at nearly the same range
            // from stealing the voice back and forth.
            if (farthest == null || farthest.drone.distanceToSqr(cam) <= dist + 4.0D) return;
            farthest.stopNow();
        }
        BuzzSound b = new BuzzSound(d);
        d.soundHandle = b;
        PLAYING.add(b);
        mc.getSoundManager().play(b);
    }

    private BuzzSound(SlaughterbotEntity drone) {
        super(ModSounds.SLAUGHTERBOT_BUZZ, SoundSource.HOSTILE, RandomSource.create());
        this.drone = drone;
        this.looping = true;
        this.delay = 0;
        // The loop starts near-silent, which canStartSilent allows. The first tick() then sets the
        // real volume.
        this.volume = 0.01F;
        this.attenuation = SoundInstance.Attenuation.LINEAR;
        // Stable per-drone pitch offset so a swarm doesn't phase into one tone.
        this.detune = 0.94F + ((drone.getId() * 0.6180339F) % 1.0F) * 0.12F;
        this.x = drone.getX();
        this.y = drone.getY();
        this.z = drone.getZ();
    }

    private void stopNow() {
        drone.soundHandle = null;
        stop();
    }

    @Override
    public void tick() {
        if (drone.isRemoved() || drone.rotorSpeed < 0.05F) {
            stopNow();     // stops when the rotor stops spinning, not only on removal
            return;
        }
        x = drone.getX();
        y = drone.getY();
        z = drone.getZ();

        Minecraft mc = Minecraft.getInstance();
        Entity cam = mc.getCameraEntity() != null ? mc.getCameraEntity() : mc.player;
        double dist = cam == null ? 0.0D : Math.sqrt(drone.distanceToSqr(cam));
        // On the first tick there is no previous distance, so closing is 0 and the Doppler factor
        // is 1.
        double closing = lastDist < 0.0D ? 0.0D : (lastDist - dist);   // + = approaching the player
        lastDist = dist;
        // Doppler-ish: pitch bends up going in, down going out (capped so it stays musical).
        float doppler = (float) Mth.clamp(1.0D / (1.0D - closing / 17.0D), 0.8D, 1.25D);

        // Moving at 1.6 blocks per tick or faster counts as full speed.
        float speed = (float) Math.min(1.0D, drone.getDeltaMovement().length() / 1.6D);
        float rpm = drone.rotorSpeed;                          // 0 coasty/stopped … 1 full buzz
        int voices = Math.max(1, PLAYING.size());
        // With 7 voices the factor is 1.0. A lone voice plays at 1.72.
        float crowd = 1.0F + 0.12F * (VOICES - voices);        // fewer voices play louder each
        volume = Mth.clamp(
                rpm * (0.55F + 0.25F * speed) * crowd
                        * (FeedClient.isFollowing(drone) ? 0.6F : 1.0F),
                0.0F, 1.3F);   // the followed drone rides quieter
        pitch = Mth.clamp((0.82F + 0.18F * rpm + 0.10F * speed) * detune * doppler, 0.5F, 2.0F);
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }
}
