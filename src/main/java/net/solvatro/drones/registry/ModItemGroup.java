/*
 * Registers the mod's creative inventory tab, titled from the itemgroup.drones translation key,
 * with a gun drone as its icon. Its contents come from a callback that lists items from ModItems.
 * Because both the icon and the contents are lambdas, ModItems is read only when the tab is built
 * or shown, not when this class initializes.
 */
package net.solvatro.drones.registry;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/** The mod's creative tab. */
public final class ModItemGroup {
    private ModItemGroup() {}

    /**
     * The icon is a supplier, so its ItemStack is created when the game asks for it rather than at
     * class initialization.
     */
    public static final CreativeModeTab DRONES = Registry.register(
            BuiltInRegistries.CREATIVE_MODE_TAB,
            Identifier.fromNamespaceAndPath("drones", "drones"),
            FabricCreativeModeTab.builder()
                    .title(Component.translatable("itemgroup.drones"))
                    .icon(() -> new ItemStack(ModItems.GUN_DRONE))
                    .displayItems((ctx, entries) -> {
                        // The items appear in the tab in the order of these 24 accept calls, and
                        // any item not listed here does not show in this tab.
                        entries.accept(ModItems.GUN_DRONE);
                        entries.accept(ModItems.DRONE_REMOTE);
                        entries.accept(ModItems.DRONE_BATTERY);
                        entries.accept(ModItems.AMMO_BELT);
                        entries.accept(ModItems.RIFLE_AMMO);
                        entries.accept(ModItems.DRONE_DOCK);
                        entries.accept(ModItems.BATTERY_CHARGER);
                        entries.accept(ModItems.SOLAR_PANEL);
                        entries.accept(ModItems.POWER_CABLE);
                        entries.accept(ModItems.COPPER_COIL);
                        entries.accept(ModItems.DRONE_MOTOR);
                        entries.accept(ModItems.DRONE_ROTOR);
                        entries.accept(ModItems.CIRCUIT_BOARD);
                        entries.accept(ModItems.FLIGHT_CONTROLLER);
                        entries.accept(ModItems.DRONE_GUN);
                        entries.accept(ModItems.DRONE_BODY);
                        entries.accept(ModItems.RADIO_ANTENNA);
                        entries.accept(ModItems.REMOTE_SCREEN);
                        entries.accept(ModItems.REMOTE_BATTERY);
                        entries.accept(ModItems.SLAUGHTERBOTS_BOX);
                        entries.accept(ModItems.SLAUGHTERBOT);
                        entries.accept(ModItems.TABLET);
                        entries.accept(ModItems.C4);
                        entries.accept(ModItems.SLAUGHTERBOT_ROTOR);
                    })
                    .build());

    public static void init() {}
}
