// Stand-in for Minecraft's SoundManager (no audio here): records every sound started and ticks the live ones.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> active = new ArrayList<>();

    /** Every sound started, oldest first. */
    public List<SoundInstance> played() {
        return played;
    }

    public void play(SoundInstance sound) {
        played.add(sound);
        active.add(sound);
    }

    public void stop(SoundInstance sound) {
        active.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    /** Ticks the self-updating sounds; one-shot sounds end after the tick they were started in. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(active)) {
            if (sound instanceof TickableSoundInstance t && !t.isStopped()) {
                t.tick();
            }
        }
        active.removeIf(s -> s instanceof TickableSoundInstance t ? t.isStopped() : !s.isLooping());
    }
}
