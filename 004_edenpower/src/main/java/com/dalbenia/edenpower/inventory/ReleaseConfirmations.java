/*
 * Holds pending release records until each one's persistence future has succeeded and its commit
 * step has run. track() registers an entry and starts persistence at once. tick(), called
 * repeatedly, settles finished futures, runs commits, and removes and confirms entries that
 * succeed. Any failure clears the future, counts the failure, schedules a backoff and reports to
 * the observer. After eight consecutive failures an entry stops retrying automatically until
 * retry() resets it. Every public method is confined to the thread that built the instance;
 * futures may complete elsewhere but are only read through isDone and join.
 */
package com.dalbenia.edenpower.inventory;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Pending release records that are committed once their persistence future has completed. */
public final class ReleaseConfirmations {
    /**
     * track() refuses new records once this many are pending.
     */
    public static final int LIMIT = 128;
    public static final int MAX_AUTOMATIC_FAILURES = 8;
    @FunctionalInterface
    public interface Commit { void run() throws IOException; }
    private static final class Pending {
        /**
         * proof means persistence has succeeded, so later ticks retry only the commit. io is null
         * whenever no persistence is outstanding.
         */
        final UUID record, operation;
        final Supplier<CompletableFuture<Void>> persist;
        final Commit commit;
        final Runnable confirmed;
        final Consumer<Throwable> rejected;
        CompletableFuture<Void> io;
        boolean proof;
        int failures;
        long retryAt;
        Pending(UUID record, UUID operation, Supplier<CompletableFuture<Void>> persist, Commit commit, Runnable confirmed, Consumer<Throwable> rejected) {
            this.record = Objects.requireNonNull(record); this.operation = Objects.requireNonNull(operation);
            this.persist = Objects.requireNonNull(persist); this.commit = Objects.requireNonNull(commit);
            this.confirmed = Objects.requireNonNull(confirmed); this.rejected = Objects.requireNonNull(rejected);
        }
    }
    /**
     * Insertion order makes tick() visit the oldest records first.
     */
    private final Map<UUID, Pending> pending = new LinkedHashMap<>();
    private final Thread owner = Thread.currentThread();
    /**
     * Observer that receives the record id and the failure for every reported error.
     */
    private final BiConsumer<UUID, Throwable> failures;

    public ReleaseConfirmations(BiConsumer<UUID, Throwable> failures) { this.failures = Objects.requireNonNull(failures); }

    private void check() {
        // Every operation must run on the thread that created this instance.
        if (owner != Thread.currentThread())
            throw new IllegalStateException("放出确认只能在所有者线程结算");
    }
    public int size() { check(); return pending.size(); }
    public boolean contains(UUID record) { check(); return pending.containsKey(record); }

    public void track(UUID record, UUID operation, Supplier<CompletableFuture<Void>> persist,
            Commit commit, Runnable confirmed, Consumer<Throwable> rejected) {
        check();
        if (pending.size() >= LIMIT || pending.containsKey(record)) throw new IllegalStateException("放出确认超预算或重复");
        Pending entry = new Pending(record, operation, persist, commit, confirmed, rejected);
        pending.put(record, entry);
        // The entry is already in the map, so a failure to start persistence is still settled and
        // reported by tick().
        start(entry);
    }
    private void start(Pending entry) {
        // A supplier that throws, or that returns null (requireNonNull throws), becomes a failed
        // future, so it takes the normal failure path in tick().
        try { entry.io = Objects.requireNonNull(entry.persist.get(), "持久确认必须返回 future"); }
        catch (RuntimeException failure) { entry.io = CompletableFuture.failedFuture(failure); }
    }
    public void tick(long tick, boolean notify, boolean startRetries) {
        check();
        // Iterating a copy lets hooks change the map during the pass. The identity check then
        // skips entries that were removed or replaced. Waiting entries are skipped when they have
        // no future and have failed before, and retries are disabled, exhausted, or not yet due.
        for (Pending entry : List.copyOf(pending.values())) {
            if (pending.get(entry.record) != entry || (entry.io == null && entry.failures > 0
                    && (!startRetries || entry.failures >= MAX_AUTOMATIC_FAILURES || tick < entry.retryAt))) continue;
            try {
                if (!entry.proof) {
                    if (entry.io == null) {
                        // Without startRetries only already-issued persistence futures are settled.
                        if (!startRetries) continue;
                        start(entry);
                    }
                    if (!entry.io.isDone()) continue;
                    // Rethrows a failed or cancelled future as a RuntimeException, so it is caught
                    // below like a commit failure.
                    entry.io.join();
                    entry.proof = true;
                    entry.io = null;
                }
                entry.commit.run();
            } catch (IOException | RuntimeException failure) {
                entry.io = null;
                entry.failures++;
                // Backoff in ticks doubles from 20 with each failure: 1 failure gives 20, 3 give
                // 80, 7 give 20<<6=1280, which is capped to 1200.
                entry.retryAt = tick + Math.min(1200L, 20L << Math.min(6, entry.failures - 1));
                report(entry.record, failure);
                // The rejection hook fires only on the first failure of a streak. retry() resets
                // the count, so a new streak notifies again.
                if (notify && entry.failures == 1) notifyFailure(entry, failure);
                continue;
            }
            // Two-argument remove deletes the entry only if the map still holds this exact object.
            pending.remove(entry.record, entry);
            if (notify) try { entry.confirmed.run(); } catch (RuntimeException failure) { report(entry.record, failure); }
        }
    }
    private void report(UUID record, Throwable failure) {
        try { failures.accept(record, failure); }
        catch (RuntimeException reporting) {
            // Reporting is best-effort; a failing observer falls back to the system logger and the entry stays pending.
            if (reporting != failure) failure.addSuppressed(reporting);
            System.getLogger(ReleaseConfirmations.class.getName()).log(System.Logger.Level.ERROR,
                    "收容确认错误日志出口失败；凭据保留：" + record, failure);
        }
    }
    private void notifyFailure(Pending entry, Throwable failure) {
        try { entry.rejected.accept(failure); }
        catch (RuntimeException notification) {
            // A failing rejection hook is reported and does not stop later retries.
            if (notification != failure) failure.addSuppressed(notification);
            report(entry.record, failure);
        }
    }
    /**
     * Resetting failures to zero makes the entry eligible again on the next tick that allows
     * retries, even past the automatic limit.
     */
    public boolean retry(UUID record, long tick) {
        check();
        Pending entry = pending.get(record);
        if (entry == null) return false;
        entry.failures = 0;
        entry.retryAt = tick;
        return true;
    }
    public CompletableFuture<Void> inFlight() {
        check();
        // Only futures still outstanding are combined. Entries waiting to retry, or holding proof,
        // contribute none, and an empty map yields an already completed future.
        return CompletableFuture.allOf(pending.values().stream().map(entry -> entry.io).filter(Objects::nonNull)
                .toArray(CompletableFuture[]::new));
    }
    /**
     * Drops all entries without running their hooks. Futures still running are no longer observed.
     */
    public void clear() { check(); pending.clear(); }
}
