// Stand-in for Minecraft's StructureCheckResult (the game is not available here): whether a chunk holds a structure start.
package net.minecraft.world.level.levelgen.structure;

public enum StructureCheckResult {
    START_PRESENT,
    START_NOT_PRESENT,
    CHUNK_LOAD_NEEDED
}
