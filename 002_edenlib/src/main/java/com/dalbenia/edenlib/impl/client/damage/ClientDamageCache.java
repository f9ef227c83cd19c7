/*
 * Keeps client copies of server-synced damage channel entries for one bound connection, keyed by
 * channel id. connect must come first: receive and snapshot ignore everything while no connection
 * is bound. receive buffers the parts of a batch in a Pending and rejects stale or out-of-order
 * data against view, lastSequence and discarded. tick drives the clock used for timeouts,
 * diagnostic throttling and remaining-tick ageing. lose and invalidateView clear ready, so after
 * either one only a full batch can start.
 */
package com.dalbenia.edenlib.impl.client.damage;

import com.dalbenia.edenlib.impl.network.DamageSyncPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

/**
 * The client-side query cache for the server-synchronized received-damage state.
 *
 * <p>Payloads arrive in batches split into parts; a batch is committed only after all of its parts have arrived.
 * A full batch replaces the cached values, an incremental batch is merged into them. Remaining ticks are measured
 * against the client tick clock from the moment each part was received.</p>
 */
public final class ClientDamageCache {
    /**
     * Returns empty for channels without local sync; their entries are skipped at commit.
     */
    private final Function<ResourceLocation, OptionalInt> localWindow;
    private final Consumer<String> diagnostic;

    /**
     * 查询结果：通道窗口长度与剩余 tick。
     */
    public record Value(int windowTicks, long remainingTicks) {
    }

    /**
     * Pairs an entry with the clock tick its part arrived, so each entry ages from its own part.
     */
    private record Timed(DamageSyncPayload.Entry entry, long received) {
    }

    /**
     * first is the reference header that every later part must match; started drives the 100-tick
     * timeout; received counts distinct parts stored.
     */
    private static final class Pending {
        final DamageSyncPayload first;
        final DamageSyncPayload[] parts;
        final long[] anchors;
        final long started;
        int received;

        Pending(DamageSyncPayload first, long started) {
            this.first = first;
            this.started = started;
            parts = new DamageSyncPayload[first.partCount()];
            anchors = new long[first.partCount()];
        }
    }

    private final Map<ResourceLocation, Timed> values = new HashMap<>();
    /**
     * Compared by identity against the connections passed to receive and snapshot.
     */
    private Object connection;
    private UUID sessionId;
    private long view;
    private long lastSequence;
    /**
     * Highest sequence given up on; that sequence and any lower one is rejected.
     */
    private long discarded;
    /**
     * Floor on accepted views, raised by invalidateView.
     */
    private long minimumView = 1L;
    private long clock;
    /**
     * Clock value from which report may emit again.
     */
    private long nextDiagnostic;
    private boolean ready;
    /**
     * Makes sure minimumView is raised only once per rebuild.
     */
    private boolean rebuilding;
    private Pending pending;

    /**
     * 创建客户端缓存；localWindow 查询本地启用同步的通道窗口，diagnostic 接收限频的诊断消息。
     */
    public ClientDamageCache(Function<ResourceLocation, OptionalInt> localWindow, Consumer<String> diagnostic) {
        this.localWindow = localWindow;
        this.diagnostic = diagnostic;
    }

    /**
     * 绑定新连接并清空之前的全部状态。
     */
    public void connect(Object connection) {
        reset();
        this.connection =  Objects.requireNonNull(connection);
    }

    /**
     * 当前连接断开或已无当前连接时清空全部状态。
     */
    public void disconnect(Object oldConnection, boolean noCurrentConnection) {
        // Clears only if the closing connection is the bound one, or if no connection is named and
        // none is current. Logging out of a stale connection while a newer one is bound leaves
        // state alone.
        if (oldConnection != null && oldConnection == connection || oldConnection == null && noCurrentConnection)
            reset();
    }

    private void reset() {
        connection = null;
        sessionId = null;
        nextDiagnostic = 0L;
        clock = 0L;
        discarded = 0L;
        lastSequence = 0L;
        view = 0L;
        minimumView = 1L;
        rebuilding = false;
        ready = false;
        pending = null;
        values.clear();
    }

    /**
     * 视图重建时丢弃全部缓存数据，并要求之后只接受更新的视图。
     */
    public void invalidateView() {
        if ( connection == null) return;
        if (!rebuilding) {
            // A pending batch may carry a newer view than the committed one. For example, view 3
            // with pending view 4 gives minimumView 5, so in-flight data from views 3 and 4 is
            // ignored.
            long trusted = pending == null? view : Math.max(view, pending.first.view());
            minimumView = Math.max(minimumView, Math.incrementExact(trusted));
            rebuilding = true;
        }
        // Sequence 0 adds nothing of its own; lose still marks any pending batch as discarded.
        lose(0L);
    }

    /**
     * 结束视图重建。
     */
    public void finishRebuild() {
        rebuilding = false;
    }

    /**
     * 推进客户端时钟；等待超过 100 tick 仍未收齐的批次会被丢弃。
     */
    public void tick() {
        clock = Math.incrementExact(clock);
        // For example, a batch started at clock 50 is dropped at clock 150, and its sequence
        // becomes discarded so its late parts are rejected.
        if (pending != null && clock - pending.started >= 100L) lose(pending.first.sequence());
    }

    /**
     * Clearing ready means the next batch must be full, because an incremental batch requires
     * ready.
     */
    private void lose(long sequence) {
        discarded = Math.max(discarded, sequence);
        if (pending != null) discarded = Math.max(discarded, pending.first.sequence());
        pending = null;
        ready = false;
        values.clear();
    }

