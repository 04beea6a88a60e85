// Stand-in for Minecraft's ShapedRecipeBuilder (the game is not available here): a crafting recipe laid out in rows of symbols.
package net.minecraft.data.recipes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.advancements.Criterion;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

public class ShapedRecipeBuilder {
    private final RecipeCategory category;
    private final ItemLike result;
    private final int count;
    private final List<String> rows = new ArrayList<>();
    private final Map<Character, ItemLike> key = new TreeMap<>();
    private final Map<String, Criterion> criteria = new HashMap<>();

    ShapedRecipeBuilder(RecipeCategory category, ItemLike result, int count) {
        this.category = category;
        this.result = result;
        this.count = count;
    }

    public ShapedRecipeBuilder define(Character symbol, ItemLike item) {
        // Overwrites an earlier item for this symbol, where Minecraft throws on a repeated symbol.
        key.put(symbol, item);
        return this;
    }

    public ShapedRecipeBuilder pattern(String row) {
        // Rows are kept as given, where Minecraft rejects a row whose width differs from the
        // first.
        rows.add(row);
        return this;
    }

    public ShapedRecipeBuilder unlockedBy(String name, Criterion criterion) {
        criteria.put(name, criterion);
        return this;
    }

    public void save(RecipeOutput output) {
        // Only a missing criterion is checked here; Minecraft also rejects pattern symbols that
        // are undefined or unused.
        JsonObject recipe = recipe("minecraft:crafting_shaped", category, criteria, result);
        JsonObject keys = new JsonObject();
        key.forEach((symbol, item) -> keys.addProperty(symbol.toString(), id(item).toString()));
        recipe.add("key", keys);
        JsonArray pattern = new JsonArray();
        rows.forEach(pattern::add);
        recipe.add("pattern", pattern);
        save(output, recipe, result, count);
    }

    static Identifier id(ItemLike item) {
        return BuiltInRegistries.ITEM.getKey(item.asItem());
    }

    static JsonObject recipe(String type, RecipeCategory category, Map<String, Criterion> criteria, ItemLike result) {
        if (criteria.isEmpty()) {
            throw new IllegalStateException(id(result) + ": a recipe needs an unlockedBy criterion");
        }
        JsonObject recipe = new JsonObject();
        recipe.addProperty("type", type);
        recipe.addProperty("category", category.bookCategory);
        return recipe;
    }

    /** Adds the result last and hands the recipe to the output under the result's id. */
    static void save(RecipeOutput output, JsonObject recipe, ItemLike result, int count) {
        JsonObject stack = new JsonObject();
        stack.addProperty("count", count);
        stack.addProperty("id", id(result).toString());
        recipe.add("result", stack);
        output.accept(id(result), recipe);
    }
}
