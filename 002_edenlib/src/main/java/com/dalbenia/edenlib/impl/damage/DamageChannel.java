/*
 * Runtime handle for one registered damage channel that keeps a per-player window end tick in a
 * DamageWindowStore and offers reads, clears and recording. Every public operation first passes
 * check, which requires the registry to be frozen and gets a DamageSession for the player or
 * server; store access then runs through session.invoke in the STORE phase. Recording with a
 * source goes through dispatch, which builds a context from the ContextFactory, asks the filter,
 * writes the new end tick through record and then runs the callbacks, all between enterRecord and
 * exitRecord. Channels built with a legacy callback skip the context and filter and pass only the
 * player to that callback.
 */
package com.dalbenia.edenlib.impl.damage;

import com.dalbenia.edenlib.api.damage.BulkClearableDamageWindowStore;
import com.dalbenia.edenlib.api.damage.DamageChannelOptions;
import com.dalbenia.edenlib.api.damage.DamageContext;
import com.dalbenia.edenlib.api.damage.DamageKind;
import com.dalbenia.edenlib.api.damage.DamageWindowStore;
import com.dalbenia.edenlib.api.damage.RecentDamageHandle;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

/** 运行期受伤通道句柄。 */
public final class DamageChannel implements RecentDamageHandle {
    /** 所属通道注册表。 */
    final DamageChannels registry;
    /** 通道配置。 */
    final DamageChannelOptions options;
    /** 受伤窗口到期值存储。 */
    final DamageWindowStore store;
    private final ResourceLocation id;
    /**
     * Non-null only for channels registered with the source-less callback; it selects the legacy
     * branch in actual and is required by the source-less recordShieldHit.
     */
    private final Consumer<ServerPlayer> legacyCallback;
    /**
     * Builds the DamageContext handed to the filter and callbacks in dispatch.
     */
    private final DamageChannels.ContextFactory contexts;

    /**
     * DamageChannels.register creates each channel after rejecting a duplicate id and, for the
     * built-in store, an id that differs from the store's.
     */
    DamageChannel(DamageChannels registry, ResourceLocation id, DamageChannelOptions options, DamageWindowStore store, Consumer<ServerPlayer> legacy, DamageChannels.ContextFactory contexts) {
        this.registry = registry;
        this.id = id;
        this.options = options;
        this.store = store;
        this.legacyCallback = legacy;
        this.contexts = contexts;
    }

    @Override
    public ResourceLocation id() { return id; }

    /** 窗口长度（tick）。 */
    @Override
    public int windowTicks() { return options.windowTicks(); }

    /** 是否可按通道批量清理；取决于存储是否实现 BulkClearableDamageWindowStore。 */
    @Override
    public boolean supportsClearAll() { return store instanceof BulkClearableDamageWindowStore; }

    /**
     * The null check comes first so the message names the channel, then use before freeze is
     * rejected, and only then is a session looked up and the operation name checked against it.
     */
    private DamageSession check(ServerPlayer player, String op) {
        Objects.requireNonNull(player, "玩家 " + id);
        registry.requireFrozen(id);
        DamageSession session = DamageSessions.require(player, id, op);
        session.checkOperation(id, op);
        return session;
    }

    private DamageSession check(MinecraftServer server, String op) {
        Objects.requireNonNull(server, "服务器 " + id);
        registry.requireFrozen(id);
        DamageSession session = DamageSessions.require(server, id, op);
        session.checkOperation(id, op);
        return session;
    }

    /**
     * Runs store access inside the session under Phase.STORE, labelled with the channel id and op,
     * and returns the supplier's result.
     */
    private <T> T stored(DamageSession session, String op, Supplier<T> action) {
        return session.invoke(id, op, DamageSession.Phase.STORE, action);
    }

    /** 返回剩余时间；到期后清除记录并标记同步。 */
    @Override
    public long remainingTicks(ServerPlayer player) {
        DamageSession session = check(player, "remainingTicks");
        return remainingAt(session, player, DamageSessions.clock(player.server));
    }

