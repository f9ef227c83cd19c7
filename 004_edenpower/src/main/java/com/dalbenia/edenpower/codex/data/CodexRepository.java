/*
 * Keeps each online player's codex manager tied to an open snapshot session. It also moves changes
 * to disk by revision, all on the server thread. A single static instance belongs to one server
 * and runs through login, repeated tick calls, logout, and stop. Submitted writes finish
 * asynchronously, and confirm() turns their completions into acknowledged revisions on each
 * manager. A player whose logout flush fails stays in entries and is marked offline. tick() or the
 * player's next login then retries the write and releases the session.
 */
package com.dalbenia.edenpower.codex.data;

import com.dalbenia.edenpower.codex.Codex;
import com.dalbenia.edenpower.persistence.AtomicSnapshotFiles;
import com.dalbenia.edenpower.persistence.LegacyPlayerData;
import com.dalbenia.edenpower.persistence.SnapshotRepository;
import com.dalbenia.edenpower.persistence.WorldDataPaths;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class CodexRepository {
    /**
     * Cleared only by a stop() that succeeds. After a failed stop it keeps pointing at the old
     * server, so get() refuses a new one.
     */
    private static CodexRepository current;
    private record Entry(SnapshotRepository.Session session, CodexManager manager) {
    }

    private final MinecraftServer server;
    private final SnapshotRepository repository;
    private final Map<UUID, Entry> entries = new HashMap<>();
    /**
     * Ids of players who have logged out but whose session is still held, because their manager
     * was not yet persisted when they left.
     */
    private final Set<UUID> offline = new HashSet<>();
    private boolean stopping;

    private CodexRepository(MinecraftServer server) {
        this.server = server;
        Path root = WorldDataPaths.codex(server.getWorldPath(LevelResource.ROOT));
        this.repository = new SnapshotRepository(
                new AtomicSnapshotFiles(root, 8388608),
                128, 33554432L, "eden-power-codex-storage");
    }

    /**
     * Creates the instance lazily on first use. It throws if called off the server thread, or if
     * an instance from another server was never closed.
     */
    private static CodexRepository get(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("图鉴仓库必须在服务器线程访问");
        }
        if (current == null) {
            current = new CodexRepository(server);
        }
        if (current.server != server) {
            throw new IllegalStateException("上一世界图鉴仓库尚未关闭，拒绝跨世界复用");
        }
        return current;
    }

    /**
     * Runs confirm() first so that finished writes are acknowledged before the previous session is
     * examined.
     */
    public static CodexManager login(ServerPlayer player) throws IOException {
        CodexRepository owner = get(player.server);
        if (owner.stopping) {
            throw new IOException("图鉴仓库正在关闭");
        }
        owner.confirm();
        Entry previous = owner.entries.get(player.getUUID());
        // A leftover entry is allowed only for a player marked offline. Its pending data is
        // flushed and released before a new session opens. If that flush fails, login fails too.
        if (previous != null) {
            if (!owner.offline.contains(player.getUUID())) {
                throw new IOException("图鉴会话重复登录");
            }
            owner.flush(previous);
            owner.release(player.getUUID(), previous);
        }
        SnapshotRepository.Session session = owner.repository.open(player.getUUID());
        try {
            CodexManager manager = CodexStorageCodec.decode(session.loaded().bytes());
            manager.loadedRevision(session.loaded().revision());
            // When no snapshot exists, pending legacy data is imported once. The "Bestiary" tag is
            // converted if it is a compound tag; otherwise the decoded manager is encoded. Any
            // failure falls back to an empty manager. The result is written as revision 1, and
            // login blocks for up to 30 seconds until that revision is persisted.
            if (session.loaded().bytes() == null) {
                CompoundTag pending = LegacyPlayerData.pending(player);
                if (pending != null) {
                    Tag legacyValue = LegacyPlayerData.mirror(pending, "Bestiary");
                    byte[] imported;
                    try {
                        if (legacyValue instanceof CompoundTag legacy) {
                            manager = LegacyCodexMigration.convert(legacy);
                        }
                        imported = CodexStorageCodec.encode(manager);
                    } catch (IOException | RuntimeException invalidLegacy) {
                        Codex.LOGGER.warn("玩家 {} 旧图鉴无法安全导入，将使用空图鉴；完整原件已备份",
                                player.getUUID(), invalidLegacy);
                        manager = new CodexManager();
                        imported = CodexStorageCodec.encode(manager);
                    }
                    owner.repository.submit(session, 1L, imported);
                    owner.repository.awaitIdle(Duration.ofSeconds(30));
                    if (session.persistedRevision() != 1L) {
                        throw new IOException("旧图鉴导入未持久化", session.failure());
                    }
                    manager.loadedRevision(1L);
                }
            }
            // A session restored from a backup gets a frozen manager, and an error is logged so
            // the data is checked before any more edits.
            if (session.loaded().recovered()) {
                manager.freezePersistence();
                Codex.LOGGER.error("玩家 {} 图鉴使用只读备份恢复；请停服核对原文件，禁止继续修改图鉴",
                        player.getUUID());
            }
            owner.entries.put(player.getUUID(), new Entry(session, manager));
            return manager;
        } catch (IOException failure) {
            owner.repository.release(session, session.loaded().revision());
            throw failure;
        }
    }

    /**
     * Does nothing for a clean manager or one that reports persistence as unsafe. If the current
     * dirty revision is already scheduled and still in flight, it waits. For example, with
     * revision 5 scheduled, it submits again only once the session is idle, such as after a failed
     * write.
     */
    private void schedule(Entry entry) throws IOException {
        CodexManager manager = entry.manager;
        if (!manager.isDirty() || !manager.isPersistenceSafe()) {
            return;
        }
        if (entry.session.scheduledRevision() == manager.dirtyRevision()
                && !repository.idle(entry.session)) {
            return;
        }
        repository.submit(entry.session, manager.dirtyRevision(), CodexStorageCodec.encode(manager));
    }

    /**
     * Completions from sessions that were released or replaced are matched by identity and
     * skipped. A failed write only logs, so the manager stays dirty and a later schedule() retries
     * it.
     */
    private void confirm() {
        for (SnapshotRepository.Completion completion : repository.drain()) {
            Entry entry = entries.get(completion.session().id());
            if (entry == null || entry.session != completion.session()) {
                continue;
            }
            if (completion.failure() == null) {
                entry.manager.acknowledge(completion.revision());
            } else {
                Codex.LOGGER.error("图鉴写入失败，保持脏修订；玩家={}，修订={}",
                        completion.session().id(), completion.revision(), completion.failure());
            }
        }
        // Also acknowledges whatever each session reports as persisted. This covers writes that
        // finished without a drained completion for the current entry, such as the synchronous
        // import at revision 1.
        for (Entry entry : entries.values()) {
            entry.manager.acknowledge(entry.session.persistedRevision());
        }
    }

    /**
     * Makes up to two rounds of submit, wait up to 30 seconds, and confirm. The second round picks
     * up a revision that changed or failed during the first. If the manager is still dirty after
     * both, it throws and the entry is kept.
     */
    private void flush(Entry entry) throws IOException {
        for (int attempt = 0; attempt < 2; attempt++) {
            schedule(entry);
            repository.awaitIdle(Duration.ofSeconds(30));
            confirm();
            if (!entry.manager.isDirty()) {
                return;
            }
        }
        throw new IOException("图鉴快照未持久化，保留会话等待重试", entry.session.failure());
    }

    /**
     * Passes the dirty revision when releasing, then removes the player from both entries and
     * offline.
     */
    private void release(UUID id, Entry entry) throws IOException {
        repository.release(entry.session, entry.manager.dirtyRevision());
        entries.remove(id);
        offline.remove(id);
    }

    /**
     * Ignores logouts for another server or players CodexPlayerStore does not own. The player is
     * marked offline before flushing, so a failed flush leaves the entry for tick() or the next
     * login to finish.
     */
    public static void logout(ServerPlayer player) {
        if (current == null || current.server != player.server || !CodexPlayerStore.owns(player)) {
            return;
        }
        CodexRepository owner = get(player.server);
        Entry entry = owner.entries.get(player.getUUID());
        if (entry == null) {
            return;
        }
        owner.offline.add(player.getUUID());
        try {
            owner.flush(entry);
            owner.release(player.getUUID(), entry);
        } catch (IOException failure) {
            Codex.LOGGER.error("玩家 {} 图鉴登出提交失败，保留脏会话重试",
                    player.getUUID(), failure);
        }
    }

    /**
     * Completions are confirmed on every tick, but writes are scheduled only on autosave ticks and
     * not while stopping.
     */
    public static void tick(MinecraftServer server, boolean autosave) {
        if (current == null || current.server != server) {
            return;
        }
        CodexRepository owner = get(server);
        owner.confirm();
        if (!autosave || owner.stopping) {
            return;
        }
        // Iterates over a copy because release() removes from entries during the loop. An offline
        // player is released once their manager is no longer dirty.
        for (Map.Entry<UUID, Entry> item : List.copyOf(owner.entries.entrySet())) {
            try {
                owner.schedule(item.getValue());
                if (owner.offline.contains(item.getKey()) && !item.getValue().manager.isDirty()) {
                    owner.release(item.getKey(), item.getValue());
                }
            } catch (IOException | RuntimeException failure) {
                Codex.LOGGER.error("玩家 {} 图鉴保存失败，状态未确认",
                        item.getKey(), failure);
            }
        }
    }

    /**
     * Setting stopping makes new logins fail. Every entry is flushed, the first failure collects
     * the later ones as suppressed exceptions, and the repository is closed even if a flush
     * failed.
     */
    public static void stop(MinecraftServer server) {
        if (current == null || current.server != server) {
            return;
        }
        CodexRepository owner = get(server);
        owner.stopping = true;
        IOException failure = null;
        for (Entry entry : owner.entries.values()) {
            try {
                owner.flush(entry);
            } catch (IOException e) {
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        try {
            owner.repository.close();
        } catch (IOException e) {
            if (failure == null) {
                failure = e;
            } else {
                failure.addSuppressed(e);
            }
        }
        // On failure, entries and current stay in place, so unsaved sessions are not dropped and
        // the next server cannot reuse this instance.
        if (failure != null) {
            Codex.LOGGER.error("图鉴仓库关闭失败，未保存会话保留；禁止复用到下一世界", failure);
            throw new IllegalStateException("图鉴仓库存在未保存数据，请检查磁盘及日志", failure);
        }
        owner.entries.clear();
        owner.offline.clear();
        current = null;
    }
}
