// Stand-in for Fabric API's FabricRecipeProvider (Fabric is not available here): a data provider running a mod's recipe provider.
package net.fabricmc.fabric.api.datagen.v1.provider;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.datagen.v1.FabricDataOutput;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.DataProvider;
import net.minecraft.data.recipes.RecipeOutput;
import net.minecraft.data.recipes.RecipeProvider;

public abstract class FabricRecipeProvider implements DataProvider {
    private final CompletableFuture<HolderLookup.Provider> registriesFuture;

    protected FabricRecipeProvider(FabricDataOutput output, CompletableFuture<HolderLookup.Provider> registriesFuture) {
        this.registriesFuture = registriesFuture;
    }

    protected abstract RecipeProvider createRecipeProvider(HolderLookup.Provider registryLookup, RecipeOutput exporter);

    @Override
    public String getName() {
        return "Recipes";
    }

    @Override
    public void run() {
        createRecipeProvider(registriesFuture.join(), new RecipeOutput() {
        }).buildRecipes();
    }
}
