// Stand-in for Minecraft's DamageTypes (the game is not available here): the vanilla damage type keys and their built-in values.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Holds only a handful of the game's damage type keys.
 */
public final class DamageTypes {
    public static final ResourceKey<DamageType> IN_FIRE = key("in_fire");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire");
    public static final ResourceKey<DamageType> LAVA = key("lava");
    public static final ResourceKey<DamageType> IN_WALL = key("in_wall");
    public static final ResourceKey<DamageType> CRAMMING = key("cramming");
    public static final ResourceKey<DamageType> DROWN = key("drown");
    public static final ResourceKey<DamageType> FALL = key("fall");
    public static final ResourceKey<DamageType> FLY_INTO_WALL = key("fly_into_wall");
    public static final ResourceKey<DamageType> OUT_OF_WORLD = key("out_of_world");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    public static final ResourceKey<DamageType> FREEZE = key("freeze");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
    }

    /** Registers the vanilla types into a fresh damage type registry (the data pack's part in the game). */
    public static void bootstrap(Registry<DamageType> registry) {
        register(registry, IN_FIRE, "inFire", 0.1F);
        register(registry, ON_FIRE, "onFire", 0.0F);
        register(registry, LAVA, "lava", 0.1F);
        register(registry, IN_WALL, "inWall", 0.0F);
        register(registry, CRAMMING, "cramming", 0.0F);
        register(registry, DROWN, "drown", 0.0F);
        register(registry, FALL, "fall", 0.0F);
        register(registry, FLY_INTO_WALL, "flyIntoWall", 0.0F);
        register(registry, OUT_OF_WORLD, "outOfWorld", 0.0F);
        register(registry, GENERIC_KILL, "genericKill", 0.0F);
        register(registry, FREEZE, "freeze", 0.0F);
        register(registry, EXPLOSION, "explosion", 0.1F);
        register(registry, PLAYER_EXPLOSION, "explosion.player", 0.1F);
        register(registry, PLAYER_ATTACK, "player", 0.1F);
        // Only these two tags are bound, each with just the types listed; the game's data pack
        // puts more in both, such as fireworks in is_explosion and hot_floor in is_fire.
        registry.bindTag(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION,
                registry.getOrThrow(EXPLOSION).value(), registry.getOrThrow(PLAYER_EXPLOSION).value());
        registry.bindTag(net.minecraft.tags.DamageTypeTags.IS_FIRE, registry.getOrThrow(IN_FIRE).value(),
                registry.getOrThrow(ON_FIRE).value(), registry.getOrThrow(LAVA).value());
    }

    private static void register(Registry<DamageType> registry, ResourceKey<DamageType> key, String msgId, float exhaustion) {
        Registry.register(registry, key, new DamageType(msgId, exhaustion));
    }
}
