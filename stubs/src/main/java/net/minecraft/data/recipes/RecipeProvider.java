// Stand-in for Minecraft's RecipeProvider (the game is not available here): builds recipes into an output.
package net.minecraft.data.recipes;

import net.minecraft.core.HolderLookup;

public abstract class RecipeProvider {
    protected RecipeProvider(HolderLookup.Provider registries, RecipeOutput output) {
    }

    public abstract void buildRecipes();
}
