/*
 * Reads an optional UTF-8 config file only when the file and every ancestor directory are real
 * entries, not symbolic links, and the file doesn't change during the read; a missing ancestor or
 * file yields null. Legacy paths are only tested for existence and are never opened.
 */
package com.dalbenia.edenpower.persistence;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.Set;

// 严格读取配置文件：不跟随符号链接，读取期间文件被改动即拒绝。
public final class StrictConfigFiles {
    private StrictConfigFiles() {}

    // 只接受普通真实目录和普通真实文件；目录或文件缺失时返回 null，不触发配置生成。
    public static String readOptionalUtf8(Path file, int maxBytes) throws IOException {
        // The limit runs from 1 byte to 16 MiB, which also keeps the int cast of the size below
        // from overflowing.
        if (maxBytes <= 0 || maxBytes > 16 * 1024 * 1024) {
            throw new IllegalArgumentException("配置字节预算非法");
        }
        file = file.toAbsolutePath().normalize();
        if (!parents(file.getParent())) return null;
        BasicFileAttributes before;
        try {
            before = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException absent) {
            return null;
        }
        // With NOFOLLOW_LINKS a link is reported as a link, not as the file it points to.
        if (!before.isRegularFile() || before.isSymbolicLink()
                || before.size() > maxBytes) {
            throw new IOException("配置不是普通文件或超过预算：" + file);
        }
        // 多留一个字节，用于发现读取期间文件变长
        ByteBuffer buffer = ByteBuffer.allocate((int) before.size() + 1);
        try (SeekableByteChannel channel = Files.newByteChannel(file, Set.of(
                StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS))) {
            // Reads until the buffer is full or at end of file: for a 100-byte file the buffer
            // holds 101, so growth reaches position 101 and shrinking to 80 stops at 80, and both
            // fail the check below.
            while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
            }
            if (buffer.position() != before.size() || channel.size() != before.size()) {
                throw new IOException("配置在读取中发生变更：" + file);
            }
        }
        BasicFileAttributes after = Files.readAttributes(file, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        // Comparing file key, size and modification time catches a file swapped or rewritten
        // between the two attribute reads; where the platform gives no file key, both keys are
        // null and only size and time decide.
        if (!after.isRegularFile() || !Objects.equals(before.fileKey(), after.fileKey())
                || before.size() != after.size()
                || !before.lastModifiedTime().equals(after.lastModifiedTime())) {
            throw new IOException("配置在读取中被替换：" + file);
        }
        buffer.flip();
        // Malformed or unmappable bytes raise CharacterCodingException, an IOException, instead of
        // being replaced.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(buffer).toString();
    }

    // legacy 只检查/拒绝，绝不读取或转换；保留原文件不动。
    public static void rejectExisting(Path file) throws IOException {
        file = file.toAbsolutePath().normalize();
        if (!parents(file.getParent())) return;
        try {
            // Any entry at the path, including a directory or a link, counts as existing and is
            // rejected.
            Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException absent) {
            return;
        }
        throw new IOException("旧配置不受支持且不会改写：" + file);
    }

    /**
     * Walks down from the root one name element at a time, returning false at the first missing
     * element and throwing when an existing one is not a real directory.
     */
    private static boolean parents(Path directory) throws IOException {
        if (directory == null) return true;
        Path current = directory.getRoot();
        for (Path part : directory) {
            current = current.resolve(part);
            BasicFileAttributes attributes;
            try {
                attributes = Files.readAttributes(current, BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS);
            } catch (NoSuchFileException absent) {
                return false;
            }
            if (!attributes.isDirectory() || attributes.isSymbolicLink()) {
                throw new IOException("配置祖先不是真实目录：" + current);
            }
        }
        return true;
    }
}
