// Stand-in for Minecraft's ChunkGenerator (the game is not available here): the flat world's generator, layers of blocks from the floor up.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.List;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public final class ChunkGenerator {
    private final BiomeSource biomeSource;
    private final List<BlockState> layers;
    private final int seaLevel;

    public ChunkGenerator(BiomeSource biomeSource, List<BlockState> layers, int seaLevel) {
        this.biomeSource = biomeSource;
        this.layers = List.copyOf(layers);
        this.seaLevel = seaLevel;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    /** One above the highest layer that counts for {@code type}, or the floor. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, Level level, RandomState random) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (type.isOpaque().test(layers.get(i))) return level.getMinY() + i + 1;
        }
        return level.getMinY();
    }

    /** Every chunk's column, floor to top. */
    public BlockState[] column(Level level) {
        BlockState[] column = new BlockState[level.getHeight()];
        Arrays.fill(column, Blocks.AIR.defaultBlockState());
        for (int i = 0; i < layers.size() && i < column.length; i++) column[i] = layers.get(i);
        return column;
    }
}