    /** 按调用方给定的时间点计算剩余时间。 */
    public long sample(ServerPlayer player, long now) {
        // Same path as remainingTicks but at a caller-given tick, so an expired record is still
        // cleared at that tick.
        return remainingAt(check(player, "sample"), player, now);
    }

    private long remainingAt(DamageSession session, ServerPlayer player, long now) {
        return stored(session, "remainingTicks/store", () -> {
            long end = store.readUntil(player);
            long remaining = DamageWindow.remaining(now, end, windowTicks());
            // An end of 0 means no record; once the window has run out for a non-zero end, the
            // store is reset to 0 and the player marked for sync, so a later read returns 0
            // without writing again.
            if (remaining == 0L && end != 0L) {
                store.writeUntil(player, 0L);
                session.sync.dirty(player, id);
            }
            return remaining;
        });
    }

    /**
     * Goes through remainingTicks, so asking can also clear an expired record.
     */
    @Override
    public boolean isBlocked(ServerPlayer player) { return remainingTicks(player) > 0L; }

    @Override
    public void clear(ServerPlayer player) {
        DamageSession session = check(player, "clear");
        stored(session, "clear/store", () -> { store.writeUntil(player, 0L); return null; });
        // After the store is zeroed, this channel's shield entry for the player's UUID is
        // invalidated and the player marked dirty, so the next sync carries the cleared state.
        session.shields.invalidate(id, player.getUUID());
        session.sync.dirty(player, id);
    }

