/*
 * Converts a SpellLevels object to and from NBT under three keys: an int compound of levels and
 * sorted string lists of bookmarks and disabled ids. write works from one snapshot of the state.
 * read first checks everything into fresh collections and calls restore only at the end, so a
 * malformed tag throws IllegalArgumentException before the state is touched.
 */
package com.dalbenia.edenpower.impl.core.skill;

import com.dalbenia.edenpower.spell.SpellLevels;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class SkillState {

    private SkillState() {}

    public static void write(CompoundTag tag, SpellLevels state) {
        SpellLevels.Snapshot snapshot = state.snapshot();
        CompoundTag values = new CompoundTag();
        snapshot.levels().forEach(values::putInt);
        tag.put("skill_levels", values);
        ListTag marked = new ListTag();
        // Sorting gives the same list order for the same set every time.
        snapshot.bookmarks().stream().sorted().forEach(id -> marked.add(StringTag.valueOf(id)));
        tag.put("skill_bookmarks", marked);
        ListTag stopped = new ListTag();
        snapshot.disabled().stream().sorted().forEach(id -> stopped.add(StringTag.valueOf(id)));
        tag.put("disabled_skills", stopped);
    }

    /** 逐项校验等级类型、列表类型与重复项。 */
    public static void read(CompoundTag tag, SpellLevels state) {
        Map<String, Integer> levels = new HashMap<>();
        Set<String> bookmarks = new HashSet<>();
        Set<String> disabled = new HashSet<>();
        // getCompound yields an empty compound when the key is missing or not a compound, so such
        // a tag reads as no levels rather than failing.
        CompoundTag values = tag.getCompound("skill_levels");
        for (String id : values.getAllKeys()) {
            // Checks the exact tag type, so a level stored as a byte, long or string throws
            // instead of being converted.
            if (!values.contains(id, Tag.TAG_INT)) {
                throw new IllegalArgumentException("法术等级类型错误");
            }
            levels.put(id, values.getInt(id));
        }
        readIds(tag, "skill_bookmarks", bookmarks);
        readIds(tag, "disabled_skills", disabled);
        state.restore(new SpellLevels.Snapshot(levels, bookmarks, disabled));
    }

    private static void readIds(CompoundTag tag, String key, Set<String> values) {
        // Unlike levels, a missing list key throws; an empty list passes because its element type
        // need not be string.
        if (!(tag.get(key) instanceof ListTag list)
                || (!list.isEmpty() && list.getElementType() != Tag.TAG_STRING)) {
            throw new IllegalArgumentException("法术列表类型错误");
        }
        for (Tag entry : list) {
            // Set.add returns false on a repeat, so ["a","a"] throws on the second entry.
            if (!values.add(entry.getAsString())) {
                throw new IllegalArgumentException("法术列表重复");
            }
        }
    }
}
