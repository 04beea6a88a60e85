/*
 * Registers the gun drone and slaughterbot entity types. Both are in the MISC category,
 * fire-immune, and synced to clients every tick along with their velocity. Each type is registered
 * under a ResourceKey that its builder also receives. init additionally gives the gun drone its
 * default attributes; the slaughterbot gets none here.
 */
package net.solvatro.drones.registry;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.gun.GunDroneEntity;
import net.solvatro.drones.slaughterbot.SlaughterbotEntity;

/** Entity type registrations. */
public final class ModEntities {
    private ModEntities() {}

    /**
     * The key is declared above its type because static fields initialize in textual order and the
     * register call below reads it.
     */
    private static final ResourceKey<EntityType<?>> GUN_DRONE_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("drones", "gun_drone"));

    public static final EntityType<GunDroneEntity> GUN_DRONE = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            GUN_DRONE_KEY,
            EntityType.Builder.of(GunDroneEntity::new, MobCategory.MISC)
                    .sized(0.9f, 0.65f)
                    .eyeHeight(0.325f)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .alwaysUpdateVelocity(true)
                    .fireImmune()
                    .build(GUN_DRONE_KEY));

    private static final ResourceKey<EntityType<?>> SLAUGHTERBOT_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("drones", "slaughterbot"));

    public static final EntityType<SlaughterbotEntity> SLAUGHTERBOT = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            SLAUGHTERBOT_KEY,
            EntityType.Builder.of(SlaughterbotEntity::new, MobCategory.MISC)
                    .sized(0.2f, 0.09f)
                    .eyeHeight(0.05f)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .alwaysUpdateVelocity(true)
                    .fireImmune()
                    .build(SLAUGHTERBOT_KEY));

    public static void init() {
        FabricDefaultAttributeRegistry.register(GUN_DRONE, AbstractDroneEntity.createDroneAttributes(30.0));
    }
}
