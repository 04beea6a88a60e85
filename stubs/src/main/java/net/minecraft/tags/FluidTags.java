// Stand-in for Minecraft's FluidTags (the game is not available here): the fluid tags the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> LAVA = create("lava");
    public static final TagKey<Fluid> WATER = create("water");

    private static TagKey<Fluid> create(String path) {
        return TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace(path));
    }
}
