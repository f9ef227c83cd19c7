/*
 * Runs reads on one daemon worker thread while all bookkeeping stays on the thread that created
 * the queue: submit queues one read per owner UUID, poll later hands finished results to their
 * callbacks, and close cancels the rest. At most limit reads are pending at once, each counted at
 * a fixed byte cost. Every public method first checks the calling thread, so the map and the
 * closed flag need no locking.
 */
package com.dalbenia.edenpower.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Owner-thread-only wrapper around a single worker that performs bounded
 * reads. Completions are polled and delivered on the owner thread.
 */
public final class BoundedAssetReads<T> implements AutoCloseable {
    private static final class Entry<T> {
        final Future<T> result;
        /**
         * Not final, because discard and close set it to null so that a finished read is dropped
         * without a callback.
         */
        BiConsumer<T, Throwable> deliver;

        Entry(Future<T> result, BiConsumer<T, Throwable> deliver) {
            this.result = result;
            this.deliver = deliver;
        }
    }

    private final Thread owner = Thread.currentThread();
    private final int limit;
    private final long bytesPerRead;
    private final ExecutorService executor;
    private final Consumer<Throwable> errors;
    private final Map<UUID, Entry<T>> entries = new LinkedHashMap<>();
    private boolean closed;

    public BoundedAssetReads(int limit, long bytesPerRead, String threadName, Consumer<Throwable> errors) {
        // The upper bytes check keeps reservedBytes from overflowing, since the pending count
        // never exceeds limit: with limit 128, the largest accepted cost is Long.MAX_VALUE / 128.
        if (limit < 1 || limit > 128 || bytesPerRead < 1
            || bytesPerRead > Long.MAX_VALUE / limit) {
            throw new IllegalArgumentException("资产读取预算非法");
        }
        this.limit = limit;
        this.bytesPerRead = bytesPerRead;
        this.errors = Objects.requireNonNull(errors);
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, Objects.requireNonNull(threadName));
            // A daemon worker does not keep the JVM running if close is never called.
            thread.setDaemon(true);
            return thread;
        });
    }

    private void check() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("资产读取队列只能由所有者线程访问");
        }
    }

    /** Returns false when closed, when the read budget is full, or when the owner already has a pending read. */
    public boolean submit(UUID owner, Callable<T> read, BiConsumer<T, Throwable> deliver) {
        check();
        Objects.requireNonNull(owner);
        Objects.requireNonNull(read);
        Objects.requireNonNull(deliver);
        if (closed || entries.size() >= limit || entries.containsKey(owner)) return false;
        Future<T> future = executor.submit(read);
        entries.put(owner, new Entry<>(future, deliver));
        return true;
    }

    /** Drops the delivery of the owner's pending read; the read keeps its slot until it completes. */
    public void discard(UUID owner) {
        check();
        Entry<T> entry = entries.get(owner);
        if (entry != null) entry.deliver = null;
    }

    public int poll(int maxCompletions) {
        check();
        if (maxCompletions < 1 || maxCompletions > limit) {
            throw new IllegalArgumentException("完成批次超预算");
        }
        int count = 0;
        // Iterates a copy because callbacks may submit, discard or close during the pass; the
        // identity check skips rows removed or replaced meanwhile, and the closed check ends the
        // pass once a callback closes the queue.
        for (Map.Entry<UUID, Entry<T>> row : new ArrayList<>(entries.entrySet())) {
            if (closed || count >= maxCompletions) break;
            Entry<T> entry = row.getValue();
            if (entries.get(row.getKey()) != entry || !entry.result.isDone()) continue;
            T value = null;
            Throwable failure = null;
            try {
                value = entry.result.get();
            } catch (ExecutionException exception) {
                // A read that threw is delivered with its cause and a null value.
                failure = exception.getCause();
            } catch (InterruptedException exception) {
                // The interrupt flag is restored before throwing; the entry stays queued and can
                // be polled again.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(exception);
            } catch (CancellationException exception) {
                failure = exception;
            }
            // The slot is freed before the callback runs, so a callback may submit a new read for
            // the same owner.
            entries.remove(row.getKey(), entry);
            ++count;
            if (entry.deliver != null) {
                try {
                    entry.deliver.accept(value, failure);
                } catch (RuntimeException exception) {
                    // Only RuntimeExceptions from the callback are caught; they go to the errors
                    // consumer, and if that throws too, the failure goes to the platform logger
                    // with the second error attached as suppressed.
                    try {
                        errors.accept(exception);
                    } catch (RuntimeException loggerFailure) {
                        if (loggerFailure != exception) exception.addSuppressed(loggerFailure);
                        System.getLogger(BoundedAssetReads.class.getName()).log(
                            System.Logger.Level.ERROR, "资产读取完成出口失败", exception);
                    }
                }
            }
        }
        return count;
    }

    public int size() {
        check();
        return entries.size();
    }

    /** Upper bound of the bytes reserved by the pending reads. */
    public long reservedBytes() {
        check();
        return entries.size() * bytesPerRead;
    }

    @Override
    public void close() {
        check();
        if (closed) return;
        closed = true;
        for (Entry<T> entry : entries.values()) {
            entry.deliver = null;
            entry.result.cancel(true);
        }
        entries.clear();
        // Entries are already cleared, so later polls find nothing; shutdownNow also interrupts a
        // read that is still running.
        executor.shutdownNow();
    }
}
