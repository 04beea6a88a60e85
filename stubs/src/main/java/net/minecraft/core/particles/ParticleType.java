// Stand-in for Minecraft's ParticleType (the game is not available here): a registered kind of particle.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    /**
     * overrideLimiter is dropped, whereas Minecraft keeps it for its particle limit check.
     */
    protected ParticleType(boolean overrideLimiter) {
    }
}
