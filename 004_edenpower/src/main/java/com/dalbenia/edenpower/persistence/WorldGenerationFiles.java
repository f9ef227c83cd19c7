/*
 * Guards world entry with a generation marker: a fixed manifest stored at revision 1 through
 * AtomicSnapshotFiles under data/eden_power/generation. `verify` accepts a matching marker.
 * Otherwise it refuses to create one while any non-directory entry already exists below
 * data/eden_power, logs any legacy paths it finds, and then writes the marker. `verifyExisting` is
 * the later check, which fails if the marker has disappeared or differs.
 */
package com.dalbenia.edenpower.persistence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

public final class WorldGenerationFiles {
    /**
     * Fixed snapshot identifier used for every read and write of the marker.
     */
    private static final UUID ID = new UUID(4991190489807934028L,
            4919977320043786290L);
    /**
     * Compared byte for byte, including the trailing newline. Editing any character makes every
     * existing world throw in `validExisting` instead of being accepted.
     */
    private static final byte[] MANIFEST = ("""
            eden_power/world/2
            account=2
            spell=2
            codex=2
            containment=2
            trial=2
            furnace=2
            """).getBytes(StandardCharsets.UTF_8);
    /**
     * Resolved against the world root. These paths are only reported in the log; this class
     * neither reads nor moves them.
     */
    private static final List<String> LEGACY_PATHS = List.of(
            "data/eden_power_v2",
            "eden_power_pets",
            "eden_power_pet_roster.dat",
            "data/eden_power_furnace_owners_v2.dat",
            "data/eden_power_furnace_owners.dat",
            "data/eden_power_unlock_trials.dat"
    );

    private WorldGenerationFiles() {
    }

    /**
     * Delegates with a null inspector and discards the result.
     */
    public static void verify(Path worldRoot, boolean worldPreInitialized) throws IOException {
        verify(worldRoot, worldPreInitialized, null);
    }

    /**
     * Both success paths shown return null; failure is signalled only by an exception.
     */
    public static Path verify(Path worldRoot, boolean worldPreInitialized,
                              BootstrapInspector bootstrapInspector) throws IOException {
        worldRoot = worldRoot.toAbsolutePath().normalize();
        AtomicSnapshotFiles generation = storage(worldRoot);
        if (validExisting(generation)) {
            return null;
        }
        Path currentRoot = WorldDataPaths.root(worldRoot);
        // Any existing non-directory here without a valid marker, including leftovers under
        // generation itself, blocks creating a fresh marker over data.
        Path currentData = firstRegularFile(currentRoot);
        if (currentData != null) {
            throw new IOException("当前伊甸威能数据缺少有效代际标记，禁止空档覆盖：" + currentData);
        }

        List<Path> legacy = new ArrayList<>();
        for (String relative : LEGACY_PATHS) {
            Path path = worldRoot.resolve(relative).normalize();
            // After normalization, a relative entry containing ".." must still stay inside the
            // world root.
            if (!path.startsWith(worldRoot)) {
                throw new IOException("旧路径越界：" + path);
            }
            // Uses !notExists rather than exists, so a path whose existence cannot be determined
            // is still reported.
            if (!Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) {
                legacy.add(path);
            }
        }
        if (!legacy.isEmpty()) {
            System.getLogger(WorldGenerationFiles.class.getName()).log(
                    System.Logger.Level.WARNING,
                    "发现旧伊甸威能数据，将尝试按领域导入；无法导入的原件保留：" + legacy);
        }
        generation.write(ID, 1L, MANIFEST);
        return null;
    }

    public static void verifyExisting(Path worldRoot) throws IOException {
        if (!validExisting(storage(worldRoot))) {
            throw new IOException("世界代际标记在启动复验时缺失；禁止重新建档");
        }
    }

    private static AtomicSnapshotFiles storage(Path worldRoot) {
        return new AtomicSnapshotFiles(WorldDataPaths.generation(worldRoot), 1024);
    }

    /**
     * Returns false only when no snapshot bytes exist. A recovered snapshot, a revision other than
     * 1 or different bytes throws, so `verify` never overwrites an unknown marker.
     */
    private static boolean validExisting(AtomicSnapshotFiles generation) throws IOException {
        SnapshotRepository.Loaded existing = generation.read(ID);
        if (existing.bytes() == null) {
            return false;
        }
        if (existing.recovered() || existing.revision() != 1L
                || !Arrays.equals(existing.bytes(), MANIFEST)) {
            throw new IOException("世界存储代际未知或只读恢复；禁止进入世界并覆盖原数据");
        }
        return true;
    }

    /**
     * Returns the first non-directory the walk yields, which may also be a link or special file.
     * The directory itself is returned when it is not a directory.
     */
    private static Path firstRegularFile(Path directory) throws IOException {
        if (Files.notExists(directory, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            return directory;
        }
        try (Stream<Path> stream = Files.walk(directory)) {
            return stream.filter(path -> !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                    .findFirst()
                    .orElse(null);
        }
    }

    @FunctionalInterface
    public interface BootstrapInspector {
        void inspect(Path worldDataDirectory) throws IOException;
    }
}
