/*
 * Derives the mod's config locations under an eden_power folder of the given config directory.
 * Every Path method goes through root(), which absolutizes and normalizes the input, so equivalent
 * directories give equal paths. ensureRoot is the only method that touches disk, and it turns a
 * creation failure into an UncheckedIOException.
 */
package com.dalbenia.edenpower.persistence;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Every config file of the mod lives under <config>/eden_power. */
public final class ConfigPaths {
    private static final String ROOT = "eden_power";

    private ConfigPaths() {
    }

    public static Path ensureRoot(Path configDirectory) {
        Path root = root(configDirectory);
        try {
            Files.createDirectories(root);
        } catch (IOException failure) {
            throw new UncheckedIOException("无法创建配置目录：" + root, failure);
        }
        return root;
    }

    /** The name given to registerConfig, relative to the config directory. */
    public static String loaderName(String file) {
        // A forward-slash string rather than a Path, since the loader takes a name relative to its
        // own config directory.
        return ROOT + "/" + file;
    }

    public static Path definitions(Path configDirectory) {
        return root(configDirectory).resolve("definitions.json");
    }

    public static Path worldPreferences(Path configDirectory) {
        return root(configDirectory).resolve("world_preferences");
    }

    private static Path root(Path configDirectory) {
        return configDirectory.toAbsolutePath().normalize().resolve(ROOT);
    }
}
