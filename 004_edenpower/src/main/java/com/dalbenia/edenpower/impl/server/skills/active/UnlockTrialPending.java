/*
 * Keeps, per player and per skill, a set of unique event ids that count toward an active skill's
 * unlock trial, stored in the overworld's data storage so they survive a server stop. Events are
 * recorded by add, written out flat by save and rebuilt by load through add again. They are then
 * replayed by deliver, which drains one player's entries into their player data and unlocks the
 * skill whenever an advance reports true.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.api.skill.active.ActiveSkillUnlockConditions;
import com.dalbenia.edenpower.impl.server.attachments.PlayerData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class UnlockTrialPending extends SavedData {
    /**
     * Keyed by player id, then skill id; using sets makes a repeated event id a no-op.
     */
    private final Map<UUID, Map<String, Set<UUID>>> pending = new HashMap<>();

    public static UnlockTrialPending get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "eden_power_unlock_trials");
    }

    /** Preserves one unique result across a server stop, but never synthesizes progress. */
    public void add(UUID playerId, String skillId, UUID uniqueEvent) {
        // Skills whose required count is zero or less are dropped, which also discards such
        // entries when they are loaded.
        if (ActiveSkillUnlockConditions.requiredCount(skillId) <= 0 || playerId == null || uniqueEvent == null) {
            return;
        }
        // Only marks the data dirty when the set actually grew, so a duplicate event causes no
        // rewrite.
        if (pending.computeIfAbsent(playerId, ignored -> new HashMap<>())
                .computeIfAbsent(skillId, ignored -> new HashSet<>())
                .add(uniqueEvent)) {
            setDirty();
        }
    }

    public void deliver(ServerPlayer player) {
        // Removing before replaying means each stored entry is delivered at most once, and the
        // following setDirty persists that removal.
        Map<String, Set<UUID>> delayed = pending.remove(player.getUUID());
        if (delayed == null) return;
        setDirty();
        // Within each skill, events replay in UUID order; the order of skills follows the HashMap.
        delayed.forEach((skillId, events) -> events.stream().sorted().forEach(uniqueEvent -> {
            if (player.getData(PlayerData.DATA)
                    .advanceUniqueActiveSkillUnlock(skillId, uniqueEvent)) {
                SpellUnlockService.unlock(player, skillId);
            }
        }));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        // One compound per event, so two events for one skill give two entries that share owner
        // and skill.
        pending.forEach((playerId, skills) -> skills.forEach((skillId, events) -> events.forEach(uniqueEvent -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("owner", playerId);
            entry.putString("skill", skillId);
            entry.putUUID("source", uniqueEvent);
            list.add(entry);
        })));
        tag.put("pending", list);
        return tag;
    }

    public static UnlockTrialPending load(CompoundTag tag, HolderLookup.Provider registries) {
        UnlockTrialPending data = new UnlockTrialPending();
        ListTag list = tag.getList("pending", Tag.TAG_COMPOUND);
        for (Tag raw : list) {
            CompoundTag entry = (CompoundTag) raw;
            // Entries lacking an owner or source UUID are skipped.
            if (entry.hasUUID("owner") && entry.hasUUID("source")) {
                data.add(entry.getUUID("owner"), entry.getString("skill"), entry.getUUID("source"));
            }
        }
        // Each add during loading sets the dirty flag, so it is cleared here because nothing
        // differs from disk.
        data.setDirty(false);
        return data;
    }

    private static final SavedData.Factory<UnlockTrialPending> FACTORY = new SavedData.Factory<>(
            UnlockTrialPending::new,
            UnlockTrialPending::load
    );
}
