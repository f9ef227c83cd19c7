/*
 * Stores one revisioned byte blob per UUID as checksummed files behind the
 * SnapshotRepository.Storage interface. write builds the whole file image in memory, forces it to
 * a .tmp file, copies the current primary to the backup only if it still decodes, then moves the
 * temp over the primary and syncs the directory. read decodes the primary and falls back to the
 * backup when decoding fails or the primary is absent. Every public method is synchronized on the
 * instance, so calls through one instance never interleave.
 */
package com.dalbenia.edenpower.persistence;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/**
 * One snapshot file per UUID under a directory: <uuid>.snap, with the previous good copy kept as
 * <uuid>.snap.bak. Each file holds a magic, the revision, the length, a SHA-256 of revision and
 * bytes, then the bytes. A missing file reads as revision 0 with no bytes; an unreadable primary
 * falls back to the backup, marked recovered.
 */
public final class AtomicSnapshotFiles implements SnapshotRepository.Storage {
    /**
     * Written first and checked first on read; a file whose first int differs fails as an invalid
     * header.
     */
    private static final int MAGIC = 0x45505331;
    /**
     * Four-byte magic, eight-byte revision, four-byte length and 32-byte SHA-256: 48 bytes precede
     * the payload.
     */
    private static final int HEADER = 4 + 8 + 4 + 32;
    private final Path directory;
    /**
     * Bounds the payload only; decode accepts files up to HEADER + maxBytes in size.
     */
    private final int maxBytes;

    public AtomicSnapshotFiles(Path directory, int maxBytes) {
        if (maxBytes <= 0) throw new IllegalArgumentException("快照字节预算必须为正");
        // Normalizing once makes every file() path resolve under the same absolute directory.
        this.directory = directory.toAbsolutePath().normalize();
        this.maxBytes = maxBytes;
    }

    @Override
    public synchronized SnapshotRepository.Loaded read(UUID id) throws IOException {
        Path primary = file(id, "");
        Path backup = file(id, ".bak");
        // Files.notExists is false when existence cannot be determined, so such a file goes
        // through decode and fails there instead of reading as missing.
        boolean hasPrimary = !Files.notExists(primary, LinkOption.NOFOLLOW_LINKS);
        if (hasPrimary) {
            try {
                return decode(primary, false);
            } catch (IOException broken) {
                // 主文件损坏时只读返回备份；没有可用备份则报错，原文件保持不动。
                if (Files.notExists(backup, LinkOption.NOFOLLOW_LINKS)) throw broken;
                try {
                    return decode(backup, true);
                } catch (IOException alsoBroken) {
                    broken.addSuppressed(alsoBroken);
                    throw broken;
                }
            }
        }
        // A backup without a primary means the primary was lost.
        if (!Files.notExists(backup, LinkOption.NOFOLLOW_LINKS)) return decode(backup, true);
        // Revision 0 with null bytes marks that nothing is stored, so a caller adding one writes
        // revision 1 next.
        return new SnapshotRepository.Loaded(0L, null, false);
    }

