// The stand-in game's start (the game is not available here): loads the mod named by fabric.mod.json, makes the world, reads typed lines.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * {@code start} runs the game with the mod and reads typed lines until they end (see {@link Console});
 * {@code start --datagen DIR} runs the data generators into DIR instead.
 */
public final class Main {
    private static String loaded;

    public static void main(String[] args) throws IOException {
        if (args.length == 2 && args[0].equals("--datagen")) {
            System.out.println(datagen(Path.of(args[1])));
            return;
        }
        if (args.length != 0) {
            System.err.println("usage: start [--datagen DIR]");
            System.exit(2);
        }
        Console console = start(System.out);
        console.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Loads the mod's both sides (once per run), then a fresh flat world with one player and its client, ready for typed lines. */
    public static Console start(PrintStream out) {
        out.println(loadMod());
        out.println(Client.loadClient());
        return new Console(out);
    }

    /** Makes the vanilla content, then creates and calls each {@code main} entrypoint; the next calls only say what was done. */
    static synchronized String loadMod() {
        if (loaded == null) {
            List.of(Blocks.AIR, Items.AIR, EntityTypes.PLAYER); // vanilla content registers as its class loads
            List<String> names = new ArrayList<>();
            // Only the main entrypoints of this one mod run, in the order its fabric.mod.json
            // lists them; Fabric Loader runs the main entrypoints of every loaded mod.
            for (ModInitializer init : entrypoints("main", ModInitializer.class)) {
                init.onInitialize();
                names.add(init.getClass().getName());
            }
            String id = MixinStart.modJson().get("id").getAsString();
            loaded = id + " " + MixinStart.modJson().get("version").getAsString() + ": main " + String.join(", ", names)
                    + "\n" + id + " registered: " + String.join(", ", count(BuiltInRegistries.ITEM, id, "items"),
                    count(BuiltInRegistries.BLOCK, id, "blocks"), count(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, "block entities"),
                    count(BuiltInRegistries.ENTITY_TYPE, id, "entities"), count(BuiltInRegistries.SOUND_EVENT, id, "sounds"),
                    count(BuiltInRegistries.PARTICLE_TYPE, id, "particles"), count(BuiltInRegistries.MOB_EFFECT, id, "effects"),
                    count(BuiltInRegistries.DATA_COMPONENT_TYPE, id, "components"),
                    count(BuiltInRegistries.CREATIVE_MODE_TAB, id, "tabs"));
        }
        return loaded;
    }

    private static String count(Registry<?> registry, String namespace, String what) {
        return what + " " + registry.keySet().stream().filter(k -> k.getNamespace().equals(namespace)).count();
    }

    /** Calls the mod's {@code fabric-datagen} entrypoints on a generator over DIR, runs its providers, says what they did. */
    static String datagen(Path dir) throws IOException {
        String mod = loadMod();
        Files.createDirectories(dir);
        FabricDataGenerator generator = new FabricDataGenerator(dir, new MinecraftServer(new HashMap<>()).registryAccess());
        List<String> names = new ArrayList<>();
        for (DataGeneratorEntrypoint e : entrypoints("fabric-datagen", DataGeneratorEntrypoint.class)) {
            e.onInitializeDataGenerator(generator);
            names.add(e.getClass().getName());
        }
        List<String> ran = generator.run();
        try (Stream<Path> files = Files.walk(dir)) {
            return mod + "\ndatagen " + String.join(", ", names) + ": ran " + String.join(", ", ran) + "; "
                    + files.filter(Files::isRegularFile).count() + " files in " + dir;
        }
    }

    /** New instances of the classes fabric.mod.json names under {@code key}. */
    static <T> List<T> entrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        JsonArray names = MixinStart.modJson().getAsJsonObject("entrypoints").getAsJsonArray(key);
        // Each entry must be a plain class name with a public no-argument constructor; unlike
        // Fabric Loader, an object entry with an adapter and value, or a Class::member reference,
        // is not accepted here and fails in getAsString or the constructor lookup.
        for (JsonElement name : names == null ? new JsonArray() : names) {
            try {
                out.add(type.cast(Class.forName(name.getAsString(), true, Main.class.getClassLoader())
                        .getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("entrypoint " + name.getAsString(), e);
            }
        }
        return out;
    }
}
