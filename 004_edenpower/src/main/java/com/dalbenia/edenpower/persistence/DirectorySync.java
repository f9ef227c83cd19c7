package com.dalbenia.edenpower.persistence;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

// 目录同步：让重命名本身落盘。
final class DirectorySync {
    private DirectorySync() {
    }

    static void force(Path directory) throws IOException {
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (AccessDeniedException | UnsupportedOperationException unsupported) {
            // Some file systems (Windows) cannot open a directory as a channel; a rename there is
            // already durable once it returns.
        }
    }
}
