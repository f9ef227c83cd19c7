/*
 * Resolves the fixed directories below <world>/data/eden_power that hold each kind of persisted
 * data, and turns a dimension name into a fixed-length identifier. Every method normalizes the
 * world path first, so a relative or unnormalized path gives the same result.
 */
package com.dalbenia.edenpower.persistence;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class WorldDataPaths {
    private WorldDataPaths() {
    }

    /**
     * Makes the path absolute and removes "." and ".." before appending data/eden_power, so
     * callers get stable paths they can compare.
     */
    public static Path root(Path worldRoot) {
        return worldRoot.toAbsolutePath().normalize().resolve("data").resolve("eden_power");
    }

    public static Path generation(Path worldRoot) {
        return root(worldRoot).resolve("generation");
    }

    public static Path players(Path worldRoot) {
        return root(worldRoot).resolve("players");
    }

    public static Path codex(Path worldRoot) {
        return root(worldRoot).resolve("codex");
    }

    public static Path pets(Path worldRoot) {
        return root(worldRoot).resolve("pets");
    }

    public static Path containment(Path worldRoot) {
        return root(worldRoot).resolve("containment");
    }

    public static Path trialInbox(Path worldRoot) {
        return root(worldRoot).resolve("trial_inbox");
    }

    public static Path furnaces(Path worldRoot) {
        return root(worldRoot).resolve("furnaces");
    }

    public static Path world(Path worldRoot) {
        return root(worldRoot).resolve("world");
    }

    public static Path chunks(Path worldRoot) {
        return root(worldRoot).resolve("chunks");
    }

    public static Path entities(Path worldRoot) {
        return root(worldRoot).resolve("entities");
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters. For example, any
     * dimension name, long or short, yields a 64-character name that is safe to use in a path.
     * Null, empty and whitespace-only names are rejected.
     */
    public static String dimensionId(String dimension) {
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("维度标识不能为空");
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(dimension.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("运行环境缺少 SHA-256", impossible);
        }
    }
}
