/*
 * Wraps a SoundEvent, volume and pitch into a UI sound instance and queues it on the client's
 * sound manager; no world, entity or position is involved.
 */
package net.solvatro.drones.client.sound;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;

/**
 * Interface sounds of the remote, the tablet and the feed: played at the listener, not in the
 * world, so only the local player hears them.
 */
public final class RemoteSounds {

    private RemoteSounds() {}

    public static void play(SoundEvent sound, float volume, float pitch) {
        // forUI takes the pitch before the volume.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }
}
