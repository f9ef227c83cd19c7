/*
 * Queues per-player snapshot writes for one background worker thread and reports each write's
 * outcome back to callers. A caller opens a Session, which reads the stored snapshot, then submits
 * newer revisions and calls drain from time to time; drain turns finished writes into persisted
 * revisions or recorded failures. release removes a session once its needed revision is stored.
 * All shared state is guarded by this object's monitor, and the worker and the waiters signal each
 * other with notifyAll. Admission is limited by both a task count and a byte total, and close
 * flushes the queue before checking that each open session's scheduled writes were confirmed.
 */
package com.dalbenia.edenpower.persistence;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

// 后台单线程写入快照；排队受任务数与字节数双重预算约束。
public final class SnapshotRepository implements AutoCloseable {
    /**
     * open calls read on the caller's thread, while write is called only from the worker thread.
     */
    public interface Storage {
        Loaded read(UUID player) throws IOException;
        void write(UUID player, long revision, byte[] bytes) throws IOException;
    }

    public record Loaded(long revision, byte[] bytes, boolean recovered) {
        /**
         * Bytes are cloned on the way in and on the way out, so no caller can change a loaded
         * snapshot afterwards.
         */
        public Loaded { bytes = bytes == null ? null : bytes.clone(); }
        @Override public byte[] bytes() { return bytes == null ? null : bytes.clone(); }
    }

    public static final class Session {
        private final UUID id;
        private final long generation;
        private final Loaded loaded;
        /**
         * scheduled is the highest revision submit has accepted and persisted is the highest one
         * drain has confirmed; both start at the loaded revision.
         */
        private long scheduled;
        private long persisted;
        private IOException failure;
        private Session(UUID id, long generation, Loaded loaded) {
            this.id = id;
            this.generation = generation;
            this.loaded = loaded;
            this.scheduled = this.persisted = loaded.revision();
        }
        public UUID id() { return id; }
        public long generation() { return generation; }
        public Loaded loaded() { return loaded; }
        public long persistedRevision() { return persisted; }
        public long scheduledRevision() { return scheduled; }
        public IOException failure() { return failure; }
    }

    private record Task(Session session, long revision, byte[] bytes) {}
    public record Completion(Session session, long revision, IOException failure) {}

    private final Storage storage;
    private final int maxTasks;
    private final long maxBytes;
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Keyed by player, so a second submit before the worker takes the first replaces its task;
     * LinkedHashMap keeps the key's original position on replacement, so writes still leave in
     * first-submitted order.
     */
    private final LinkedHashMap<UUID, Task> pending = new LinkedHashMap<>();
    private final ArrayDeque<Completion> completions = new ArrayDeque<>();
    private final Thread worker;
    private long nextGeneration;
    /**
     * Covers pending tasks and the running one; a task's bytes are released only after its write
     * finishes.
     */
    private long reservedBytes;
    private Task running;
    private boolean closing;
    private boolean closed;

    public SnapshotRepository(Storage storage, int maxTasks, long maxBytes, String threadName) {
        this.storage = Objects.requireNonNull(storage);
        if (maxTasks <= 0 || maxBytes <= 0L) throw new IllegalArgumentException("仓库预算必须为正");
        this.maxTasks = maxTasks;
        this.maxBytes = maxBytes;
        this.worker = new Thread(this::run, threadName);
        this.worker.setDaemon(true);
        this.worker.start();
    }

    public synchronized Session open(UUID player) throws IOException {
        requireOpen();
        // Only one live session per player; the old one must be released before the player is
        // opened again.
        if (sessions.containsKey(player)) throw new IOException("玩家仓库会话尚未关闭：" + player);
        Session session = new Session(player, ++nextGeneration, storage.read(player));
        sessions.put(player, session);
        return session;
    }

    public synchronized boolean submit(Session session, long revision, byte[] bytes) {
        requireSession(session); requireOpen(); Objects.requireNonNull(bytes);
        if (session.loaded.recovered())
            throw new IllegalStateException("备份恢复会话只读");
        // A revision equal to scheduled is allowed and replaces the pending payload; a revision at
        // or below persisted, or older than scheduled, is refused with false rather than an
        // exception.
        if (revision <= session.persisted || revision < session.scheduled) return false;
        Task old = pending.get(session.id);
        // With nothing pending, resubmitting the revision the worker is already writing would only
        // repeat that write.
        if (old == null && running != null && running.session == session && running.revision == revision) return false;
        // A replaced task's reservation is swapped for the new one: with 300 reserved, 100 of it
        // held by the old task, a 250-byte submit needs 450 to stay within maxBytes.
        long nextBytes = reservedBytes - (old == null ? 0 : old.bytes.length) + bytes.length;
        // Undrained completions count too: with maxTasks 4, two pending, one running and one
        // completion, a new player makes 5 and is refused, while replacing a pending task stays at
        // 4.
        int nextTasks = pending.size() + (running == null ? 0 : 1) + completions.size() + (old == null ? 1 : 0);
        if (nextBytes > maxBytes || nextTasks > maxTasks) return false;
        pending.put(session.id, new Task(session, revision, bytes.clone()));
        reservedBytes = nextBytes; session.scheduled = revision; notifyAll(); return true;
    }

