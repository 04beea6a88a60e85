// Stand-in for Minecraft's BiomeSource (the game is not available here): where a generator takes its biomes from; the flat world has one.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

public final class BiomeSource {
    private final Holder<Biome> biome;

    public BiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    public BiomeResolver createUncachedResolver(RandomState random) {
        return (x, y, z) -> biome;
    }
}
