// Stand-in for FML's FMLPaths: only the members this project calls.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String relative;
    private Path path;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** The host points the paths at its game directory. */
    public static void loadAbsolutePaths(Path gameDir) {
        for (FMLPaths value : values()) {
            value.path = gameDir.resolve(value.relative).toAbsolutePath().normalize();
            try {
                Files.createDirectories(value.path);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public Path get() {
        if (path == null) loadAbsolutePaths(Path.of(""));
        return path;
    }
}
