// Stand-in for Minecraft's RandomSpreadStructurePlacement (the game is not available here): one seeded spot per grid cell.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Random;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    public int spacing() {
        return spacing;
    }

    /**
     * The world is cut into cells of {@code spacing} chunks; each cell has one candidate chunk, at a
     * seeded offset that keeps {@code separation} chunks from the next cell's.
     */
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int cellX = Math.floorDiv(chunkX, spacing);
        int cellZ = Math.floorDiv(chunkZ, spacing);
        // Seeding differs from Minecraft's, which seeds a worldgen random from the seed, cell and
        // salt. Candidate chunks here will not match a real world's.
        Random r = new Random(seed ^ cellX * 0x9E3779B97F4A7C15L ^ cellZ * 0xC2B2AE3D27D4EB4FL ^ salt);
        int room = spacing - separation;
        return new ChunkPos(cellX * spacing + r.nextInt(room), cellZ * spacing + r.nextInt(room));
    }

    @Override
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return getPotentialStructureChunk(state.getLevelSeed(), chunkX, chunkZ).equals(new ChunkPos(chunkX, chunkZ));
    }
}
