/*
 * Keeps the named map spots for the current world and dimension in one static list. Every public
 * method first calls ensure, which compares the current level's key from MapCache.worldKey with
 * the remembered key; on any change, including to or from no level, it clears the list and reloads
 * it from that world's text file. Names match case-insensitively, and each change rewrites the
 * whole file.
 */
package net.solvatro.drones.client.slaughterbot;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.solvatro.drones.DronesMod;

import org.jetbrains.annotations.Nullable;

/**
 * Named spots pinned on the tablet map. These persist per world in the same
 * folder as the map cache (.targets.txt).
 */
public final class SavedTargets {

    /** @param radius the radius saved with the spot. */
    public record Target(String name, int x, int z, int radius) {}

    private static final List<Target> LIST = new ArrayList<>();
    private static @Nullable String key;

    /** All saved spots in the current world. */
    public static List<Target> all() {
        // Returns the backing list itself, not a copy, so it reflects later put and remove calls.
        ensure();
        return LIST;
    }

    /** The saved spot with that name, if any. */
    public static @Nullable Target named(String name) {
        // Returns the first case-insensitive match, so a file that holds two names differing only
        // in case yields the earlier one.
        for (Target t : all()) if (t.name().equalsIgnoreCase(name)) return t;
        return null;
    }

    /** Save (or move) a named spot. */
    public static void put(String name, int x, int z, int radius) {
        ensure();
        // Removing before adding makes "Base" replace "base", and moves the renamed or moved spot
        // to the end of the list.
        LIST.removeIf(t -> t.name().equalsIgnoreCase(name));
        LIST.add(new Target(name, x, z, radius));
        save();
    }

    /** Delete a named spot. */
    public static void remove(String name) {
        ensure();
        if (LIST.removeIf(t -> t.name().equalsIgnoreCase(name))) save();
    }

    private static void ensure() {
        var level = Minecraft.getInstance().level;
        // With no level the key is null, and load and save then do nothing, so the list stays
        // empty until a world is joined.
        String k = level == null ? null : MapCache.worldKey(level);
        if (!java.util.Objects.equals(k, key)) {
            key = k;
            LIST.clear();
            load();
        }
    }

    private static java.nio.file.Path file() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("drones_tablet_maps").resolve(key + ".targets.txt");
    }

    private static void load() {
        if (key == null) return;
        try {
            var file = file();
            if (!Files.exists(file)) return;
            for (String line : Files.readAllLines(file, java.nio.charset.StandardCharsets.UTF_8)) {
                // Each line is x, z, radius and name, separated by tabs; with a limit of 4 the
                // name keeps any text after the third tab, e.g. "10\t-5\t32\tBase" gives x=10,
                // z=-5, radius=32, name "Base".
                var parts = line.split("\t", 4);
                if (parts.length != 4) continue;
                try {
                    LIST.add(new Target(parts[3], Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                            Integer.parseInt(parts[2])));
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (Exception e) {
            DronesMod.LOGGER.warn("Could not read the tablet's saved targets: {}", e.toString());
        }
    }

    private static void save() {
        if (key == null) return;
        try {
            var file = file();
            Files.createDirectories(file.getParent());
            List<String> lines = new ArrayList<>();
            // Tabs and newlines in a name become spaces so each spot stays on a single four-field
            // line that load can split back.
            for (Target t : LIST) lines.add(t.x() + "\t" + t.z() + "\t" + t.radius() + "\t"
                    + t.name().replace('\t', ' ').replace('\n', ' '));
            Files.write(file, lines, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            DronesMod.LOGGER.warn("Could not save the tablet's saved targets: {}", e.toString());
        }
    }

    private SavedTargets() {}
}
