/*
 * Gives the server thread one mailbox per world for offline trial messages, held as an attachment
 * on the overworld and backed by a TrialMailboxStore over atomic snapshot files. get opens the
 * store on first access and binds the inbox to that server. append, pending, acknowledge and flush
 * then check the owner and thread and forward to the store. Each turns an IOException into an
 * IllegalStateException whose message says what is still unconfirmed. Opening is refused while the
 * older single-file format exists, and that file is left untouched.
 */
package com.dalbenia.edenpower.impl.server.data;

import com.dalbenia.edenpower.persistence.AtomicSnapshotFiles;
import com.dalbenia.edenpower.persistence.WorldDataPaths;
import com.dalbenia.edenpower.world.TrialInbox;
import com.dalbenia.edenpower.world.TrialMailboxStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/** 世界级离线试炼收件箱。 */
public final class WorldTrialInbox {
    /**
     * Set only after the store is built, so a failed open leaves the inbox unbound and the next
     * get tries again.
     */
    private MinecraftServer server;
    private TrialMailboxStore store;

    public static WorldTrialInbox get(MinecraftServer server) {
        if (!server.isSameThread()) throw new IllegalStateException("试炼收件箱只能由服务器线程访问");
        WorldTrialInbox value = server.overworld().getData(WorldAbilityData.TRIAL_INBOX);
        value.open(server); return value;
    }

    public static WorldTrialInbox peek(MinecraftServer server) {
        if (!server.isSameThread()) throw new IllegalStateException("试炼收件箱只能由服务器线程访问");
        ServerLevel world = server.overworld();
        // Returns null when there is no overworld or no inbox yet, and never creates one.
        return world == null ? null : world.getExistingDataOrNull(WorldAbilityData.TRIAL_INBOX);
    }

    private void open(MinecraftServer owner) {
        // A second open from the same server returns early once the store exists, while a
        // different server is rejected.
        if (server != null && server != owner) throw new IllegalStateException("试炼收件箱不能跨世界复用");
        if (store != null) return;
        Path world = owner.getWorldPath(LevelResource.ROOT);
        Path legacy = world.resolve("data/eden_power_unlock_trials.dat");
        // Files.notExists is also false when existence cannot be determined, so an uncheckable
        // legacy path blocks opening as well.
        if (!Files.notExists(legacy))
            throw new IllegalStateException("旧离线试炼格式不支持，原文件保持不动：" + legacy);
        try {
            // Snapshot size cap of 8 × 1024 × 1024 = 8,388,608 bytes.
            store = new TrialMailboxStore(new AtomicSnapshotFiles(WorldDataPaths.trialInbox(world), 8 * 1024 * 1024));
            server = owner;
        } catch (IOException failure) {
            throw new IllegalStateException("离线试炼收件箱无法安全打开", failure);
        }
    }

    public void append(UUID owner, String id, UUID source) {
        requireOwner();
        // A throw here means the message was not confirmed written, and the caller must not treat
        // its source as done.
        try { store.append(new TrialInbox.Message(owner, id, source)); }
        catch (IOException failure) { throw new IllegalStateException("离线试炼入账未确认，来源不能标记完成", failure); }
    }

    public List<TrialInbox.Message> pending(UUID owner) {
        requireOwner();
        try { return store.pending(owner); }
        catch (IOException failure) { throw new IllegalStateException("离线试炼尚有未确认写入", failure); }
    }

    public void acknowledge(UUID owner, Set<String> receipts) {
        requireOwner();
        try { store.acknowledge(owner, receipts); }
        catch (IOException failure) { throw new IllegalStateException("离线试炼确认未落盘，保留接收凭据供重投", failure); }
    }

    public void flush() {
        // An inbox that was never opened has nothing to flush, so shutdown can call this without
        // tripping requireOwner.
        if (store == null) return;
        requireOwner();
        try { store.flush(); }
        catch (IOException failure) { throw new IllegalStateException("离线试炼存在未确认写入，禁止静默关闭", failure); }
    }

    private void requireOwner() {
        if (server == null || !server.isSameThread())
            throw new IllegalStateException("离线试炼收件箱尚未装配或线程非法");
    }
}