    public synchronized List<Completion> drain() {
        List<Completion> live = new ArrayList<>(completions.size());
        while (!completions.isEmpty()) {
            Completion c = completions.removeFirst(); Session s = c.session;
            // Completions for sessions that were released, or replaced by a later open of the same
            // player, are dropped.
            if (sessions.get(s.id) != s) continue;
            // Math.max keeps persisted from going backwards, and a success clears any earlier
            // failure.
            if (c.failure == null) { s.persisted = Math.max(s.persisted, c.revision); s.failure = null; }
            else s.failure = c.failure;
            live.add(c);
        }
        return List.copyOf(live);
    }

    public synchronized boolean idle(Session session) {
        requireSession(session);
        // Compares sessions by identity, so a different session of the same player doesn't count
        // as busy.
        return !pending.containsKey(session.id) && (running == null || running.session != session);
    }

    public synchronized void release(Session session, long dirtyRevision) throws IOException {
        // Draining first folds finished writes into persisted before the check; the session's
        // failure, possibly null, becomes the cause.
        requireSession(session); drain();
        if (!idle(session) || session.persisted < dirtyRevision)
            throw new IOException("玩家仍有未持久化修订：" + session.id, session.failure);
        sessions.remove(session.id);
    }

    public synchronized void awaitIdle(Duration timeout) throws IOException {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (!pending.isEmpty() || running != null) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0L) throw new IOException("等待仓库写入超时");
            // Waits in slices of at most one second and at least one millisecond: 2.5 ms left
            // waits 2 ms, 0.4 ms rounds to 0 and is raised to 1. The worker's notifyAll ends a
            // wait early.
            try { wait(Math.max(1L, Math.min(1000L, remaining / 1_000_000L))); }
            catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IOException("等待仓库被中断", interrupted);
            }
        }
        // Applies the completions the finished writes left behind.
        drain();
    }

    /**
     * Takes the oldest pending task under the lock, writes it with the lock released so submit and
     * drain aren't blocked by storage, then records the outcome under the lock.
     */
    private void run() {
        for (;;) {
            Task task; IOException failure = null;
            synchronized (this) {
                while (pending.isEmpty() && !closing) {
                    // Interrupts are ignored; the loop rechecks its condition and exits only
                    // through closing.
                    try { wait(); } catch (InterruptedException ignored) {}
                }
                // Exits only once the queue is empty, so tasks accepted before close are still
                // written.
                if (pending.isEmpty() && closing) { closed = true; notifyAll(); return; }
                Iterator<Map.Entry<UUID, Task>> first = pending.entrySet().iterator(); task = first.next().getValue(); first.remove(); running = task;
            }
            try { storage.write(task.session.id, task.revision, task.bytes); }
            catch (Exception exception) {
                // Runtime exceptions are wrapped as well, so a failing write becomes a completion
                // instead of ending the worker.
                failure = exception instanceof IOException io ? io : new IOException("仓库写入失败", exception);
            }
            synchronized (this) {
                completions.addLast(new Completion(task.session, task.revision, failure));
                // Wakes awaitIdle and close, which wait for running to clear.
                reservedBytes -= task.bytes.length; running = null; notifyAll();
            }
        }
    }

    private void requireSession(Session session) {
        if (session == null || sessions.get(session.id) != session) throw new IllegalStateException("过期的仓库会话");
    }

    private void requireOpen() {
        if (closing) throw new IllegalStateException("仓库正在关闭");
    }

    public synchronized long reservedBytes() {
        return reservedBytes;
    }

    public synchronized int queuedTasks() {
        return pending.size() + (running == null ? 0 : 1) + completions.size();
    }

    @Override public void close() throws IOException {
        // Setting closing makes open and submit throw; up to 30 seconds each are then allowed for
        // the queue to empty and for the thread to end.
        synchronized (this) { closing = true; notifyAll(); }
        awaitIdle(Duration.ofSeconds(30L));
        try {
            worker.join(30_000L);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("关闭仓库被中断", interrupted);
        }
        synchronized (this) {
            if (!closed) throw new IOException("仓库写入线程未退出");
            IOException failure = null;
            for (Session session : sessions.values()) {
                // persisted below scheduled means an accepted revision was never confirmed;
                // awaitIdle's final drain has already applied the last completions. The first
                // problem is thrown with the rest suppressed, and sessions are cleared only when
                // none is found.
                if (session.persisted < session.scheduled || session.failure != null) {
                    IOException entry = new IOException("仓库关闭时存在未确认写入：" + session.id, session.failure);
                    if (failure == null) failure = entry;
                    else failure.addSuppressed(entry);
                }
            }
            if (failure != null) throw failure;
            sessions.clear();
        }
    }
}
