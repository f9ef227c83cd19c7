/*
 * Keeps the client's view of active-skill cooldowns. It holds a TickCooldowns timer, the set of
 * ids still cooling down, a revision counter that consumers compare to detect change, and a
 * short-lived hint naming one skill. set and replace change entries only after validation, and
 * tick advances cooldowns and the hint unless paused. The creative flag given to readers goes
 * through ActiveSkillCooldownPolicy and suppresses hints.
 */
package com.dalbenia.edenpower.spell;

import com.dalbenia.edenpower.foundation.TickCooldowns;
import com.dalbenia.edenpower.impl.spell.ActiveSkillCooldownPolicy;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * 主动技能冷却、提示和冻结版本的唯一运行时投影。
 */
public final class SpellCooldownProjection {
    /**
     * Caps both incoming snapshots and the active set at 4096 ids.
     */
    public static final int MAX_ENTRIES = 4096;

    private TickCooldowns cooldowns = new TickCooldowns();
    /**
     * Holds the ids whose remaining time is above zero, so MAX_ENTRIES counts only timers still
     * running.
     */
    private Set<String> active = new HashSet<>();
    /**
     * Rises on every mutation, every tick and every switch of creative mode, so a reader can
     * compare it with the value it last saw.
     */
    private long revision;
    private boolean lastCreative;
    private String hint = "";
    /**
     * Ticks left before the hint disappears; showHint sets it to 40.
     */
    private int hintTicks;

    public static void validate(String id, int remaining, int total) {
        SpellProjectionRules.id(id);
        // Requires 0 <= remaining <= total. For example, 5 of 20 passes and 21 of 20 fails.
        if (remaining < 0 || total < remaining)
            throw new IllegalArgumentException("法术冷却投影非法");
    }

    public static List<TickCooldowns.Cooldown> validateSnapshot(List<TickCooldowns.Cooldown> snapshot) {
        Objects.requireNonNull(snapshot);
        if (snapshot.size() > MAX_ENTRIES) throw new IllegalArgumentException("法术冷却投影超预算");
        // The list is copied first, so the checks and the returned list cover the same elements.
        var frozen = List.copyOf(snapshot);
        var ids = new HashSet<String>();
        for (var entry : frozen) {
            validate(entry.id(), entry.remainingTicks(), entry.totalTicks());
            // HashSet.add returns false on a repeat, so a single duplicated id rejects the whole
            // snapshot.
            if (!ids.add(entry.id())) throw new IllegalArgumentException("法术冷却标识重复");
        }
        return frozen;
    }

    public void set(String id, int remaining, int total, boolean startHint, boolean creative) {
        validate(id, remaining, total);
        // Only a new id that would start cooling down counts against the budget. Refreshing an
        // active id or clearing any id passes even at 4096 entries.
        if (remaining > 0 && !active.contains(id) && active.size() >= MAX_ENTRIES) {
            throw new IllegalArgumentException("法术冷却投影超预算");
        }
        cooldowns.set(id, remaining, total);
        if (remaining > 0) active.add(id);
        else active.remove(id);
        revision++;
        // Ending the cooldown of the hinted skill clears the hint, while starting a cooldown shows
        // a hint only when requested.
        if (remaining <= 0 && id.equals(hint)) { hint = ""; hintTicks = 0; }
        else if (remaining > 0 && startHint) showHint(id, creative);
    }

    public void replace(List<TickCooldowns.Cooldown> snapshot) {
        // Validates the whole snapshot before touching any field, then swaps in a freshly built
        // timer and active set and drops any hint.
        var frozen = validateSnapshot(snapshot);
        TickCooldowns next = new TickCooldowns();
        HashSet<String> ids = new HashSet<>();
        for (var entry : frozen) {
            next.set(entry.id(), entry.remainingTicks(), entry.totalTicks());
            if (entry.remainingTicks() > 0) ids.add(entry.id());
        }
        cooldowns = next;
        active = ids;
        hint = ""; hintTicks = 0; revision++;
    }

    /** 客户端模式变化必须强制消费方重新读取同一计时器的可见视图。 */
    public long revision(boolean creative) {
        // Comparing against the last mode seen means the first call after a switch raises the
        // revision exactly once.
        if (creative != lastCreative) { lastCreative = creative; revision++; }
        return revision;
    }

    public int remaining(String id, boolean creative) {
        return ActiveSkillCooldownPolicy.forGameMode(creative, cooldowns.remaining(id));
    }

    public int total(String id, boolean creative) {
        return ActiveSkillCooldownPolicy.forGameMode(creative, cooldowns.total(id));
    }

    public void showHint(String id, boolean creative) {
        if (creative || id == null || id.isBlank()) return;
        // Stored lowercase so it matches the validated lowercase ids passed to set.
        hint = id.toLowerCase(Locale.ROOT);
        hintTicks = 40;
    }

    public String hint(boolean creative) {
        // Returns null, not an empty string, when there is no hint to show.
        return creative || hintTicks <= 0 || hint.isEmpty() ? null : hint;
    }

    public void tickCooldowns() {
        // Ids returned by the timer's tick leave the active set. The revision rises even when
        // nothing expired.
        active.removeAll(cooldowns.tick());
        revision++;
    }

    public void tickHint(boolean creative) {
        if (hintTicks <= 0) return;
        // The hint also ends early once its skill's remaining time, as seen in the current mode,
        // reaches zero.
        if (--hintTicks <= 0 || remaining(hint, creative) <= 0) { hint = ""; hintTicks = 0; }
    }

    public void tick(boolean paused, boolean creative) {
        // A paused tick changes nothing, including the revision.
        if (paused) return;
        tickCooldowns();
        tickHint(creative);
    }

    public void clear() {
        cooldowns.clear();
        active.clear();
        hint = ""; hintTicks = 0; revision++;
    }
}
