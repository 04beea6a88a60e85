/*
 * Registers the mod's four block entity types under the drones namespace, each tied to the one
 * ModBlocks block that may carry it. Registration happens in the static field initializers, which
 * run in textual order when the class is first initialized. The empty init method lets a caller
 * trigger that at a chosen moment.
 */
package net.solvatro.drones.registry;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.solvatro.drones.block.entity.BatteryChargerBlockEntity;
import net.solvatro.drones.block.entity.DroneDockBlockEntity;
import net.solvatro.drones.block.entity.SolarPanelBlockEntity;
import net.solvatro.drones.slaughterbot.SlaughterbotBoxBlockEntity;

/** Block entity type registrations. */
public final class ModBlockEntities {
    private ModBlockEntities() {}

    /**
     * Each builder binds a constructor reference to a single block. Reading the ModBlocks field
     * here therefore also initializes ModBlocks first, if it hasn't been already.
     */
    public static final BlockEntityType<BatteryChargerBlockEntity> BATTERY_CHARGER = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("drones", "battery_charger"),
            FabricBlockEntityTypeBuilder.create(BatteryChargerBlockEntity::new, ModBlocks.BATTERY_CHARGER).build());

    public static final BlockEntityType<SolarPanelBlockEntity> SOLAR_PANEL = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("drones", "solar_panel"),
            FabricBlockEntityTypeBuilder.create(SolarPanelBlockEntity::new, ModBlocks.SOLAR_PANEL).build());

    public static final BlockEntityType<DroneDockBlockEntity> DRONE_DOCK = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("drones", "drone_dock"),
            FabricBlockEntityTypeBuilder.create(DroneDockBlockEntity::new, ModBlocks.DRONE_DOCK).build());

    public static final BlockEntityType<SlaughterbotBoxBlockEntity> SLAUGHTERBOTS_BOX = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("drones", "slaughterbots_box"),
            FabricBlockEntityTypeBuilder.create(SlaughterbotBoxBlockEntity::new, ModBlocks.SLAUGHTERBOTS_BOX).build());

    public static void init() {}
}
