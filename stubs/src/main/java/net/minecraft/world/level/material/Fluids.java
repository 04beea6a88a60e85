// Stand-in for Minecraft's Fluids (the game is not available here): the built-in fluids and their tags.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;

public final class Fluids {
    /**
     * There is no flowing water or lava here, unlike the game's Fluids.
     */
    public static final Fluid EMPTY = register("empty", 0);
    public static final Fluid WATER = register("water", 8 / 9f);
    public static final Fluid LAVA = register("lava", 8 / 9f);

    static {
        BuiltInRegistries.FLUID.bindTag(FluidTags.WATER, WATER);
        BuiltInRegistries.FLUID.bindTag(FluidTags.LAVA, LAVA);
    }

    private static Fluid register(String name, float height) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), new Fluid(height));
    }
}
