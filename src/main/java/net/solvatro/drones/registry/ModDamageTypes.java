package net.solvatro.drones.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

/** The mod's own damage types, defined in data. */
public final class ModDamageTypes {
    /**
     * Only keys live here. Each one needs a data entry at the same id under damage_type, or there
     * is nothing for it to resolve to.
     */
    private ModDamageTypes() {}

    /** Rounds fired by a gun drone. */
    public static final ResourceKey<DamageType> GUN_DRONE_BULLET = ResourceKey.create(
            Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("drones", "gun_drone_bullet"));

    /** Direct slaughterbot damage. */
    public static final ResourceKey<DamageType> SLAUGHTERBOT = ResourceKey.create(
            Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("drones", "slaughterbot"));

    /** Slaughterbot explosion damage. */
    public static final ResourceKey<DamageType> SLAUGHTERBOT_BLAST = ResourceKey.create(
            Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("drones", "slaughterbot_blast"));
}
