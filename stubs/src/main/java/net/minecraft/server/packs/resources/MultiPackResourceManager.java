// Stand-in for Minecraft's MultiPackResourceManager: only the members this project calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/**
 * Resources from pack folders, each laid out as &lt;root&gt;/&lt;type&gt;/&lt;namespace&gt;/&lt;path&gt;
 * (type "data" for the server, "assets" for the client). A later pack wins over an earlier one.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final String type;
    private final List<Path> packs;

    /**
     * This stub takes pack folders and a type name, unlike Minecraft, which takes a PackType and a
     * list of PackResources.
     */
    public MultiPackResourceManager(String type, List<Path> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    /** Each class-path folder or jar that holds a folder of that type serves as a pack. */
    public static MultiPackResourceManager fromClassPath(String type) {
        List<Path> packs = new ArrayList<>();
        try {
            for (URL url : Collections.list(MultiPackResourceManager.class.getClassLoader().getResources(type))) {
                URI uri = url.toURI();
                if ("file".equals(uri.getScheme())) packs.add(Path.of(uri).getParent());
                else if ("jar".equals(uri.getScheme())) packs.add(jarRoot(uri));
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the " + type + " packs", e);
        }
        return new MultiPackResourceManager(type, packs);
    }

    private static Path jarRoot(URI uri) throws IOException {
        try {
            return FileSystems.newFileSystem(uri, Map.of()).getPath("/");
        } catch (FileSystemAlreadyExistsException e) {
            return FileSystems.getFileSystem(uri).getPath("/");
        }
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            Path file = packs.get(i).resolve(type).resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) return Optional.of(new Resource(file));
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (Path pack : packs) {
            Path typeRoot = pack.resolve(type);
            if (!Files.isDirectory(typeRoot)) continue;
            try (Stream<Path> namespaces = Files.list(typeRoot)) {
                for (Path ns : namespaces.filter(Files::isDirectory).toList()) {
                    Path dir = ns.resolve(folder);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String path = ns.relativize(file).toString().replace('\\', '/');
                            ResourceLocation id = ResourceLocation.tryParse(ns.getFileName() + ":" + path);
                            // In this stub, files ending in .mcmeta are listed as resources too,
                            // unlike Minecraft, which takes them as the metadata of the resource
                            // they name.
                            if (id != null && filter.test(id)) found.put(id, new Resource(file));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }
}
