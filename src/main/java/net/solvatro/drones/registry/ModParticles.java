/*
 * Registers the mod's six particle types in the game's particle registry under the "drones"
 * namespace, each created by Fabric's simple factory and held in a static field. The fields are
 * set in declaration order when init first loads the class.
 */
package net.solvatro.drones.registry;

import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * The mod's particles, all {@link SimpleParticleType}s.
 */
public final class ModParticles {

    private ModParticles() {}

    public static final SimpleParticleType SPARK   = register("spark", false);
    public static final SimpleParticleType CHIP    = register("chip", false);
    public static final SimpleParticleType SMOKE   = register("smoke", false);
    public static final SimpleParticleType DUST    = register("dust", false);
    /**
     * The only type created with alwaysVisible set to true; the other five pass false.
     */
    public static final SimpleParticleType FIREBALL = register("fireball", true);
    public static final SimpleParticleType SPRAY   = register("spray", false);

    /**
     * The name becomes the path of the id, e.g. "spark" becomes drones:spark.
     */
    private static SimpleParticleType register(String name, boolean alwaysVisible) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath("drones", name),
                FabricParticleTypes.simple(alwaysVisible));
    }

    /** Invoked from the initializer to force class loading (and registration). */
    public static void init() {}
}
