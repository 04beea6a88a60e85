// Stand-in for Minecraft's StructurePlacement (the game is not available here): which chunks may start a structure of a set.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    /**
     * Abstract here; the game's version is concrete and adds frequency and exclusion-zone checks.
     */
    public abstract boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);
}
