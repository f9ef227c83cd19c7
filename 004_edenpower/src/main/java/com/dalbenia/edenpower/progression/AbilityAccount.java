/*
 * Holds one player's ability progress as an immutable Snapshot that is replaced whole on each
 * change, so restore can put back any earlier Snapshot. A mutator that changes something raises
 * the revision by one, and a call that changes nothing keeps it. trade is the guarded path: it
 * compares the caller's revision and expected level before touching anything, and it reports
 * refusals through a Result.
 */
package com.dalbenia.edenpower.progression;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class AbilityAccount {
    public enum Rejection { NONE, STALE, POINTS, LIMIT, LEVEL }

    public record Snapshot(long revision, int points, int rewardedLevel, int lifetime,
                           boolean autoExchange, Map<String, Integer> levels,
                           Set<String> disabled, Set<String> bookmarks) {
        /**
         * Collections are copied into unmodifiable ones and every id and level is checked, so a
         * Snapshot cannot change later; level 0 is refused, so an unowned ability simply has no
         * entry.
         */
        public Snapshot {
            if (revision < 0L || points < 0 || rewardedLevel < 0 || lifetime < 0) throw new IllegalArgumentException("账户数值越界");
            levels = Map.copyOf(levels); disabled = Set.copyOf(disabled); bookmarks = Set.copyOf(bookmarks);
            levels.forEach((id, level) -> { valid(id); if (level < 1 || level > 99) throw new IllegalArgumentException("能力等级越界"); });
            disabled.forEach(AbilityAccount::valid); bookmarks.forEach(AbilityAccount::valid);
        }
    }

    public record Result(Rejection rejection, Snapshot before, Snapshot after) {
        public boolean committed() { return rejection == Rejection.NONE; }
    }

    private Snapshot state = new Snapshot(0, 0, 0, 0, false, Map.of(), Set.of(), Set.of());
    public Snapshot snapshot() { return state; }

    public void restore(Snapshot snapshot) { state = Objects.requireNonNull(snapshot); }
    public int level(String id) { return id == null ? 0 : state.levels.getOrDefault(key(id), 0); }
    public boolean enabled(String id) { return id != null && !state.disabled.contains(key(id)); }
    public boolean bookmarked(String id) { return id != null && state.bookmarks.contains(key(id)); }

    /**
     * Checks run in the order STALE, LEVEL, POINTS, LIMIT, and a refusal returns the current
     * Snapshot as both before and after; a negative possession or lifetime turns that limit off.
     */
    public Result trade(long revision, String id, int expected, int target, int pointDelta,
                        int possession, int lifetime) {
        var before = state;
        if (before.revision != revision || level(id) != expected) return rejected(Rejection.STALE);
        if (target < 0 || target > 99) return rejected(Rejection.LEVEL);
        // valid throws unless the id is already lowercase; the sum is widened to long so a large
        // negative delta cannot wrap.
        id = valid(id); var next = (long) before.points + pointDelta;
        if (next < 0L) return rejected(Rejection.POINTS);
        // Only the clipped gain is added: points 10, delta 10, possession 15 and no lifetime limit
        // give gain 5 and points 15, and a clip to 0 is refused as LIMIT.
        int gain = pointDelta > 0 ? permittedGain(pointDelta, possession, lifetime) : 0;
        if (pointDelta > 0 && gain <= 0) return rejected(Rejection.LIMIT);
        int points = pointDelta > 0 ? before.points + gain : (int) next;
        var levels = new HashMap<>(before.levels);
        if (target == 0) levels.remove(id); else levels.put(id, target);
        var disabled = before.disabled;
        // Dropping to level 0 also clears the disabled mark, copying the set first so the old
        // Snapshot keeps its own.
        if (target == 0 && disabled.contains(id)) {
            disabled = new HashSet<>(disabled);
            disabled.remove(id);
        }
        // Lifetime saturates at Integer.MAX_VALUE; incrementExact throws instead of letting the
        // revision wrap.
        var after = new Snapshot(Math.incrementExact(before.revision), points, before.rewardedLevel,
                (int) Math.min((long) Integer.MAX_VALUE, (long) before.lifetime + gain), before.autoExchange,
                levels, disabled, before.bookmarks);
        state = after; return new Result(Rejection.NONE, before, after);
    }

    private Result rejected(Rejection rejection) { return new Result(rejection, state, state); }

    /**
     * The gain is the smallest of the request (negative counts as 0), the headroom below
     * Integer.MAX_VALUE, possession minus points, and the lifetime limit minus lifetime so far.
     * Example: points 10, possession 15, limit 100 with 98 earned, request 10 gives 2.
     */
    public int permittedGain(int requested, int possession, int lifetime) {
        long gain = Math.min(Math.max(0L, requested), Integer.MAX_VALUE - (long) state.points);
        if (possession >= 0) gain = Math.min(gain, Math.max(0L, possession - (long) state.points));
        if (lifetime >= 0) gain = Math.min(gain, Math.max(0L, lifetime - (long) state.lifetime));
        return (int) gain;
    }

    /**
     * Sets points outright and adds gain to lifetime with no limit check.
     */
    public void points(int points, int gain) {
        if (points < 0 || gain < 0) throw new IllegalArgumentException("账户数值非法");
        var old = state; if (points == old.points && gain == 0) return;
        state = new Snapshot(Math.incrementExact(old.revision), points, old.rewardedLevel,
                (int) Math.min((long) Integer.MAX_VALUE, (long) old.lifetime + gain), old.autoExchange,
                old.levels, old.disabled, old.bookmarks);
    }

    public void rewardedLevel(int level) {
        var old = state; if (level == old.rewardedLevel) return;
        state = new Snapshot(Math.incrementExact(old.revision), old.points, level, old.lifetime,
                old.autoExchange, old.levels, old.disabled, old.bookmarks);
    }

    public void autoExchange(boolean value) {
        var old = state; if (value == old.autoExchange) return;
        state = new Snapshot(Math.incrementExact(old.revision), old.points, old.rewardedLevel, old.lifetime,
                value, old.levels, old.disabled, old.bookmarks);
    }

    public void resetLifetime() {
        var old = state; if (old.lifetime == 0) return;
        state = new Snapshot(Math.incrementExact(old.revision), old.points, old.rewardedLevel, 0,
                old.autoExchange, old.levels, old.disabled, old.bookmarks);
    }

    /**
     * Uses the current revision and level so it is never STALE; a refusal such as LEVEL for a
     * target outside 0 to 99 is dropped and the state stays as it was.
     */
    public void level(String id, int level) { trade(state.revision, key(id), level(id), level, 0, -1, -1); }
    public void enabled(String id, boolean value) { changeSet(id, value, false); }
    public void toggleBookmark(String id) { changeSet(id, !bookmarked(id), true); }

    /**
     * For bookmarks present means add; for the disabled set it means enabled, so it removes; no
     * new Snapshot is made when the set is unchanged.
     */
    private void changeSet(String value, boolean present, boolean bookmark) {
        var id = valid(key(value)); var old = state;
        var set = new HashSet<>(bookmark ? old.bookmarks : old.disabled);
        boolean changed = (bookmark ? present : !present) ? set.add(id) : set.remove(id);
        if (!changed) return;
        state = new Snapshot(Math.incrementExact(old.revision), old.points, old.rewardedLevel, old.lifetime,
                old.autoExchange, old.levels, bookmark ? old.disabled : set, bookmark ? set : old.bookmarks);
    }

    private static String key(String id) { return Objects.requireNonNull(id).toLowerCase(Locale.ROOT); }
    private static String valid(String id) {
        if (id == null || id.isBlank() || id.length() > 128 || !id.equals(key(id)))
            throw new IllegalArgumentException("能力标识非法");
        return id;
    }
}
