/*
 * Collects per-section outputs from worker threads under the object's lock. Every expected section
 * must report exactly once through complete, and the summed result size may not exceed 32 MiB.
 * Stored outputs stay owned here until take hands them over or cancel passes them to the release
 * callback; any bad report cancels the whole batch.
 */
package com.dalbenia.edenpower.impl.client.render;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

public final class AerialSlamTerrainBatch<T> {
    public static final int MAX_SECTIONS = 8;
    public static final long MAX_BYTES = 32L * 1024L * 1024L;

    private final Set<Long> pending;
    private final Map<Long, T> results = new LinkedHashMap<>();
    private final Consumer<T> release;
    private long bytes;
    private boolean closed;

    public AerialSlamTerrainBatch(Set<Long> sections, Consumer<T> release) {
        if (sections.isEmpty() || sections.size() > MAX_SECTIONS) {
            throw new IllegalArgumentException("预建区段数量越界");
        }
        this.pending = new HashSet<>(sections);
        this.release = Objects.requireNonNull(release);
    }

    /** 接管工作线程返回的区段输出；批次已关闭或超出容量时立即释放并取消批次。 */
    public synchronized void complete(long section, T output, long resultBytes) {
        // A duplicate or unknown key releases its output and throws without changing pending.
        if (!pending.remove(section)) {
            if (output != null) {
                release.accept(output);
            }
            throw new IllegalStateException("重复或未知的预建结果");
        }
        // The subtraction form avoids long overflow: with 30 MiB stored, a 3 MiB result exceeds
        // the 2 MiB left and cancels. The key is already removed, so drained still progresses.
        if (closed || output == null || resultBytes < 0 || resultBytes > MAX_BYTES - bytes) {
            if (output != null) {
                release.accept(output);
            }
            cancel();
            return;
        }
        bytes += resultBytes;
        results.put(section, output);
    }

    public synchronized boolean drained() {
        return pending.isEmpty();
    }

    public synchronized boolean cancelled() {
        return closed;
    }

    /**
     * Unlike drained, this turns false once the batch is closed.
     */
    public synchronized boolean ready() {
        return !closed && pending.isEmpty();
    }

    /**
     * take works only once: it closes the batch, so a second call returns an empty map.
     */
    public synchronized Map<Long, T> take() {
        if (!ready()) {
            return Map.of();
        }
        LinkedHashMap<Long, T> owned = new LinkedHashMap<>(results);
        results.clear();
        bytes = 0;
        closed = true;
        return owned;
    }

    public synchronized void cancel() {
        closed = true;
        for (T output : results.values()) {
            release.accept(output);
        }
        results.clear();
        bytes = 0;
    }
}
