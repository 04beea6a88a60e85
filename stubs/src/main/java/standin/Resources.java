// The stand-in game's resource lookup (no resource packs here): finds the asset and data files of every namespace on the class path.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public final class Resources {
    /**
     * The text of every {@code <root>/<namespace>/<dir>/<name>.json}, keyed by namespace:name (name may hold
     * slashes for nested folders).
     */
    public static Map<Identifier, String> jsonFiles(String root, String dir) {
        Map<Identifier, String> out = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        try {
            Enumeration<URL> roots = Resources.class.getClassLoader().getResources(root);
            while (roots.hasMoreElements()) {
                Path rootPath = path(roots.nextElement().toURI());
                try (Stream<Path> namespaces = Files.list(rootPath)) {
                    for (Path ns : namespaces.toList()) {
                        Path base = ns.resolve(dir);
                        if (!Files.isDirectory(base)) {
                            continue;
                        }
                        try (Stream<Path> files = Files.walk(base)) {
                            for (Path f : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                                String name = base.relativize(f).toString().replace('\\', '/');
                                // When two class path roots hold the same file, the later root's
                                // text replaces the earlier one's, by class path order; in the
                                // game the resource pack placed higher wins instead.
                                out.put(Identifier.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""),
                                        name.substring(0, name.length() - 5)), Files.readString(f, StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static Path path(URI uri) throws IOException {
        if (uri.getScheme().equals("jar")) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
                // opened by an earlier lookup
            }
        }
        return Path.of(uri);
    }
}
