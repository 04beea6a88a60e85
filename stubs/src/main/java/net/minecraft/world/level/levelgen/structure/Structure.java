// Stand-in for Minecraft's Structure (the game is not available here): a kind of structure, known by its registry id.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
