/*
 * Creates every item the mod adds and enters it in the game's item registry under the "drones"
 * namespace, holding each one in a static final field. Each field goes through register, which
 * builds the registry key, stamps it on the properties, runs the factory, links block items to
 * their block and then registers the result. Fields are set in declaration order when the class
 * first loads, which is what calling init triggers. Items built on a block read a ModBlocks field,
 * so Java initialises ModBlocks first if it is not yet loaded.
 */
package net.solvatro.drones.registry;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.solvatro.drones.block.entity.BatteryChargerBlockEntity;
import net.solvatro.drones.block.entity.DroneDockBlockEntity;
import net.solvatro.drones.drone.battery.DroneBatteryItem;
import net.solvatro.drones.gun.GunDroneItem;
import net.solvatro.drones.item.AmmoBeltItem;
import net.solvatro.drones.item.DroneRemoteItem;
import net.solvatro.drones.item.MachineBlockItem;
import net.solvatro.drones.item.PartItem;
import net.solvatro.drones.item.PowerCableItem;
import net.solvatro.drones.item.RifleAmmoItem;
import net.solvatro.drones.slaughterbot.SlaughterbotBoxItem;
import net.solvatro.drones.slaughterbot.SlaughterbotItem;
import net.solvatro.drones.slaughterbot.TabletItem;

/** Every item the mod adds. */
public final class ModItems {

    /**
     * Never instantiated; the class only holds constants and helpers.
     */
    private ModItems() {}

    /**
     * Single-stack and marked uncommon; SLAUGHTERBOT further down is the only other item with a
     * rarity set here.
     */
    public static final Item GUN_DRONE = register("gun_drone",
            GunDroneItem::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    public static final Item DRONE_REMOTE = register("drone_remote",
            DroneRemoteItem::new, new Item.Properties().stacksTo(1));

    public static final Item DRONE_BATTERY = register("drone_battery",
            DroneBatteryItem::new, new Item.Properties().stacksTo(1));

    public static final Item RIFLE_AMMO = register("rifle_ammo",
            RifleAmmoItem::new, new Item.Properties().stacksTo(64));

    public static final Item AMMO_BELT = register("ammo_belt",
            AmmoBeltItem::new, new Item.Properties().stacksTo(1));

    // Machine blocks; the number is the item's energy capacity.
    public static final Item BATTERY_CHARGER = register("battery_charger",
            p -> new MachineBlockItem(ModBlocks.BATTERY_CHARGER, p,
                    BatteryChargerBlockEntity.BUFFER),
            new Item.Properties().useBlockDescriptionPrefix());

    /**
     * A plain BlockItem with no capacity argument, unlike the other two machine blocks, so it
     * carries no stored energy as an item.
     */
    public static final Item SOLAR_PANEL = register("solar_panel",
            p -> new BlockItem(ModBlocks.SOLAR_PANEL, p),
            new Item.Properties().useBlockDescriptionPrefix());

    /**
     * Passes the dock entity's BUFFER as the item's capacity, in the same way as the charger
     * above.
     */
    public static final Item DRONE_DOCK = register("drone_dock",
            p -> new MachineBlockItem(ModBlocks.DRONE_DOCK, p,
                    DroneDockBlockEntity.BUFFER),
            new Item.Properties().useBlockDescriptionPrefix());

    /**
     * Its own item class rather than a BlockItem, with stacks of up to 64.
     */
    public static final Item POWER_CABLE = register("power_cable",
            PowerCableItem::new, new Item.Properties().stacksTo(64));

    // Crafting parts.
    public static final Item COPPER_COIL     = part("copper_coil", 64);
    public static final Item DRONE_MOTOR     = part("drone_motor", 64);
    public static final Item DRONE_ROTOR     = part("drone_rotor", 64);
    public static final Item CIRCUIT_BOARD   = part("circuit_board", 64);
    /**
     * Flight controllers, drone guns and drone bodies stack to 16, while the other parts stack to
     * 64.
     */
    public static final Item FLIGHT_CONTROLLER = part("flight_controller", 16);
    public static final Item DRONE_GUN       = part("drone_gun", 16);

    public static final Item DRONE_BODY      = part("drone_body", 16);
    public static final Item RADIO_ANTENNA   = part("radio_antenna", 64);
    public static final Item REMOTE_SCREEN   = part("remote_screen", 64);
    public static final Item REMOTE_BATTERY  = part("remote_battery", 64);

    // Slaughterbot parts.
    public static final Item C4              = part("c4", 64);
    public static final Item SLAUGHTERBOT_ROTOR = part("slaughterbot_rotor", 64);

    // The slaughterbot, the tablet that controls it and the box it is stored in.
    public static final Item SLAUGHTERBOT = register("slaughterbot",
            SlaughterbotItem::new, new Item.Properties().stacksTo(64).rarity(Rarity.UNCOMMON));

    public static final Item TABLET = register("tablet",
            TabletItem::new, new Item.Properties().stacksTo(1));

    /**
     * Single-stack and named with the block's description prefix; register links it to its block
     * only if SlaughterbotBoxItem is a BlockItem.
     */
    public static final Item SLAUGHTERBOTS_BOX = register("slaughterbots_box",
            p -> new SlaughterbotBoxItem(ModBlocks.SLAUGHTERBOTS_BOX, p),
            new Item.Properties().stacksTo(1).useBlockDescriptionPrefix());

    /**
     * Makes a PartItem whose only property is its stack size, e.g. part("drone_gun", 16) gives a
     * PartItem that stacks to 16.
     */
    private static Item part(String name, int stackSize) {
        return register(name, PartItem::new, new Item.Properties().stacksTo(stackSize));
    }

    /**
     * The factory receives the properties only after the id has been set on them, because Item's
     * constructor reads the id from its properties.
     */
    private static Item register(String name, Function<Item.Properties, Item> factory,
                                 Item.Properties props) {
        // The id is the name in the "drones" namespace, e.g. "gun_drone" becomes drones:gun_drone.
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("drones", name));
        Item item = factory.apply(props.setId(key));
        // Map the block back to its item so the block resolves to it.
        if (item instanceof BlockItem blockItem) {
            // Items that are not BlockItems skip this step and have no block mapped to them.
            blockItem.registerBlocks(Item.BY_BLOCK, item);
        }
        // Returns the registered instance so the field and the registry hold the same object; the
        // registry refuses a name that is used twice.
        return Registry.register(BuiltInRegistries.ITEM, key, item);
    }

    /** Invoked from the initializer to force class loading (and registration). */
    public static void init() {}
}
