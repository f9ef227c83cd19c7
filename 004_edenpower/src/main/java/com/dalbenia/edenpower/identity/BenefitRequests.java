/*
 * Gates benefit requests for one session. It checks the session, applies a sliding rate limit,
 * replays cached results for recent sequences, requires the exact next sequence, and lets only one
 * action run at a time. Each executed action consumes one sequence number, and its result is
 * remembered even when the action throws.
 */
package com.dalbenia.edenpower.identity;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

/** 每会话的身份福利请求：按序号定序、限流，并以固定大小缓存最近结果实现幂等。 */
public final class BenefitRequests {
    private final UUID session;

    public record Request(UUID session, long sequence, String identity, long revision, long generation) {
        public Request {
            Objects.requireNonNull(session);
            Objects.requireNonNull(identity);
            if (identity.length() > 64) {
                throw new IllegalArgumentException("身份名称过长");
            }
        }
    }

    public enum Result {
        SYNC, OK, NO_IDENTITY, WRONG_IDENTITY, DISABLED, CONFIG_INVALID, COOLDOWN,
        INVENTORY_FULL, INVENTORY_BUSY, PENDING_RECOVERY, STALE_STATE, RATE_LIMITED,
        STORAGE_UNAVAILABLE, STATE_UNCERTAIN, STALE_REQUEST, INVALID_REQUEST
    }

    public record Reply(Result result, boolean accepted) {}

    private record Cached(Request request, Result result) {}

    private final LinkedHashMap<Long, Cached> recent = new LinkedHashMap<>();
    /**
     * Holds the ticks of recent attempts. Replays and out-of-order requests that pass the rate
     * check are counted here too.
     */
    private final ArrayDeque<Long> attempts = new ArrayDeque<>();
    /**
     * The sequence expected next. Only remember advances it.
     */
    private long next;
    private boolean active;

    public BenefitRequests(UUID session) {
        this.session = Objects.requireNonNull(session);
    }

    public UUID session() { return session; }
    public long next() { return next; }

    public Reply execute(Request request, long tick, Supplier<Result> action) {
        // Wrong-session and negative sequences are answered before the rate check, so they do not
        // use up attempts.
        if (!session.equals(request.session()) || request.sequence() < 0) {
            return new Reply(Result.STALE_REQUEST, false);
        }
        // Attempts 20 or more ticks old drop out. Example: attempts at ticks 0, 5, 10 and 15 make
        // a fifth at tick 19 rate limited, but at tick 20 the tick 0 entry leaves and the request
        // is allowed. A rejected attempt is not recorded.
        while (!attempts.isEmpty() && tick - attempts.peekFirst() >= 20L) {
            attempts.removeFirst();
        }
        if (attempts.size() >= 4) {
            return new Reply(Result.RATE_LIMITED, false);
        }
        attempts.addLast(tick);
        Cached cached = recent.get(request.sequence());
        if (cached != null) {
            // The same request under a cached sequence gets its earlier result again. A different
            // request reusing that sequence gets INVALID_REQUEST.
            return new Reply(cached.request().equals(request) ? cached.result() : Result.INVALID_REQUEST, true);
        }
        // Anything older than the cache or skipping ahead is stale. At Long.MAX_VALUE no further
        // sequence is accepted.
        if (request.sequence() != next || next == Long.MAX_VALUE) {
            return new Reply(Result.STALE_REQUEST, false);
        }
        // active is true only while action.get runs, so this fires only for a call made from
        // inside the action.
        if (active) {
            return new Reply(Result.PENDING_RECOVERY, false);
        }
        active = true;
        Result result;
        try {
            result = Objects.requireNonNull(action.get());
        } catch (RuntimeException failure) {
            remember(request, Result.STATE_UNCERTAIN);
            throw failure;
        } finally {
            active = false;
        }
        remember(request, result);
        return new Reply(result, true);
    }

    /**
     * The sequence key equals the request's sequence, which was checked to be next. Past 16
     * entries, the oldest insertion is evicted.
     */
    private void remember(Request request, Result result) {
        recent.put(next, new Cached(request, result));
        next++;
        if (recent.size() > 16) {
            recent.remove(recent.keySet().iterator().next());
        }
    }
}
