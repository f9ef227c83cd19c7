/*
 * Validates and reassembles a reveal snapshot of packed block positions that arrives in untrusted
 * pages. Bounds checks the receiving box around a center, and Snapshot checks the header against
 * that box. An Assembly then takes the pages, numbered deletes, end signal and keep-alive signals
 * for one snapshot. Deletes received before readiness are collected and applied only when every
 * page and the end signal have arrived. stalled, expired, beginRecovery and nextMissingBatch let a
 * caller re-request missing pages, and RetryBudget limits how often retries pass.
 */
package com.dalbenia.edenpower.impl.benefits;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** 处理两集合共用的不可信分页快照，不依赖 Minecraft 世界类型。 */
public final class BenefitRevealProtocol {
    public static final int TREASURE_RADIUS = 32;
    public static final int PAGE_SIZE = 128;
    public static final int RECOVERY_WINDOW = 200;
    public static final int MAX_ROUNDS = 3;
    public static final int START = 0, PAGE = 1, END = 2, REMOVE = 3, CLEAR = 4, ALIVE = 5;

    /** 按集合类型与中心点半径校验的接收框。 */
    public record Bounds(boolean ore, int cx, int cy, int cz, int floor, int ceiling,
                         int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        /**
         * Validates the box and returns its cell count, throwing IllegalArgumentException if the
         * box is invalid. The height must be positive and lie within -2048..2048, and x and z must
         * stay within the center ± radius. y must equal that span clipped to floor and ceiling.
         */
        public long capacity() {
            long height = (long) ceiling - floor;
            if (height <= 0 || floor < -2048 || ceiling > 2048) {
                throw new IllegalArgumentException("揭示高度非法");
            }
            int radius = ore ? 16 : TREASURE_RADIUS;
            long x0 = (long) cx - radius, z0 = (long) cz - radius;
            long x1 = (long) cx + radius, z1 = (long) cz + radius;
            // Example: an ore box with cy=64, floor=-64 and ceiling=320 requires minY=48 and
            // maxY=80.
            long y0 = Math.max(floor, (long) cy - radius);
            long y1 = Math.min(ceiling - 1, (long) cy + radius);
            if (cx < -30_000_000 || cx > 30_000_000 || cz < -30_000_000 || cz > 30_000_000
                    || cy < floor || cy >= ceiling || minX < x0 || maxX > x1
                    || minZ < z0 || maxZ > z1 || minY != y0 || maxY != y1
                    || minX > maxX || minY > maxY || minZ > maxZ) {
                throw new IllegalArgumentException("揭示范围非法");
            }
            return Math.multiplyExact(Math.multiplyExact(
                    (long) maxX - minX + 1, (long) maxZ - minZ + 1), (long) maxY - minY + 1);
        }

        public boolean contains(long pos) {
            // x is the top 26 bits, z the next 26 and y the low 12, and each shift pair
            // sign-extends its field.
            int x = (int) (pos >> 38), y = (int) (pos << 52 >> 52), z = (int) (pos << 26 >> 38);
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }
    }

    public record Snapshot(long session, int version, String dimension, Bounds bounds,
                           long total, long pages) {
        /**
         * capacity() also throws if the box itself is invalid, and pages must equal
         * pageCount(total).
         */
        public Snapshot {
            if (session <= 0 || version != 1 || dimension == null || dimension.isEmpty()
                    || dimension.length() > 256 || bounds == null || total < 0
                    || total > bounds.capacity() || pages != pageCount(total)) {
                throw new IllegalArgumentException("揭示快照元数据非法");
            }
        }

        public int pageLength(long page) {
            if (page < 0 || page >= pages) {
                throw new IllegalArgumentException("揭示页索引非法");
            }
            // Only the last page may be short: total=300 gives pages of 128, 128 and 44.
            return (int) Math.min(PAGE_SIZE, total - page * PAGE_SIZE);
        }
    }

    public static long pageCount(long total) {
        return total / PAGE_SIZE + (total % PAGE_SIZE == 0 ? 0 : 1);
    }

    /** 任意 20 tick 内最多放行 4 个重试请求。 */
    public static final class RetryBudget {
        private final ArrayDeque<Long> accepted = new ArrayDeque<>();

        /**
         * Sliding window: accept times 20 or more ticks old are dropped first, then a fifth
         * request inside the window is refused and not recorded. Accepts at ticks 0 to 3 refuse a
         * request at tick 19, but one at tick 20 passes once tick 0 ages out.
         */
        public boolean allow(long now) {
            while (!accepted.isEmpty() && now - accepted.peekFirst() >= 20L) {
                accepted.removeFirst();
            }
            if (accepted.size() >= 4) {
                return false;
            }
            accepted.addLast(now);
            return true;
        }
    }

    /** 按页去重的接收装配；准备就绪前的删除会保留为待应用增量。 */
    public static final class Assembly {
        public final Snapshot snapshot;
        private final Map<Long, List<Long>> pages = new HashMap<>();
        /**
         * Received positions in arrival order; deletes are taken out of this set only from
         * readiness on.
         */
        public final Set<Long> positions = new LinkedHashSet<>();
        private final Set<Long> removed = new HashSet<>();
        /**
         * Deletes that sit above a sequence gap, ordered by sequence; deleteSequence is the
         * highest sequence up to which every delete has arrived.
         */
        private final Map<Long, List<Long>> pendingDeletes = new TreeMap<>();
        private long deleteSequence;
        /**
         * The deadline stays at Long.MAX_VALUE, so expired() is false, until a remaining time is
         * reported.
         */
        private long progressAt, deadline = Long.MAX_VALUE;
        private long retryCursor;
        private int rounds;
        private boolean retryPending, ended, ready;

