// Stand-in for Minecraft's ParticleOptions (the game is not available here): a particle kind with its settings.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
