/*
 * Keeps each world's bestiary and pet preview scales in one JSON file, named by the SHA-256 of a
 * world identity string. A Section resolves the current world and reads only its own part of the
 * file in load. save rewrites that part and keeps every other field, and the shared lock
 * serializes these read-modify-write cycles. Calls must go load, then any saves, then endSession,
 * because load is the only place that sets the world and the writable flag. Scales cross the
 * Persistence interface as comma-separated key=value text, sorted by key.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalbenia.edenpower.persistence.ConfigPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Stores one document per Minecraft world holding the bestiary and pet
 * preview scales as separate sections.
 */
public final class WorldPreviewScalePreferences {
    /**
     * readDocument requires the version to equal this exactly; any other value makes load fail,
     * and the section stays read-only for the session.
     */
    private static final int VERSION = 1;
    /**
     * A size above 1 MiB is rejected before any of the file is read.
     */
    private static final int MAX_FILE_BYTES = 1024 * 1024;
    private static final String BESTIARY_SECTION = "bestiary_preview_scales";
    private static final String PET_SECTION = "pet_preview_scales";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Both sections rewrite the same file. Without one shared lock, two concurrent saves could
     * each read the old document, and the later write would drop the other section's change.
     */
    private static final Object FILE_LOCK = new Object();

    private WorldPreviewScalePreferences() {
    }

    public static EntityPreviewScale.Persistence bestiary() {
        return new Section("bestiary_preview_scales");
    }

    public static EntityPreviewScale.Persistence pets() {
        return new Section("pet_preview_scales");
    }

    /**
     * The file path comes from the hashed identity; displayName is written only when saveSection
     * creates a new document.
     */
    private record WorldIdentity(Path file, String displayName) {
    }

    private static final class Section implements EntityPreviewScale.Persistence {
        private final String name;
        /**
         * Resolved afresh on every load, so a reused Section follows whichever world is current.
         */
        private WorldIdentity world;
        /**
         * This stays false until a load finds a world and reads its file without error. A corrupt
         * file is therefore never overwritten by a save.
         */
        private boolean writable;

        private Section(final String name) {
            this.name = name;
        }

        @Override
        public String load() {
            this.world = currentWorld();
            this.writable = this.world != null;
            if (this.world == null) return "";
            synchronized (FILE_LOCK) {
                try {
                    // A missing file or a missing section yields an empty string, which is the
                    // same result as having no saved scales.
                    return loadSection(this.world.file(), this.name);
                } catch (final IOException | RuntimeException ignored) {
                    // 读取失败时本次会话不再写入，并返回空倍率。
                    this.writable = false;
                    return "";
                }
            }
        }

        @Override
        public void save(final String raw) {
            // A save made before load or after endSession is dropped.
            if (!this.writable || this.world == null) return;
            synchronized (FILE_LOCK) {
                try {
                    saveSection(this.world.file(), this.world.displayName(), this.name, raw);
                } catch (final IOException | RuntimeException ignored) {
                    // 写入失败时静默忽略。
                }
            }
        }

        @Override
        public void endSession() {
            // This clears the world so that later saves do nothing until the next load.
            this.world = null;
            this.writable = false;
        }
    }

    static String loadSection(final Path file, final String section) throws IOException {
        final JsonObject root = readDocument(file);
        if (root == null) return "";
        final JsonElement element = root.get(section);
        if (element == null) return "";
        // If the section exists but is not an object, the whole read fails and the session becomes
        // read-only.
        if (!element.isJsonObject()) throw new IOException("预览倍率分区不是对象：" + section);
        final TreeMap<String, Float> values = new TreeMap<>();
        // More than 4096 entries rejects the whole section, whereas a single bad entry below is
        // only skipped.
        if (element.getAsJsonObject().size() > 4096) {
            throw new IOException("预览倍率分区条目过多：" + section);
        }
        for (final Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            // Entries with keys longer than 512 characters or non-numeric values are skipped. NaN
            // and infinite values are dropped next.
            if (entry.getKey().length() > 512
                    || !entry.getValue().isJsonPrimitive()
                    || !entry.getValue().getAsJsonPrimitive().isNumber()) {
                continue;
            }
            final float value = entry.getValue().getAsFloat();
            if (Float.isFinite(value)) values.put(entry.getKey(), value);
        }
        // The TreeMap makes the output ordered by key, so the same data always encodes to the same
        // string.
        return encode(values);
    }

    static void saveSection(final Path file, final String displayName,
            final String section, final String raw) throws IOException {
        // Only the two known section names are accepted, so raw input cannot add other top-level
        // keys.
        if (!BESTIARY_SECTION.equals(section) && !PET_SECTION.equals(section)) {
            throw new IllegalArgumentException("未知预览倍率分区：" + section);
        }
        // The existing document is read first so the other section and any extra fields survive. A
        // malformed file throws here instead of being replaced.
        final JsonObject root = readDocument(file);
        final JsonObject document = root == null ? newDocument(displayName) : root;
        final JsonObject values = new JsonObject();
        for (final Map.Entry<String, Float> entry : decode(raw).entrySet()) {
            values.addProperty(entry.getKey(), entry.getValue());
        }
        // This replaces the whole section, so keys missing from raw are removed from the file.
        document.add(section, values);
        writeDocument(file, document);
    }

