// Stand-in for Minecraft's RecipeOutput (the game is not available here): where generated recipes go (the mod adds none).
package net.minecraft.data.recipes;

public interface RecipeOutput {
}
