/*
 * Makes a checked zip backup of a world folder that is about to be recovered. `inventory` records
 * the size and SHA-256 of every regular file, and `prepare` accepts only level files, icon.png,
 * serverconfig, datapacks and dimension data outside the minecraft and eden_power namespaces,
 * passing level and dimension files to the inspector. The zip is written to a .partial file,
 * forced to disk and read back through `fingerprint`. The world is then inventoried again, and
 * only if both inventories match is the file renamed to its final .zip name.
 */
package com.dalbenia.edenpower.persistence;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

final class WorldBootstrapRecovery {
    /**
     * Counts every walked path, including directories and the world root itself, so the 100,001st
     * path throws.
     */
    private static final int MAX_ENTRIES = 100_000;
    /**
     * 4 × 1024³ = 4,294,967,296 bytes, summed over all inventoried files except session.lock.
     */
    private static final long MAX_BYTES = 4L * 1024L * 1024L * 1024L;

    private WorldBootstrapRecovery() {
    }

    static Path prepare(Path world, WorldGenerationFiles.BootstrapInspector verifier)
            throws IOException {
        // The normalized absolute form is needed because `inventory` relativizes against it and
        // the backup folder is placed in its parent.
        world = world.toAbsolutePath().normalize();
        // Keys are paths relative to the world, in walk order, and each maps to the size and
        // digest read at that moment.
        Map<Path, Entry> before = inventory(world);
        // Only a level.dat directly under the world root satisfies this check.
        if (!before.containsKey(Path.of("level.dat"))) {
            throw new IOException("失败创建恢复缺少 level.dat；原目录保留");
        }
        boolean dimension = false;
        for (Path relative : before.keySet()) {
            String scope = relative.getName(0).toString();
            if (scope.equals("dimensions")) {
                // Dimension files need at least four name elements, such as
                // dimensions/ns/dim/file. A path like
                // dimensions/minecraft/overworld/region/r.0.0.mca is rejected because of its
                // namespace.
                if (relative.getNameCount() < 4 || Set.of("minecraft", "eden_power")
                        .contains(relative.getName(1).toString())) {
                    throw new IOException("无法恢复的维度路径：" + relative);
                }
                // Any path element equal to playerdata, stats or advancements anywhere below
                // dimensions fails the recovery.
                for (Path part : relative) {
                    if (Set.of("playerdata", "stats", "advancements").contains(part.toString())) {
                        throw new IOException("失败创建目录含玩家历史：" + relative);
                    }
                }
                // At least one accepted dimension file is required, as the check after the loop
                // enforces.
                dimension = true;
                verifier.inspect(world.resolve(relative));
            } else if (!scope.equals("level.dat") && !scope.equals("level.dat_old")) {
                if (!scope.equals("icon.png") && !scope.equals("serverconfig")
                        && !scope.equals("datapacks")) {
                    throw new IOException("失败创建恢复发现非预生成数据：" + relative);
                }
            } else {
                // Only level.dat and level.dat_old reach this branch.
                verifier.inspect(world.resolve(relative));
            }
        }
        if (!dimension) {
            throw new IOException("没有可核验的外部维度预生成数据");
        }

        Path backupDir = world.getParent().resolve(".eden-power-recovery-backups");
        if (Files.notExists(backupDir, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectory(backupDir);
        }
        // An existing backup path that is a link or a plain file fails here instead of being
        // written through.
        if (!Files.isDirectory(backupDir, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("备份路径非法：" + backupDir);
        }
        // The random name together with CREATE_NEW means an existing file is never overwritten.
        Path partial = backupDir.resolve("bootstrap-" + UUID.randomUUID() + ".zip.partial");
        try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(partial,
                StandardOpenOption.CREATE_NEW))) {
            byte[] buffer = new byte[65_536];
            for (Map.Entry<Path, Entry> source : before.entrySet()) {
                Path file = world.resolve(source.getKey());
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("备份时源文件改变：" + file);
                }
                output.putNextEntry(new ZipEntry(zipName(source.getKey())));
                long copied = 0L;
                try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        copied += read;
                        // Growth beyond the inventoried size aborts the copy. A file that shrank
                        // is caught later by the size and digest check.
                        if (copied > source.getValue().size()) {
                            throw new IOException("备份时源文件增长：" + file);
                        }
                        output.write(buffer, 0, read);
                    }
                }
                output.closeEntry();
            }
        }
        // The zip stream has been closed at this point, so forcing the channel flushes the
        // finished archive before it is read back.
        try (FileChannel channel = FileChannel.open(partial, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
        try (ZipFile zip = new ZipFile(partial.toFile())) {
            if (zip.size() != before.size()) {
                throw new IOException("恢复备份文件集合不完整");
            }
            for (Map.Entry<Path, Entry> source : before.entrySet()) {
                ZipEntry item = zip.getEntry(zipName(source.getKey()));
                // Compares the header size stored for each entry; `fingerprint` also fails if the
                // decompressed stream is longer or shorter than that size.
                if (item == null || item.getSize() != source.getValue().size()) {
                    throw new IOException("恢复备份文件长度不一致");
                }
                try (InputStream input = zip.getInputStream(item)) {
                    if (!fingerprint(input, item.getSize()).equals(source.getValue())) {
                        throw new IOException("恢复备份校验失败：" + source.getKey());
                    }
                }
            }
        }
        // Re-hashes the whole world; record and map equality compare the path set, sizes and
        // digests, but not their order.
        if (!before.equals(inventory(world))) {
            throw new IOException("恢复核验期间世界文件改变；不建立代际标记");
        }

        // A random UUID never contains ".partial", so only the suffix is removed.
        Path backup = partial.resolveSibling(partial.getFileName().toString()
                .replace(".partial", ""));
        // The rename is atomic, so a finished .zip name only ever appears for a fully verified
        // archive.
        Files.move(partial, backup, StandardCopyOption.ATOMIC_MOVE);
        DirectorySync.force(backupDir);
        return backup;
    }

    private static Map<Path, Entry> inventory(Path world) throws IOException {
        // Every ancestor up to the filesystem root must be a real directory, so a symlinked parent
        // anywhere in the chain is rejected.
        for (Path current = world; current != null; current = current.getParent()) {
            if (!Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("世界路径含链接或非法目录：" + current);
            }
        }
        Map<Path, Entry> result = new LinkedHashMap<>();
        long bytes = 0L;
        int count = 0;
        // The walk does not follow links. I/O failures during iteration arrive as
        // UncheckedIOException and are unwrapped below.
        try (Stream<Path> stream = Files.walk(world)) {
            Iterator<Path> iterator = stream.iterator();
            while (iterator.hasNext()) {
                Path path = iterator.next();
                if (++count > MAX_ENTRIES) {
                    throw new IOException("恢复目录超过文件数量预算");
                }
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("恢复目录含链接或特殊文件：" + path);
                }
                Path relative = world.relativize(path);
                // session.lock is left out of the map, the byte budget and the backup, but it
                // still counts toward MAX_ENTRIES.
                if (relative.equals(Path.of("session.lock"))) {
                    continue;
                }
                long size = Files.size(path);
                bytes += size;
                if (bytes > MAX_BYTES) {
                    throw new IOException("自动恢复备份超过 4 GiB 预算；原目录保留");
                }
                try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
                    result.put(relative, fingerprint(input, size));
                }
            }
        } catch (UncheckedIOException exception) {
            throw exception.getCause();
        }
        return result;
    }

    /**
     * Reads to end of stream and fails both when more bytes than expected arrive and when fewer
     * do. This makes the result size the exact byte count.
     */
    private static Entry fingerprint(InputStream input, long expectedSize) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
        byte[] buffer = new byte[65_536];
        long bytes = 0L;
        int read;
        while ((read = input.read(buffer)) != -1) {
            bytes += read;
            if (bytes > expectedSize) {
                throw new IOException("恢复核验读取超过预计长度");
            }
            digest.update(buffer, 0, read);
        }
        if (bytes != expectedSize) {
            throw new IOException("恢复核验文件被截断");
        }
        return new Entry(bytes, HexFormat.of().formatHex(digest.digest()));
    }

    /**
     * Zip entry names use '/' whatever the platform separator is, so lookups in `prepare` match on
     * Windows too.
     */
    private static String zipName(Path relative) {
        return relative.toString().replace(File.separatorChar, '/');
    }

    /**
     * Record equality on size and the lowercase hex digest is what the before/after comparison
     * relies on.
     */
    private record Entry(long size, String sha256) {
    }
}
