/*
 * Holds one server's containment store as an overworld data attachment and checks every access
 * against the server thread and the lifecycle through store(). get opens the store lazily. Opening
 * reads the index and blob snapshot files under the world's containment directory and refuses to
 * run when only a backup is readable. Owner work is gated in three ways: a per-owner operation
 * set, a five-tick request throttle, and a bounded pool for reading blobs. Release confirmations
 * are tracked and then ticked with the overworld game time. prepareStop refuses new work, waits
 * for release IO, flushes and clears all state, while close clears state without flushing and
 * marks the world closed.
 */
package com.dalbenia.edenpower.impl.server.attachments;

import com.dalbenia.edenpower.inventory.BoundedAssetReads;
import com.dalbenia.edenpower.inventory.ContainmentLedger;
import com.dalbenia.edenpower.inventory.ContainmentStore;
import com.dalbenia.edenpower.inventory.ReleaseConfirmations;
import com.dalbenia.edenpower.persistence.AtomicSnapshotFiles;
import com.dalbenia.edenpower.persistence.WorldDataPaths;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

public final class ContainmentWorld {
    private MinecraftServer server;
    private ContainmentStore store;
    private boolean closed;
    private boolean stopping;
    /**
     * Failures raised while handling a completed read are only logged, so they never reach the
     * server tick.
     */
    private final BoundedAssetReads<CompoundTag> reads = new BoundedAssetReads<>(2, 5L * 1024 * 1024, "eden-containment-read", failure -> LoggerFactory.getLogger(ContainmentWorld.class).error("收容读取完成处理失败", failure));
    /**
     * Callers must be on the server thread; open is called every time but does nothing once a
     * store exists for this server.
     */
    public static ContainmentWorld get(MinecraftServer server) {
        if (!server.isSameThread()) throw new IllegalStateException("收容仓库只能由服务器线程访问");
        ContainmentWorld session = server.overworld().getData(ContainmentEscrowData.WORLD);
        session.open(server);
        return session;
    }
    /**
     * Unlike get, this never opens the store and returns null when there is no overworld or no
     * attachment yet.
     */
    public static ContainmentWorld peek(MinecraftServer server) {
        if (!server.isSameThread()) throw new IllegalStateException("收容仓库只能由服务器线程访问");
        ServerLevel world = server.overworld();
        return world == null ? null : world.getExistingDataOrNull(ContainmentEscrowData.WORLD);
    }
    private void open(MinecraftServer owner) {
        // One instance is bound to the first server that opens it; a later call from a different
        // server is rejected rather than sharing the store.
        if (server != null && server != owner) throw new IllegalStateException("收容仓库不能跨世界复用");
        if (store != null) return;
        Path root = WorldDataPaths.containment(owner.getWorldPath(LevelResource.ROOT));
        try {
            AtomicSnapshotFiles blobs = new AtomicSnapshotFiles(root.resolve("blobs"), 1024 * 1024);
        ContainmentStore candidate = new ContainmentStore(new AtomicSnapshotFiles(root.resolve("index"), 8 * 1024 * 1024), blobs);
            if (!candidate.writable()) throw new IOException("收容索引仅有备份可读，不能证明最新实体所有权；禁止进入资产运行态");
            // A record in PREPARED, RELEASE_PENDING or QUARANTINED marks an unfinished
            // transaction.
            boolean active = candidate.index().records().stream().anyMatch(record -> switch (record.phase()) {
                case PREPARED, RELEASE_PENDING, QUARANTINED -> true;
                default -> false;
            });
            // Unreferenced blobs are only collected while no record is mid-transaction.
            if (!active) blobs.collectUnreferenced(candidate.index().records().stream().map(ContainmentLedger.Summary::record).collect(Collectors.toUnmodifiableSet()), Instant.now().minus(Duration.ofDays(7)), 16_384);
            // The fields are assigned only after every check passes, so a failed open leaves store
            // null and the next get tries again.
            store = candidate;
            server = owner;
        } catch (IOException failure) {
            throw new IllegalStateException("收容仓库无法安全读取，禁止操作资产", failure);
        }
    }
    /**
     * Every public operation calls this first purely as a guard; it throws if the world is closed,
     * never opened, or used off the server thread.
     */
    public ContainmentStore store() {
        if (closed || server == null || !server.isSameThread()) throw new IllegalStateException("收容仓库线程或生命周期非法");
        return store;
    }
    /**
     * Insertion order is kept and duplicates are ignored, so each drain returns every record once,
     * in the order it was first scheduled.
     */
    private final Set<UUID> releaseProofs = new LinkedHashSet<>();
    public void scheduleReleaseProof(UUID record) { store(); releaseProofs.add(record); }
    /**
     * The queue is copied before being cleared, so the caller gets a fixed snapshot and anything
     * scheduled later waits for the next drain.
     */
    public List<UUID> drainReleaseProofs() { store(); List<UUID> records = List.copyOf(releaseProofs); releaseProofs.clear(); return records; }
    private final Set<UUID> recoveryOwners = new LinkedHashSet<>();
    public void scheduleRecovery(UUID owner) {
        store();
        recoveryOwners.add(owner);
    }
    public List<UUID> drainRecovery() {
        store();
        List<UUID> owners = java.util.List.copyOf(recoveryOwners);
        recoveryOwners.clear();
        return owners;
    }
    private final Set<UUID> operations = new HashSet<>();
    private final Map<UUID, Long> requestTicks = new HashMap<>();
    /**
     * Accepted requests must be at least five ticks apart, and only accepted ticks are stored. For
     * example, after acceptance at tick 100, tick 104 is refused (104 - 100 = 4) and tick 105 is
     * accepted.
     */
    public boolean allowRequest(UUID owner, long tick) {
        store();
        if (stopping) return false;
        Long previous = requestTicks.get(owner);
        if (previous != null && tick - previous < 5) return false;
        requestTicks.put(owner, tick);
        return true;
    }
    /**
     * Drops every piece of per-owner state, so a reconnecting player starts without a pending
     * read, throttle entry or open operation.
     */
    public void disconnected(UUID owner) { store().evictOwner(owner); reads.discard(owner); requestTicks.remove(owner); operations.remove(owner); }
    /**
     * Only owners holding an operation from begin may read. The blob reader is obtained on the
     * server thread, while the byte read and the entity decode run inside the bounded pool; the
     * return value is whatever the pool reports for the submission.
     */
    public boolean readEntity(UUID owner, UUID record, BiConsumer<CompoundTag, Throwable> completed) throws IOException {
        store();
        if (stopping || !operations.contains(owner)) return false;
        Callable<byte[]> bytes = store.blobRead(record);
        return reads.submit(owner, () -> ContainmentTransactions.decodeEntity(bytes.call()), completed);
    }
    public void completeReads() {
        store();
        if (!stopping) reads.poll(1);
    }
    /**
     * Each owner can hold at most one operation at a time, because add fails for one already
     * present. New operations are also refused while stopping or while 128 or more releases are
     * tracked.
     */
    public boolean begin(UUID owner) {
        store();
        return !stopping && releases.size() < 128 && operations.add(owner);
    }
    public void end(UUID owner) {
        store();
        operations.remove(owner);
    }
    private final ReleaseConfirmations releases = new ReleaseConfirmations((record, failure) ->
            LoggerFactory.getLogger(ContainmentWorld.class).error("收容放出确认失败，保持凭据 {}", record, failure));
    /**
     * The commit step given to the tracker marks the record as released for this operation in the
     * store's index.
     */
    public void trackRelease(UUID record, UUID operation, Supplier<CompletableFuture<Void>> persist, Runnable confirmed, Consumer<Throwable> rejected) {
        store();
        releases.track(record, operation, persist, () -> store.change(index -> index.released(record, operation)), confirmed, rejected);
    }
    /**
     * The last argument is false once stopping has begun, which prepareStop relies on during its
     * final tick.
     */
    public void completeReleases(boolean notify) {
        store();
        releases.tick(server.overworld().getGameTime(), notify, !stopping);
    }
    public boolean retryRelease(UUID record) {
        store();
        return !stopping && releases.retry(record, server.overworld().getGameTime());
    }
    public boolean trackingRelease(UUID record) {
        store();
        return releases.contains(record);
    }
    public boolean closed() { return closed; }
    /**
     * The steps run in order. stopping is set first so that new requests, operations and reads are
     * refused. The method then waits up to 30 seconds for in-flight releases. An interrupt
     * restores the flag and throws, and a timeout throws, but an IO failure inside the releases is
     * only logged and the final tick and flush still run.
     */
    public void prepareStop() throws IOException {
        if (closed) return;
        if (store == null) { close(); return; }
        store();
        stopping = true;
        reads.close();
        try {
            CompletableFuture<Void> all = releases.inFlight();
            try { all.get(30, TimeUnit.SECONDS); }
            catch (InterruptedException failure) { Thread.currentThread().interrupt(); throw new IOException("收容停服等待中断", failure); }
            catch (TimeoutException failure) { throw new IOException("收容停服 IO 超时，待确认凭据保留", failure); }
            catch (ExecutionException failure) { LoggerFactory.getLogger(ContainmentWorld.class).error("收容停服有 IO 失败", failure); }
            // This final tick runs without notifications, after the wait has finished.
            completeReleases(false);
            store().flush();
        } finally {
            // The cache and all queues are cleared even when the wait or flush throws; closed
            // stays false here, unlike in close.
            store.clearCache();
            operations.clear(); requestTicks.clear(); releases.clear(); recoveryOwners.clear(); releaseProofs.clear();
        }
    }
    /**
     * This shuts down without flushing the store; afterwards store() and every operation that
     * depends on it throw.
     */
    public void close() {
        if (closed) return;
        reads.close();
        if (store != null) store.clearCache();
        operations.clear(); requestTicks.clear(); releases.clear(); recoveryOwners.clear(); releaseProofs.clear(); closed = true;
    }
}