    @Override
    public synchronized void write(UUID id, long revision, byte[] bytes) throws IOException {
        // Revision 0 means no snapshot in read, so only positive revisions may be stored.
        if (revision <= 0L) throw new IOException("快照修订必须为正：" + revision);
        if (bytes.length > maxBytes) throw new IOException("快照超出字节预算：" + bytes.length + " > " + maxBytes);
        Files.createDirectories(directory);
        Path primary = file(id, "");
        Path temp = file(id, ".tmp");
        // For example, a 100-byte snapshot needs a 148-byte buffer.
        ByteBuffer buffer = ByteBuffer.allocate(HEADER + bytes.length);
        // flip sets the position back to 0 so the channel writes from the magic onward.
        buffer.putInt(MAGIC).putLong(revision).putInt(bytes.length).put(digest(revision, bytes)).put(bytes).flip();
        try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING, LinkOption.NOFOLLOW_LINKS)) {
            while (buffer.hasRemaining()) channel.write(buffer);
            // Flushes the temp's content and metadata before it can replace the primary, so the
            // primary is never swapped for a partly written file.
            channel.force(true);
        }
        // A copy of the current primary becomes the backup only if it still reads, so a damaged
        // primary never replaces a good backup, and the primary is present at every step.
        if (Files.isRegularFile(primary, LinkOption.NOFOLLOW_LINKS) && readable(primary)) {
            Path copy = file(id, ".bak.tmp");
            // The backup also goes through its own temp and a move, so the old .bak stays whole
            // until it is replaced.
            Files.copy(primary, copy, StandardCopyOption.REPLACE_EXISTING);
            move(copy, file(id, ".bak"));
        }
        // Only this move makes the new content visible; a crash before it leaves the old primary
        // in place.
        move(temp, primary);
        DirectorySync.force(directory);
    }

    /**
     * Deletes, with their backups, at most limit snapshots whose id is not referenced and that
     * were last written before the cutoff. Foreign file names are left alone.
     */
    public synchronized void collectUnreferenced(Set<UUID> referenced, Instant cutoff, int limit) throws IOException {
        // A directory that was never written has nothing to collect.
        if (Files.notExists(directory, LinkOption.NOFOLLOW_LINKS)) return;
        int removed = 0;
        // Only primaries match the glob; each .bak is removed together with its primary, and temp
        // names are not matched.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*.snap")) {
            for (Path file : files) {
                // A limit of zero or less removes nothing.
                if (removed >= limit) break;
                String name = file.getFileName().toString();
                UUID id;
                try {
                    // Strips .snap; UUID.fromString throws IllegalArgumentException for a name
                    // such as notes.snap, which is then skipped.
                    id = UUID.fromString(name.substring(0, name.length() - ".snap".length()));
                } catch (IllegalArgumentException foreign) {
                    continue;
                }
                // isBefore is strict, so a file modified exactly at the cutoff is kept.
                if (referenced.contains(id) || !Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS)
                        .toInstant().isBefore(cutoff)) continue;
                // The backup is deleted before the primary because read returns a lone backup; the
                // reverse order, interrupted midway, would bring the snapshot back.
                Files.deleteIfExists(file(id, ".bak"));
                Files.delete(file);
                removed++;
            }
        }
        if (removed > 0) DirectorySync.force(directory);
    }

    private Path file(UUID id, String suffix) {
        // An empty suffix names the primary <uuid>.snap; ".bak" gives <uuid>.snap.bak.
        return directory.resolve(id + ".snap" + suffix);
    }

    private boolean readable(Path file) {
        try {
            // The recovered flag is irrelevant here; only whether decoding succeeds matters.
            decode(file, false);
            return true;
        } catch (IOException damaged) {
            // 损坏的主文件直接被新快照覆盖，旧备份保留。
            return false;
        }
    }

    private SnapshotRepository.Loaded decode(Path file, boolean recovered) throws IOException {
        byte[] raw;
        try {
            // Size is checked before reading, so an oversized file is never loaded into memory;
            // directories and symbolic links fail isRegularFile.
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > (long) HEADER + maxBytes)
                throw new IOException("快照文件非法或过大：" + file);
            raw = Files.readAllBytes(file);
        } catch (NoSuchFileException gone) {
            // A file removed between the check and the read becomes a plain IOException, so read's
            // fallback treats it like damage.
            throw new IOException("快照文件读取时消失：" + file, gone);
        }
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        // The length check comes first so getInt cannot run past the end of the buffer.
        if (raw.length < HEADER || buffer.getInt() != MAGIC) throw new IOException("快照文件头无效：" + file);
        long revision = buffer.getLong();
        int length = buffer.getInt();
        byte[] hash = new byte[32];
        buffer.get(hash);
        // length must equal exactly the bytes after the header, so both truncated and padded files
        // fail.
        if (revision <= 0L || length != buffer.remaining()) throw new IOException("快照长度或修订无效：" + file);
        byte[] bytes = Arrays.copyOfRange(raw, HEADER, raw.length);
        // The hash also covers the revision, so a changed revision fails even when the payload
        // bytes are intact.
        if (!MessageDigest.isEqual(hash, digest(revision, bytes))) throw new IOException("快照校验失败：" + file);
        return new SnapshotRepository.Loaded(revision, bytes, recovered);
    }

    private static byte[] digest(long revision, byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The revision is hashed as eight big-endian bytes, ByteBuffer's default order, ahead
            // of the payload.
            digest.update(ByteBuffer.allocate(8).putLong(revision).array());
            return digest.digest(bytes);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("运行环境缺少 SHA-256", impossible);
        }
    }

    private static void move(Path from, Path to) throws IOException {
        try {
            // Tries an atomic replace first and falls back to a plain replacing move where the
            // file system cannot do it atomically.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
