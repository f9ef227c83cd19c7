/*
 * A window store backed by DamageSavedData. It holds only its channel ID. Each call checks that
 * the channel registry is frozen and bound to this store, obtains the running session on the
 * server thread, and passes checkPersisted before reading, writing or clearing that channel's
 * entries.
 */
package com.dalbenia.edenlib.impl.damage;

import com.dalbenia.edenlib.api.damage.BulkClearableDamageWindowStore;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PersistedDamageStore implements BulkClearableDamageWindowStore {
    private final ResourceLocation id;

    public PersistedDamageStore(ResourceLocation id) {
        this.id = Objects.requireNonNull(id, "内置存储 ID");
    }

    ResourceLocation id() {
        return id;
    }

    private void binding() {
        DamageChannels.INSTANCE.requireFrozen(id);
        DamageChannel channel = DamageChannels.INSTANCE.require(id);
        // Passes only when the registered channel's store is a PersistedDamageStore with the same
        // ID.
        if (!(channel.store instanceof PersistedDamageStore bound) || !id.equals(bound.id)) {
            throw new IllegalStateException("内置存储未绑定此通道：" + id);
        }
    }

    @Override
    public long readUntil(ServerPlayer player) {
        Objects.requireNonNull(player, "玩家 " + id);
        binding();
        DamageSession session = DamageSessions.require(player, id, "persisted/read");
        session.checkPersisted(id);
        DamageSavedData data = session.data.get(false);
        // When data access returns null there is nothing recorded, so the player reads as having
        // no window (0).
        return data == null ? 0L : data.read(id, player.getUUID());
    }

    @Override
    public void writeUntil(ServerPlayer player, long until) {
        Objects.requireNonNull(player, "玩家 " + id);
        binding();
        DamageSession session = DamageSessions.require(player, id, "persisted/write");
        session.checkPersisted(id);
        if (until < 0L) {
            throw new IllegalArgumentException("内置存储负结束刻：" + id);
        }
        // Data access is requested with true only for a positive end. When a clear to 0 gets null,
        // the write is skipped.
        DamageSavedData data = session.data.get(until > 0L);
        if (data != null) {
            data.write(id, player.getUUID(), until);
        }
    }

    @Override
    public void clearAll(MinecraftServer server) {
        Objects.requireNonNull(server, "服务器 " + id);
        binding();
        DamageSession session = DamageSessions.require(server, id, "persisted/clearAll");
        session.checkPersisted(id);
        DamageSavedData data = session.data.get(false);
        if (data != null) {
            data.clearChannel(id);
        }
    }
}
