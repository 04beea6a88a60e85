// Stand-in for Minecraft's ParticleTypes (the game is not available here): the vanilla particle kinds the mod uses.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final ParticleType<BlockParticleOption> BLOCK = register("block");
    public static final ParticleType<DustParticleOptions> DUST = register("dust");

    private static <T extends ParticleOptions> ParticleType<T> register(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), new ParticleType<>(false));
    }
}
