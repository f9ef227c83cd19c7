/*
 * Tracks a player's active-skill unlock state: the ids unlocked so far, ids blocked by command
 * locks, per-skill progress counts, and the UUID sources already counted toward each skill. Every
 * id is lowercased with Locale.ROOT before lookup or storage, so ids differing only in case share
 * one entry. Progress is capped at the required count from ActiveSkillUnlockConditions, and ids
 * whose required count is zero or less get no progress at all. Reaching the count only makes the
 * advance methods return true; nothing in this class moves the id into the unlocked set except
 * unlock. write and read map all four collections to and from NBT under separate keys.
 */
package com.dalbenia.edenpower.impl.server.attachments;

import com.dalbenia.edenpower.impl.spell.ActiveSkillUnlockConditions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class ActiveSkillUnlocks {
    private static final String KEY = "active_skill_unlocks";
    private final Set<String> unlocked = new HashSet<>();
    private static final String COMMAND_LOCKS_KEY = "active_skill_command_locks";
    private final Set<String> commandLocks = new HashSet<>();
    private static final String PROGRESS_KEY = "active_skill_unlock_progress";
    private final Map<String, Integer> progress = new HashMap<>();
    private static final String SOURCES_KEY = "active_skill_unlock_sources";
    /**
     * Remembers which UUIDs have already counted for each skill, so each source advances that
     * skill at most once.
     */
    private final Map<String, Set<UUID>> sources = new HashMap<>();

    public boolean advanceUnique(String id, UUID source) {
        if (id == null || source == null || contains(id) || isCommandLocked(id)) return false;
        id = id.toLowerCase(Locale.ROOT);
        int required = ActiveSkillUnlockConditions.requiredCount(id);
        if (required <= 0 || progress(id) >= required) return false;
        // The source is recorded before advancing. With a required count of 3 and progress at 2, a
        // new source lifts progress to 3 and returns true. The same source a second time fails
        // here and returns false.
        if (!sources.computeIfAbsent(id, key -> new HashSet<>()).add(source)) return false;
        return advance(id);
    }

    public int progress(String id) {
        return id == null ? 0 : progress.getOrDefault(id.toLowerCase(Locale.ROOT), 0);
    }

    public boolean advance(String id) {
        if (id == null || contains(id) || isCommandLocked(id)) return false;
        id = id.toLowerCase(Locale.ROOT);
        int required = ActiveSkillUnlockConditions.requiredCount(id);
        if (required <= 0) return false;
        // Clamping keeps repeated calls at the required count. With a required count of 2,
        // progress runs 1, then 2, then stays at 2, and every call from the second on returns
        // true.
        int next = Math.min(required, progress(id) + 1);
        progress.put(id, next);
        return next >= required;
    }

    /** Raises progress to a historical total, clamped to the required count; progress never drops. */
    public boolean advanceTo(String id, int total) {
        if (id == null || contains(id) || isCommandLocked(id)) return false;
        id = id.toLowerCase(Locale.ROOT);
        int required = ActiveSkillUnlockConditions.requiredCount(id);
        if (required <= 0) return false;
        // With a required count of 5 and progress at 2, a total of 9 clamps to 5 and returns true.
        // A total of 1 keeps progress at 2 and returns false.
        int next = Math.max(progress(id), Math.clamp(total, 0, required));
        if (next != progress(id)) progress.put(id, next);
        return next >= required;
    }

    public boolean contains(String id) {
        return id != null && unlocked.contains(id.toLowerCase(Locale.ROOT));
    }

    public boolean unlock(String id) {
        return id != null && !id.isBlank() && !isCommandLocked(id)
                && unlocked.add(id.toLowerCase(Locale.ROOT));
    }

    public boolean isCommandLocked(String id) {
        return id != null && commandLocks.contains(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Locking also revokes an existing unlock, but leaves progress and sources as they are.
     * Returns true if either set changed.
     */
    public boolean lock(String id) {
        if (id == null || id.isBlank()) return false;
        id = id.toLowerCase(Locale.ROOT);
        boolean changed = commandLocks.add(id);
        return unlocked.remove(id) || changed;
    }

    /**
     * Removing a lock does not restore an unlock that lock() revoked.
     */
    public void clearCommandLock(String id) {
        if (id != null) commandLocks.remove(id.toLowerCase(Locale.ROOT));
    }

    public java.util.Map<String, Integer> progressSnapshot() {
        return java.util.Map.copyOf(progress);
    }

    public List<String> snapshot() {
        return unlocked.stream().sorted().toList();
    }

    public void write(CompoundTag tag) {
        ListTag ids = new ListTag();
        snapshot().forEach(id -> ids.add(StringTag.valueOf(id)));
        tag.put(KEY, ids);
        ListTag locks = new ListTag();
        // Sorting gives a stable output order for each save.
        commandLocks.stream().sorted().forEach(id -> locks.add(StringTag.valueOf(id)));
        tag.put(COMMAND_LOCKS_KEY, locks);
        CompoundTag counts = new CompoundTag();
        progress.forEach(counts::putInt);
        tag.put(PROGRESS_KEY, counts);
        CompoundTag unique = new CompoundTag();
        sources.forEach((id, entries) -> {
            ListTag list = new ListTag();
            entries.stream().map(UUID::toString).sorted()
                    .forEach(uuid -> list.add(StringTag.valueOf(uuid)));
            unique.put(id, list);
        });
        tag.put(SOURCES_KEY, unique);
    }

    public void read(CompoundTag tag) {
        unlocked.clear();
        progress.clear();
        commandLocks.clear();
        sources.clear();
        // Locks are restored before unlocks so that unlock() refuses any id that was saved as both
        // locked and unlocked.
        for (Tag id : tag.getList(COMMAND_LOCKS_KEY, Tag.TAG_STRING)) lock(id.getAsString());
        for (Tag id : tag.getList(KEY, Tag.TAG_STRING)) unlock(id.getAsString());
        CompoundTag counts = tag.getCompound(PROGRESS_KEY);
        for (String id : counts.getAllKeys()) {
            int required = ActiveSkillUnlockConditions.requiredCount(id);
            // Saved counts are clamped to the range 0 to the required count, and ids that no
            // longer require progress are dropped.
            if (required > 0) progress.put(id, Math.max(0, Math.min(required, counts.getInt(id))));
        }
        CompoundTag unique = tag.getCompound(SOURCES_KEY);
        for (String id : unique.getAllKeys()) {
            int required = ActiveSkillUnlockConditions.requiredCount(id);
            if (required <= 0) continue;
            Set<UUID> entries = new HashSet<>();
            for (Tag entry : unique.getList(id, Tag.TAG_STRING)) {
                try {
                    entries.add(UUID.fromString(entry.getAsString()));
                } catch (IllegalArgumentException ignored) {}
                // Stops once the set holds as many sources as the required count.
                if (entries.size() >= required) break;
            }
            sources.put(id, entries);
        }
    }
}
