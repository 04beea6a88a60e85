package net.solvatro.drones;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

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
    void dataGeneratorRunsTheRecipeProvider(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            Main.main(new String[] {"--datagen", dir.resolve("generated").toString()});
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString(StandardCharsets.UTF_8).contains(
                "datagen net.solvatro.drones.DronesModDataGenerator: ran Recipes; 0 files"), out.toString());
        assertTrue(Files.isDirectory(dir.resolve("generated")));
    }
}
