// Stand-in for Minecraft's TickableSoundInstance (no audio here): a sound that updates itself every client tick.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
