/*
 * Checks how the mod starts. The startup text InGame captured must name the main entrypoint and
 * list how many of each kind the mod registered, and a data generator run into a temporary folder
 * must write a recipe file for every item in the drones namespace.
 */
package net.solvatro.drones;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

/** The game loads the mod through fabric.mod.json (J1) and runs its data generator (J3). */
class StartJobsTest extends InGame {

    @Test
    void mainEntrypointRegistersTheModsContent() {
        assertTrue(startup.contains("drones 1.0.0: main net.solvatro.drones.DronesMod\n"
                + "drones registered: items 24, blocks 4, block entities 4, entities 2, sounds 55, particles 6,"
                + " effects 1, components 8, tabs 1"), startup);
    }

    @Test
    void dataGeneratorWritesARecipeForEveryItem(@TempDir Path dir) throws Exception {
        PrintStream old = System.out;
        // Standard output goes to a discarding stream while the generator runs, and the finally
        // block restores it even if main throws, so the generator's prints never reach the test
        // log.
        System.setOut(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        try {
            Main.main(new String[] {"--datagen", dir.toString()});
        } finally {
            System.setOut(old);
        }
        Path recipes = dir.resolve("data/drones/recipe");
        // Every registered item in the drones namespace needs its own path.json under
        // data/drones/recipe; items of other namespaces are skipped.
        for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
            if (id.getNamespace().equals("drones")) {
                assertTrue(Files.isRegularFile(recipes.resolve(id.getPath() + ".json")), id.toString());
            }
        }
        // The gun drone recipe must name all five parts by their drones: ids, each quoted.
        String gunDrone = Files.readString(recipes.resolve("gun_drone.json"));
        for (String part : new String[] {"drone_motor", "drone_rotor", "drone_gun", "drone_body", "flight_controller"}) {
            assertTrue(gunDrone.contains("\"drones:" + part + "\""), gunDrone);
        }
    }
}
