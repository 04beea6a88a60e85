/*
 * Registers the gun drone type as drones:gun_drone, linking its entity type and item through
 * suppliers that are read only when called.
 */
package net.solvatro.drones.registry;

import net.minecraft.resources.Identifier;
import net.solvatro.drones.drone.DroneType;

/** Drone-type registrations. */
public final class ModDrones {
    private ModDrones() {}

    public static final DroneType GUN_DRONE = DroneType.register(
            Identifier.fromNamespaceAndPath("drones", "gun_drone"),
            () -> ModEntities.GUN_DRONE,
            () -> ModItems.GUN_DRONE);

    public static void init() {}
}