        public Assembly(Snapshot snapshot, long now) {
            this.snapshot = snapshot;
            progressAt = now;
        }

        /**
         * pageLength also rejects an out-of-range index, and a repeated page is ignored only if it
         * is identical. All positions are checked before anything is stored, so a rejected page
         * changes nothing; true means a new page was stored.
         */
        public boolean acceptPage(long index, List<Long> values, long now) {
            if (values.size() != snapshot.pageLength(index)) {
                throw new IllegalArgumentException("揭示页长度错误");
            }
            List<Long> previous = pages.get(index);
            if (previous != null) {
                if (!previous.equals(values)) {
                    throw new IllegalArgumentException("同页内容冲突");
                }
                return false;
            }
            if (ready) {
                return false;
            }
            HashSet<Long> unique = new HashSet<>();
            for (long pos : values) {
                if (!snapshot.bounds.contains(pos) || !unique.add(pos)
                        || positions.contains(pos)) {
                    throw new IllegalArgumentException("揭示坐标越界或重复");
                }
            }
            pages.put(index, List.copyOf(values));
            positions.addAll(values);
            progressAt = now;
            finish();
            return true;
        }

        public void end(int remaining, long now) {
            remaining(remaining, now);
            ended = true;
            finish();
        }

        /**
         * A negative remaining skips the deadline update, but every keep-alive still resets the
         * stall timer.
         */
        public void alive(int remaining, long now) {
            if (remaining >= 0) {
                remaining(remaining, now);
            }
            progressAt = now;
        }

        public void remaining(int remaining, long now) {
            if (remaining < 0 || remaining > 6000) {
                throw new IllegalArgumentException("揭示剩余时间非法");
            }
            // The deadline only moves earlier: 500 reported at tick 100 gives 600, and a later 600
            // at tick 200 keeps it at 600.
            deadline = Math.min(deadline, now + remaining);
        }

        public void remove(long sequence, List<Long> values) {
            if (sequence <= 0 || values.isEmpty() || values.size() > PAGE_SIZE) {
                throw new IllegalArgumentException("揭示删除非法");
            }
            for (long pos : values) {
                if (!snapshot.bounds.contains(pos)) {
                    throw new IllegalArgumentException("揭示删除越界");
                }
            }
            // Positions are checked even for old sequences, which are then dropped. Newer
            // sequences go into removed at once, even across a gap, and once ready they also leave
            // positions at once.
            if (sequence <= deleteSequence) {
                return;
            }
            List<Long> previous = pendingDeletes.putIfAbsent(sequence, List.copyOf(values));
            if (previous != null && !previous.equals(values)) {
                throw new IllegalArgumentException("揭示删除序号冲突");
            }
            removed.addAll(values);
            if (ready) {
                positions.removeAll(values);
            }
            // With deleteSequence at 0 and sequence 2 pending, receiving 1 advances it to 2 and
            // empties both entries.
            while (pendingDeletes.remove(deleteSequence + 1) != null) {
                deleteSequence++;
            }
        }

        /**
         * Ready needs the end signal, every page, and as many distinct positions as the header
         * promised; the collected deletes are then applied once.
         */
        private void finish() {
            if (!ready && ended && pages.size() == snapshot.pages
                    && positions.size() == snapshot.total) {
                positions.removeAll(removed);
                ready = true;
                retryPending = false;
            }
        }

        public boolean ready() {
            return ready;
        }

        public long receivedPages() {
            return pages.size();
        }

        public long receivedTargets() {
            return ready ? snapshot.total : positions.size();
        }

        public boolean expired(long now) {
            return now >= deadline;
        }

        public int rounds() {
            return rounds;
        }

        public boolean recovering() {
            return retryPending;
        }

        public boolean stalled(long now) {
            return !ready && now - progressAt >= RECOVERY_WINDOW;
        }

        /**
         * After MAX_ROUNDS rounds the next call throws. Each round rescans from page 0 and resets
         * the stall timer.
         */
        public void beginRecovery(long now) {
            if (rounds >= MAX_ROUNDS) {
                throw new IllegalStateException("揭示同步失败");
            }
            rounds++;
            retryCursor = 0;
            retryPending = true;
            progressAt = now;
        }

        /**
         * Pages already present also consume the cursor, and reaching the last page clears
         * recovering(). With 300 pages and only pages 5 and 200 missing, one call returns both.
         */
        public List<Long> nextMissingBatch() {
            ArrayList<Long> missing = new ArrayList<>();
            while (retryCursor < snapshot.pages && missing.size() < PAGE_SIZE) {
                long page = retryCursor++;
                if (!pages.containsKey(page)) {
                    missing.add(page);
                }
            }
            if (retryCursor >= snapshot.pages) {
                retryPending = false;
            }
            return missing;
        }

        public boolean ended() {
            return ended;
        }

    }

    private BenefitRevealProtocol() {
    }
}
