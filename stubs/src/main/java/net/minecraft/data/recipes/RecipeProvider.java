// Stand-in for Minecraft's RecipeProvider (the game is not available here): builds recipes into an output.
package net.minecraft.data.recipes;

import net.minecraft.advancements.Criterion;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.ItemLike;

public abstract class RecipeProvider {
    protected final RecipeOutput output;

    protected RecipeProvider(HolderLookup.Provider registries, RecipeOutput output) {
        // registries is dropped here, whereas Minecraft's RecipeProvider keeps it as a field for
        // subclasses.
        this.output = output;
    }

    public abstract void buildRecipes();

    protected ShapedRecipeBuilder shaped(RecipeCategory category, ItemLike result) {
        return shaped(category, result, 1);
    }

    protected ShapedRecipeBuilder shaped(RecipeCategory category, ItemLike result, int count) {
        return new ShapedRecipeBuilder(category, result, count);
    }

    protected ShapelessRecipeBuilder shapeless(RecipeCategory category, ItemLike result) {
        return new ShapelessRecipeBuilder(category, result);
    }

    protected Criterion has(ItemLike item) {
        return new Criterion(item);
    }

    protected static String getHasName(ItemLike item) {
        return "has_" + ShapedRecipeBuilder.id(item).getPath();
    }
}