    private static JsonObject newDocument(final String displayName) {
        final JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        if (displayName != null && !displayName.isBlank()) root.addProperty("display_name", displayName);
        root.add(BESTIARY_SECTION, new JsonObject());
        root.add(PET_SECTION, new JsonObject());
        return root;
    }

    /**
     * Returns null only when the file does not exist; every other problem throws.
     */
    private static JsonObject readDocument(final Path file) throws IOException {
        if (!Files.exists(file)) return null;
        if (!Files.isRegularFile(file) || Files.size(file) > MAX_FILE_BYTES) {
            throw new IOException("世界预览偏好文件非法或过大：" + file);
        }
        final String raw = Files.readString(file, StandardCharsets.UTF_8);
        final JsonElement parsed = JsonParser.parseString(raw);
        if (!parsed.isJsonObject()) throw new IOException("世界预览偏好根节点不是对象：" + file);
        final JsonObject root = parsed.getAsJsonObject();
        // More than 16 top-level fields is treated as a malformed file.
        if (root.size() > 16) throw new IOException("世界预览偏好字段过多：" + file);
        final JsonElement version = root.get("version");
        if (version == null || !version.isJsonPrimitive() || !version.getAsJsonPrimitive().isNumber()
                || version.getAsInt() != VERSION) {
            throw new IOException("不支持的世界预览偏好版本：" + file);
        }
        return root;
    }

    private static void writeDocument(final Path file, final JsonObject root) throws IOException {
        Files.createDirectories(file.getParent());
        // The temp file sits next to the target, so the move normally stays on one filesystem and
        // readers never see a half-written document.
        final Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (final AtomicMoveNotSupportedException ignored) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Example: "zombie=1.5,=2,bad,cow=x,pig=0.8" gives {pig=0.8, zombie=1.5}. "=2" is skipped
     * because '=' is at index 0, "bad" has no '=', and "x" fails to parse. Parsing stops once 4096
     * distinct keys are held.
     */
    private static TreeMap<String, Float> decode(final String raw) {
        final TreeMap<String, Float> result = new TreeMap<>();
        if (raw == null || raw.isBlank()) return result;
        for (final String token : raw.split(",")) {
            if (result.size() >= 4096) break;
            final int separator = token.indexOf('=');
            if (separator <= 0) continue;
            final String key = token.substring(0, separator).trim();
            if (key.length() > 512) continue;
            try {
                final float value = Float.parseFloat(token.substring(separator + 1).trim());
                if (Float.isFinite(value)) result.put(key, value);
            } catch (final NumberFormatException ignored) {
            }
        }
        return result;
    }

    /**
     * Values are written with Float's string form, for example {pig=0.8, zombie=1.5} becomes
     * "pig=0.8,zombie=1.5".
     */
    private static String encode(final Map<String, Float> values) {
        final StringBuilder result = new StringBuilder();
        values.forEach((key, value) -> {
            if (!result.isEmpty()) result.append(',');
            result.append(key).append('=').append(value);
        });
        return result.toString();
    }

    private static WorldIdentity currentWorld() {
        final Minecraft minecraft = Minecraft.getInstance();
        // Returns null when no level is loaded, or on a server with no address; load then makes
        // the session read-only.
        if (minecraft == null || minecraft.level == null) return null;
        final IntegratedServer server = minecraft.getSingleplayerServer();
        if (server != null) {
            Path path = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            try {
                // Resolving symlinks makes one world reached by different paths map to the same
                // file.
                path = path.toRealPath();
            } catch (final IOException ignored) {
                // 无法解析真实路径时沿用规范化后的绝对路径。
            }
            final String raw = "singleplayer:" + path;
            final String display = server.getWorldData().getLevelName();
            return identity(raw, display, minecraft);
        }
        final ServerData data = minecraft.getCurrentServer();
        if (data == null || data.ip == null || data.ip.isBlank()) return null;
        final ServerAddress address = ServerAddress.parseString(data.ip.trim());
        final String host = address.getHost().toLowerCase(Locale.ROOT);
        // The host is lowercased, and a host containing ':' is bracketed. For example, host "::1"
        // on port 25565 becomes "[::1]:25565".
        final String socket = host.contains(":")
                ? "[" + host + "]:" + address.getPort() : host + ":" + address.getPort();
        // A different prefix means the same address used as a realm and as a server gets separate
        // files.
        final String kind = data.isRealm() ? "realm-address:" : "server:";
        return identity(kind + socket, data.name, minecraft);
    }

    private static WorldIdentity identity(final String raw, final String display,
            final Minecraft minecraft) {
        final Path directory = ConfigPaths.worldPreferences(minecraft.gameDirectory.toPath().resolve("config"));
        return new WorldIdentity(fileFor(directory, raw), display == null ? "" : display);
    }

    /**
     * The file name is the 64 hex characters of the digest plus ".json".
     */
    static Path fileFor(final Path directory, final String rawIdentity) {
        final String hash;
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(rawIdentity.getBytes(StandardCharsets.UTF_8));
            hash = HexFormat.of().formatHex(digest);
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("运行环境缺少 SHA-256", impossible);
        }
        return directory.resolve(hash + ".json");
    }
}