    @Override
    public int clearOnline(MinecraftServer server) {
        check(server, "clearOnline");
        int count = 0;
        // A copy is iterated so changes to the online list during the clears cannot disturb the
        // loop; each player passes the full per-player check, and an empty server returns 0.
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            clear(player);
            ++count;
        }
        return count;
    }

    /** 按存储能力整通道清理；不支持时直接抛出，不做部分处理。 */
    @Override
    public void clearAll(MinecraftServer server) {
        DamageSession session = check(server, "clearAll");
        if (!(store instanceof BulkClearableDamageWindowStore bulk)) {
            throw new UnsupportedOperationException("受伤通道 " + id + " 无整通道清理能力，请用 clearOnline 或实现 BulkClearableDamageWindowStore");
        }
        stored(session, "clearAll/store", () -> { bulk.clearAll(server); return null; });
        session.shields.invalidateAll(id);
        // Only online players get a dirty mark here; offline players are covered only by the
        // store's bulk clear.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) session.sync.dirty(player, id);
    }

    @Override
    public void recordShieldHit(ServerPlayer player, float amount) {
        DamageSession session = check(player, "recordShieldHit/legacy");
        // The session check runs before this test, so an unfrozen registry fails first; a zero
        // amount passes validation and then returns without recording.
        if (legacyCallback == null) throw new UnsupportedOperationException("受伤通道 " + id + " 要求有来源 recordShieldHit 重载");
        amount(amount, "recordShieldHit", player, null);
        if (amount == 0f) return;
        long now = DamageSessions.clock(player.server);
        // This path records directly, with no context, filter or callbacks; the finally still runs
        // exitRecord if the store throws.
        session.enterRecord(id);
        try { record(session, player, now); } finally { session.exitRecord(id); }
    }

    /** 手动上下文按 filter → Store → afterRecorded 运行；金额需有限且不小于零。 */
    @Override
    public void recordShieldHit(ServerPlayer player, DamageSource source, float amount) {
        Objects.requireNonNull(source, "伤害来源 " + id);
        DamageSession session = check(player, "recordShieldHit");
        amount(amount, "recordShieldHit", player, source);
        // Zero is valid but records nothing; a positive amount goes in as the shield value of a
        // MANUAL_SHIELD context, with damage and absorption at 0.
        if (amount != 0f) dispatch(session, player, source, DamageKind.MANUAL_SHIELD, DamageSessions.clock(player.server), 0f, 0f, amount);
    }

    /**
     * Called per channel by DamageChannels.actualDamage with one shared tick. The legacy branch
     * never rejects values: damage 0 with absorption 2.5 records, damage -1 with absorption NaN
     * returns; the other branch rejects negatives and NaN through amount.
     */
    void actual(ServerPlayer player, DamageSource source, long now, float damage, float absorption) {
        DamageSession session = check(player, "actualDamage");
        if (legacyCallback != null) {
            if (!(damage > 0f) && !(absorption > 0f)) return;
            session.enterRecord(id);
            try {
                record(session, player, now);
                session.invoke(id, "afterActualDamage/legacy", DamageSession.Phase.CALLBACK, () -> { legacyCallback.accept(player); return null; });
            } finally { session.exitRecord(id); }
            return;
        }
        amount(damage, "Post/finalDamage", player, source);
        amount(absorption, "Post/absorptionReduction", player, source);
        if (damage == 0f && absorption == 0f) return;
        // The source is required only on this branch, so the legacy branch accepts a null source.
        dispatch(session, player, Objects.requireNonNull(source, "伤害来源 " + id), DamageKind.ACTUAL_DAMAGE, now, damage, absorption, 0f);
    }

    /** 仅当本次格挡推出的到期值晚于当前到期值时才分派。 */
    void shield(ServerPlayer player, DamageSource source, long observed, float amount, long current) {
        DamageSession session = check(player, "standardShield");
        // DamageWindow.record gets 0 as the old end, so end is what this block alone yields; an
        // end equal to or before current skips the filter and callbacks as well.
        long end = DamageWindow.record(observed, 0L, windowTicks());
        if (end <= current) return;
        dispatch(session, player, source, DamageKind.SHIELD_BLOCK, observed, 0f, 0f, amount);
    }

    private void dispatch(DamageSession session, ServerPlayer player, DamageSource source, DamageKind kind, long time, float damage, float absorption, float shield) {
        session.enterRecord(id);
        try {
            DamageContext context = contexts.create(id, player, source, kind, time, damage, absorption, shield);
            // A false filter result stops before the store is touched, and the return still passes
            // through finally, so exitRecord pairs with enterRecord.
            if (!session.invoke(id, "filter", DamageSession.Phase.FILTER, () -> options.filter().test(context))) return;
            record(session, player, time);
            // afterActualDamage runs only for ACTUAL_DAMAGE and always before afterRecorded.
            if (kind == DamageKind.ACTUAL_DAMAGE) session.invoke(id, "afterActualDamage", DamageSession.Phase.CALLBACK, () -> { options.afterActualDamage().accept(context); return null; });
            session.invoke(id, "afterRecorded", DamageSession.Phase.CALLBACK, () -> { options.afterRecorded().accept(context); return null; });
        } finally { session.exitRecord(id); }
    }

    /**
     * Writes only when DamageWindow.record changes the end tick, yet marks the player dirty on
     * every call, outside the STORE phase.
     */
    private void record(DamageSession session, ServerPlayer player, long now) {
        stored(session, "record/store", () -> {
            long old = store.readUntil(player);
            long end = DamageWindow.record(now, old, windowTicks());
            if (end != old) store.writeUntil(player, end);
            return null;
        });
        session.sync.dirty(player, id);
    }

    /** 拒绝负值或非有限值。 */
    private void amount(float value, String operation, ServerPlayer player, DamageSource source) {
        // Float.isFinite rejects NaN and both infinities; -0f passes because it is not less than
        // 0f.
        if (!Float.isFinite(value) || value < 0f) throw new IllegalArgumentException("受伤通道 " + id + " / " + operation + " 数量非法 " + value + "，玩家=" + player.getUUID() + "，来源=" + sourceId(source));
    }

    /**
     * Uses the damage type's registry key and falls back to getMsgId when the holder has no key;
     * null maps to a fixed label, which the source-less recordShieldHit passes to amount.
     */
    static String sourceId(DamageSource source) {
        return source == null
                ? "旧无来源"
                : source.typeHolder().unwrapKey().map(key -> key.location().toString()).orElseGet(source::getMsgId);
    }
}
