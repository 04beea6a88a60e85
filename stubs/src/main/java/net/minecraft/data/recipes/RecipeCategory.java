// Stand-in for Minecraft's RecipeCategory (the game is not available here): a recipe's category, with the recipe-book category its JSON names.
package net.minecraft.data.recipes;

public enum RecipeCategory {
    REDSTONE("redstone"), TOOLS("equipment"), COMBAT("equipment"), MISC("misc");

    final String bookCategory;

    RecipeCategory(String bookCategory) {
        this.bookCategory = bookCategory;
    }
}
