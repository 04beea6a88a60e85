// Stand-in for Minecraft's StructureManager (the game is not available here): finds the structure starts a level's chunks hold.
package net.minecraft.world.level;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import org.jetbrains.annotations.Nullable;

/** Structures exist only where a start was placed; a chunk never made holds none. */
public class StructureManager {
    private final ServerLevel level;

    public StructureManager(ServerLevel level) {
        this.level = level;
    }

    public StructureCheckResult checkStructurePresence(ChunkPos pos, Structure structure, StructurePlacement placement,
                                                       boolean skipKnownStructures) {
        // Placement and skipKnownStructures are ignored here.
        LevelChunk chunk = level.getChunkSource().chunkMap.savedChunk(pos.pack());
        return chunk != null && chunk.getStartForStructure(structure) != null
                ? StructureCheckResult.START_PRESENT : StructureCheckResult.START_NOT_PRESENT;
    }

    @Nullable
    public StructureStart getStartForStructure(Structure structure, ChunkAccess chunk) {
        return chunk.getStartForStructure(structure);
    }

    /** A start whose box holds {@code pos}, among those the predicate accepts, or null. */
    @Nullable
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> predicate) {
        var registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (LevelChunk chunk : level.getChunkSource().chunkMap.savedChunks()) {
            for (StructureStart start : chunk.getAllStarts().values()) {
                // Only the start's overall box is tested; Minecraft requires one of its pieces to
                // hold the position, so gaps between pieces match here.
                if (start.getBoundingBox().isInside(pos) && predicate.test(registry.wrapAsHolder(start.getStructure()))) {
                    return start;
                }
            }
        }
        return null;
    }
}
