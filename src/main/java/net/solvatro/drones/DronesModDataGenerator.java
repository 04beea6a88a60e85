/*
 * Fabric data-generation entry point: it creates one pack and registers the recipe provider on it,
 * so a data-generation run writes the mod's crafting recipes.
 */
package net.solvatro.drones;

import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.solvatro.drones.datagen.ModRecipeGenerator;

public class DronesModDataGenerator implements DataGeneratorEntrypoint {
    @Override
    public void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator) {
        FabricDataGenerator.Pack pack = fabricDataGenerator.createPack();

        pack.addProvider(ModRecipeGenerator::new);
    }
}
