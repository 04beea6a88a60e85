// Stand-in for Minecraft's RecipeOutput (the game is not available here): where built recipes go, each as its JSON under its id.
package net.minecraft.data.recipes;

import com.google.gson.JsonObject;
import net.minecraft.resources.Identifier;

public interface RecipeOutput {
    /**
     * Minecraft's accept takes a recipe key, a recipe object and an advancement, not JSON.
     */
    void accept(Identifier id, JsonObject recipe);
}
