// Stand-in for Minecraft's AbstractSoundInstance (no audio here): a sound's id and the volume, pitch and place the mod sets.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final Identifier location;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    protected boolean relative;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this(event.location(), source, random);
    }

    protected AbstractSoundInstance(Identifier location, SoundSource source, RandomSource random) {
        // The source and the random are dropped here, while the game keeps them as the sound's
        // category and the random for picking a variant.
        this.location = location;
    }

    @Override
    public Identifier getLocation() {
        return location;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }
}
