// Stand-in for Minecraft's SoundInstance (no audio here): a sound as the sound manager records it.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    Identifier getLocation();

    boolean isLooping();

    default boolean canStartSilent() {
        return false;
    }

    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
