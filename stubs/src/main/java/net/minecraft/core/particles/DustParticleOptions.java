// Stand-in for Minecraft's DustParticleOptions (the game is not available here): a coloured dust particle.
package net.minecraft.core.particles;

/**
 * scale is kept as given, whereas Minecraft clamps it to between 0.01 and 4.
 */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }
}
