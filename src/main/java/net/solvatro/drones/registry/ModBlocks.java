/*
 * Creates and registers the mod's blocks under the drones namespace as static fields, so
 * registration runs in field order the first time the class loads, which init exists to trigger.
 * The three machines share one property set; the slaughterbots box has its own.
 */
package net.solvatro.drones.registry;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.solvatro.drones.block.BatteryChargerBlock;
import net.solvatro.drones.block.DroneDockBlock;
import net.solvatro.drones.block.SolarPanelBlock;
import net.solvatro.drones.slaughterbot.SlaughterbotBoxBlock;

/** Every block the mod adds. */
public final class ModBlocks {

    private ModBlocks() {}

    /**
     * The ids match the block items' ids (drones:<name>), since the items take their names from
     * the blocks.
     */
    public static final Block BATTERY_CHARGER = register("battery_charger", BatteryChargerBlock::new, machine());

    public static final Block SOLAR_PANEL = register("solar_panel", SolarPanelBlock::new, machine());

    public static final Block DRONE_DOCK = register("drone_dock", DroneDockBlock::new, machine());

    /**
     * strength(2.0f) sets both hardness and blast resistance to 2, below the machines.
     */
    public static final Block SLAUGHTERBOTS_BOX = register("slaughterbots_box", SlaughterbotBoxBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY).strength(2.0f).sound(SoundType.METAL).noOcclusion());

    /** The machines are metal and are drawn by their block-entity renderers, so they occlude nothing. */
    private static BlockBehaviour.Properties machine() {
        // Hardness 3 and blast resistance 6; METAL is the colour maps show for them.
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.0f, 6.0f).sound(SoundType.METAL).noOcclusion();
    }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory,
                                  BlockBehaviour.Properties props) {
        // The key goes on the properties before the factory runs, since the block reads its id
        // when it is constructed.
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("drones", name));
        // Registry.register returns the block itself, which becomes the field's value.
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(props.setId(key)));
    }

    /** Invoked from the initializer to force class loading (and registration). */
    public static void init() {}
}
