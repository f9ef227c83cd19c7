/*
 * Loads the per-server recent-damage saved data lazily on the server thread and remembers the
 * outcome in a four-state machine. get first checks the thread, then rethrows a stored rejection
 * or returns cached data; otherwise it inspects the file under the world's data folder, loads it
 * or creates a fresh instance, and registers the result with the overworld data storage. Any
 * failure moves the state to REJECTED for good, so later calls throw the same exception rather
 * than let an empty record replace the file. maintain forwards only once data is READY.
 */
package com.dalbenia.edenlib.impl.damage;

import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

final class DamageDataAccess {
    static final String KEY = "eden_lib_recent_damage";
    private final MinecraftServer server;
    /**
     * ABSENT means no file was found and nothing created, so only a call with create retries;
     * REJECTED is never left.
     */
    enum State { UNSEEN, ABSENT, READY, REJECTED }
    private State state = State.UNSEEN;
    private DamageSavedData data;
    private IllegalStateException rejection;

    DamageDataAccess(MinecraftServer server) { this.server = server; }

    private void checkThread() {
        if (!server.isSameThread()) throw new IllegalStateException("受伤存档必须在所属服务器主线程访问");
    }

    DamageSavedData get(boolean create) {
        checkThread();
        if (state == State.REJECTED) throw rejection;
        if (state == State.READY) return data;
        if (state == State.ABSENT && !create) return null;
        Path path = server.getWorldPath(LevelResource.ROOT).resolve("data/" + KEY + ".dat");
        try {
            boolean absent;
            try {
                BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
                // A directory or other non-regular entry counts as a failure and rejects the store
                // rather than counting as absent.
                if (!attributes.isRegularFile()) throw new IllegalArgumentException("存档路径不是普通文件");
                absent = false;
            } catch (NoSuchFileException missing) { absent = true; }
            if (absent) {
                state = State.ABSENT;
                if (!create) return null;
                data = new DamageSavedData(() -> DamageSessions.clock(server), this::checkThread);
            } else {
                CompoundTag root = server.overworld().getDataStorage().readTagFromDisk(KEY, null, SharedConstants.getCurrentVersion().getDataVersion().getVersion());
                if (!(root.get("data") instanceof CompoundTag content)) throw new IllegalArgumentException("存档缺少 Compound data");
                data = DamageSavedData.load(content, () -> DamageSessions.clock(server), this::checkThread);
            }
            server.overworld().getDataStorage().set(KEY, data);
            state = State.READY;
            return data;
        } catch (Exception failure) {
            state = State.REJECTED;
            rejection = new IllegalStateException("受伤存档拒绝读写：" + path + "；保留原文件，停服备份并修复后重新启动。原因：" + failure.getClass().getSimpleName() + " / " + failure.getMessage(), failure);
            LogUtils.getLogger().error("受伤存档加载失败，禁止空档覆盖：{}", path, rejection);
            throw rejection;
        }
    }

    void maintain() { if (state == State.READY) data.maintain(); }
}
