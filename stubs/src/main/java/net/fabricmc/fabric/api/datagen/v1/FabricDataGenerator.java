// Stand-in for Fabric API's FabricDataGenerator (Fabric is not available here): packs of data providers, run into an output folder.
package net.fabricmc.fabric.api.datagen.v1;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.DataProvider;

public final class FabricDataGenerator {
    private final FabricDataOutput output;
    private final CompletableFuture<HolderLookup.Provider> registries;
    private final List<DataProvider> providers = new ArrayList<>();

    public FabricDataGenerator(Path outputFolder, HolderLookup.Provider registries) {
        this.output = new FabricDataOutput(outputFolder);
        this.registries = CompletableFuture.completedFuture(registries);
    }

    public Pack createPack() {
        return new Pack();
    }

    /** Runs every provider of every pack, in the order they were added; gives the names of those that ran. */
    public List<String> run() {
        List<String> ran = new ArrayList<>();
        for (DataProvider provider : providers) {
            // Each provider runs synchronously with no arguments; in the game, DataProvider.run
            // takes a CachedOutput and returns a future.
            provider.run();
            ran.add(provider.getName());
        }
        return ran;
    }

    public final class Pack {
        private Pack() {
        }

        public <T extends DataProvider> T addProvider(RegistryDependentFactory<T> factory) {
            T provider = factory.create(output, registries);
            providers.add(provider);
            return provider;
        }

        @FunctionalInterface
        public interface RegistryDependentFactory<T extends DataProvider> {
            T create(FabricDataOutput output, CompletableFuture<HolderLookup.Provider> registriesFuture);
        }
    }
}