    private void report(String message) {
        // Allows at most one message per 200 ticks; for example, after a message at clock 10 the
        // next one can appear at 210. Because nextDiagnostic is 0 after reset, the first message
        // always passes.
        if (clock >= nextDiagnostic) {
            diagnostic.accept(message);
            nextDiagnostic = Math.addExact(clock, 200L);
        }
    }

    /**
     * 接收一片同步数据，校验视图与序列号，在批次全部到齐后提交。
     */
    public void receive(Object sourceConnection, DamageSyncPayload payload) {
        // Data from any connection other than the bound one is silently dropped.
        if (connection ==null || sourceConnection != connection) return;
        // The session is fixed by the first full batch after connect.
        if (sessionId != null && !sessionId.equals(payload.sessionId())) throw protocol("同连接 sessionId 改变");
        // The sequence must exceed both lastSequence and discarded. For example, with lastSequence
        // 7 and discarded 9, sequence 9 is ignored and 10 is accepted.
        if (payload.view() < minimumView || payload.view() < view ||
            payload.sequence() <= Math.max(lastSequence, discarded)) { report("忽略受伤同步旧视图或旧序号"); return;}
        if (pending != null && payload.sequence() < pending.first.sequence()) return;
        // A part from a newer batch abandons the pending one, recording its sequence as discarded.
        if (pending != null && payload.sequence() > pending.first.sequence()) lose(pending.first.sequence());
        if (pending == null) {
            if (!payload.full()) {
                // An incremental batch can start only on committed data of the same view with the
                // very next sequence (lastSequence 7 allows only 8). Otherwise everything is
                // cleared and this sequence is discarded, so the rest of its parts are dropped.
                if (!ready ||
                    payload.view() != view ||
                    payload.sequence() != Math.incrementExact(lastSequence)) {lose(payload.sequence()); return;}
            } else {
                // A full batch of a newer view clears old values at once; a same-view full batch
                // leaves them queryable until it commits.
                if (payload.view() > view) {
                    ready = false;
                    values.clear();
                    view = payload.view();
                }
                if (sessionId == null) sessionId = payload.sessionId();
            }
            pending = new Pending(payload, clock);
        }
        DamageSyncPayload first = pending.first;
        // Any part, including a retransmitted first part, must repeat the header exactly;
        // mismatches become a disconnect in ClientDamageEvents.
        if (!(first.sessionId().equals(payload.sessionId()) && first.view() == payload.view() &&
            first.sequence() == payload.sequence() && first.full() == payload.full() &&
            first.sampleGameTime() == payload.sampleGameTime() &&
            first.totalEntries() == payload.totalEntries() && first.partCount() == payload.partCount()))
            throw protocol("同批片头不一致");

        int index = payload.partIndex();
        // An identical duplicate part is ignored and a differing one is a protocol error.
        if (pending.parts[index] != null) {
            if (!pending.parts[index].equals(payload)) throw protocol("重复片内容冲突");
            return;
        }
        pending.parts[index] = payload;
        pending.anchors[index] = clock;
        if (++pending.received != pending.parts.length) return;

        Map<ResourceLocation, Timed> accepted = new HashMap<>();
        Set<ResourceLocation> ids = new HashSet<>();
        for (int i =0; i < pending.parts.length; i++) {
            for (DamageSyncPayload.Entry entry : pending.parts[i].entries()) {
                // Duplicate ids are checked before the local filter, so even channels not synced
                // locally may not repeat within a batch.
                if (!ids.add(entry.id())) throw protocol("批次重复通道 ID");
                OptionalInt local = localWindow.apply(entry.id());
                if (local.isEmpty()) {
                    report("忽略未在本地启用同步的通道：" + entry.id());
                    continue;
                }
                // A window mismatch is only reported; the stored entry keeps the server's
                // windowTicks.
                if (local.getAsInt() != entry.windowTicks())
                    report("通道窗口配置不一致，客户端显示采用服务端长度：" + entry.id());
                accepted.put(entry.id(), new Timed(entry, pending.anchors[i]));
            }
        }
        // A full batch starts from empty; an incremental batch starts from a copy of the current
        // values, with new entries replacing the same ids.
        Map<ResourceLocation, Timed> committed = first.full() ? new HashMap<>() : new HashMap<>(values);
        committed.putAll(accepted);
        // The limit applies to the merged result and is checked before values is touched, so a
        // rejected batch leaves the cache as it was.
        if (committed.size() > 1024)
            throw protocol("查询缓存超过 1024 条");
        values.clear();
        values.putAll(committed);
        view = first.view();
        lastSequence = first.sequence();
        ready = true;
        rebuilding = false;
        pending = null;
    }

    /**
     * 计算指定通道的当前查询快照；缓存未就绪、连接不符或通道未同步时返回空值。
     */
    public Optional<Value> snapshot(Object currentConnection, ResourceLocation id) {
        Objects.requireNonNull(id, "通道 ID");
        // Connection identity must match as well, so queries against a replaced connection return
        // empty.
        if (connection == null || connection != currentConnection || !ready) return Optional.empty();
        Timed value = values.get (id);
        if (value == null) return Optional.empty();
        // Subtracts ticks elapsed since the part arrived, floored at 0. For example, remaining 40
        // received at clock 100 gives 10 at clock 130 and 0 from clock 140 on.
        return Optional.of(new Value(value.entry.windowTicks(),
            Math.max(0L, value.entry.remainingTicks() - (clock - value.received))));
    }

    private static IllegalArgumentException protocol(String message) {
        return new IllegalArgumentException("受伤同步协议错误：" + message);
    }
}
