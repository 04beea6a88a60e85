// Stand-in for Minecraft's ShapelessRecipeBuilder (the game is not available here): a crafting recipe of ingredients in any place.
package net.minecraft.data.recipes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.Criterion;
import net.minecraft.world.level.ItemLike;

public class ShapelessRecipeBuilder {
    private final RecipeCategory category;
    private final ItemLike result;
    private final JsonArray ingredients = new JsonArray();
    private final Map<String, Criterion> criteria = new HashMap<>();

    ShapelessRecipeBuilder(RecipeCategory category, ItemLike result) {
        this.category = category;
        this.result = result;
    }

    public ShapelessRecipeBuilder requires(ItemLike item) {
        return requires(item, 1);
    }

    public ShapelessRecipeBuilder requires(ItemLike item, int quantity) {
        for (int i = 0; i < quantity; i++) {
            ingredients.add(ShapedRecipeBuilder.id(item).toString());
        }
        return this;
    }

    public ShapelessRecipeBuilder unlockedBy(String name, Criterion criterion) {
        criteria.put(name, criterion);
        return this;
    }

    public void save(RecipeOutput output) {
        JsonObject recipe = ShapedRecipeBuilder.recipe("minecraft:crafting_shapeless", category, criteria, result);
        recipe.add("ingredients", ingredients);
        // The result count is always 1 here, where Minecraft's shapeless builder can take a count.
        ShapedRecipeBuilder.save(output, recipe, result, 1);
    }
}
