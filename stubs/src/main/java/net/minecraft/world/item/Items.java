// Stand-in for Minecraft's Items (the game is not available here): the vanilla items the stand-in needs.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Items {
    /** The item of "nothing": a stack of it is empty. */
    public static final Item AIR = register("air");
    public static final Item BONE = register("bone");
    public static final Item CLAY_BALL = register("clay_ball");
    public static final Item COPPER_INGOT = register("copper_ingot");
    /**
     * A plain item here; in Minecraft it is a block item that places the daylight detector.
     */
    public static final Item DAYLIGHT_DETECTOR = register("daylight_detector");
    public static final Item GLASS_PANE = register("glass_pane");
    public static final Item GOLD_NUGGET = register("gold_nugget");
    public static final Item GUNPOWDER = register("gunpowder");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item IRON_NUGGET = register("iron_nugget");
    public static final Item REDSTONE = register("redstone");
    public static final Item STICK = register("stick");

    private Items() {}

    private static Item register(String name) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
    }
}
