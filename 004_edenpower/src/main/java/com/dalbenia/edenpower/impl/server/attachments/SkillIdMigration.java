/*
 * Rewrites a player's saved skill data so that entries filed under a legacy skill id move to the
 * current id. playerData works on a copy of the input tag, so the source stays unchanged. It
 * merges the numeric maps through renameNumber and rebuilds the string lists, including those
 * nested in journals, through renameList.
 */
package com.dalbenia.edenpower.impl.server.attachments;

import com.dalbenia.edenpower.api.skill.active.ActiveSkillIds;

import java.util.LinkedHashSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class SkillIdMigration {
    private static final String OLD = "phasing";
    private static final String CURRENT = "shifting_shadows";

    private SkillIdMigration() {
    }

    public static CompoundTag playerData(CompoundTag source) {
        CompoundTag result = source.copy();
        for (String key : new String[]{"skill_levels", "active_skill_proficiency", "active_skill_unlock_progress"}) {
            renameNumber(result.getCompound(key), false);
        }
        // Cooldowns keep the larger value when both ids are present: old 40 and current 25 give
        // 40. The other maps keep the current value in that case.
        renameNumber(result.getCompound("active_skill_cooldowns"), true);
        renameNumber(result.getCompound("active_skill_cooldown_totals"), true);
        for (String key : new String[]{"skill_bookmarks", "disabled_skills", "active_skill_unlocks", "active_skill_command_locks", "mage_known_spells"}) {
            // Only keys that already hold a list are replaced, and their elements are read as
            // strings.
            if (result.contains(key, Tag.TAG_LIST)) result.put(key, renameList(result.getList(key, Tag.TAG_STRING)));
        }
        CompoundTag journals = result.getCompound("identity_journal_details");
        for (String journal : journals.getAllKeys()) {
            CompoundTag entries = journals.getCompound(journal);
            for (String entry : entries.getAllKeys()) if (entries.contains(entry, Tag.TAG_LIST)) entries.put(entry, renameList(entries.getList(entry, Tag.TAG_STRING)));
        }
        return result;
    }

    private static void renameNumber(CompoundTag values, boolean keepLongest) {
        // Maps without the old key stay as they are.
        if (!values.contains(OLD)) return;
        if (!values.contains(CURRENT)) values.putInt(CURRENT, values.getInt(OLD));
        else if (keepLongest) values.putInt(CURRENT, Math.max(values.getInt(CURRENT), values.getInt(OLD)));
        values.remove(OLD);
    }

    private static ListTag renameList(ListTag values) {
        // The ordered set drops duplicates produced by migration and keeps each id at the position
        // where it first appears.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (Tag value : values) ids.add(ActiveSkillIds.migrateLegacyId(value.getAsString()));
        ListTag result = new ListTag();
        for (String id : ids) result.add(StringTag.valueOf(id));
        return result;
    }
}
