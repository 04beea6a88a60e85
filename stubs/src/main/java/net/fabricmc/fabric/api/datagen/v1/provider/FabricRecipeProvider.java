// Stand-in for Fabric API's FabricRecipeProvider (Fabric is not available here): a data provider running a mod's recipe provider.
package net.fabricmc.fabric.api.datagen.v1.provider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.datagen.v1.FabricDataOutput;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.DataProvider;
import net.minecraft.data.recipes.RecipeOutput;
import net.minecraft.data.recipes.RecipeProvider;

public abstract class FabricRecipeProvider implements DataProvider {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final FabricDataOutput output;
    private final CompletableFuture<HolderLookup.Provider> registriesFuture;

    protected FabricRecipeProvider(FabricDataOutput output, CompletableFuture<HolderLookup.Provider> registriesFuture) {
        this.output = output;
        this.registriesFuture = registriesFuture;
    }

    protected abstract RecipeProvider createRecipeProvider(HolderLookup.Provider registryLookup, RecipeOutput exporter);

    /** Writes each recipe to {@code data/<namespace>/recipe/<path>.json} of the output folder. */
    @Override
    public void run() {
        createRecipeProvider(registriesFuture.join(), (id, recipe) -> {
            Path file = output.outputFolder().resolve("data/" + id.getNamespace() + "/recipe/" + id.getPath() + ".json");
            try {
                Files.createDirectories(file.getParent());
                // Gson writes the recipe object's fields by reflection here; the game encodes
                // recipes with their codec through a CachedOutput.
                Files.writeString(file, GSON.toJson(recipe));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).buildRecipes();
    }
}
