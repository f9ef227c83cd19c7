/*
 * Maps retired skill ids to their current names and rewrites already-encoded ability or spell
 * compounds to use them. The compound is first decoded to prove it loads. The state of a copy is
 * then rewritten: map keys are moved and list entries are renamed. Any clash between an old id and
 * its new form throws, leaving the input compound unchanged.
 */
package com.dalbenia.edenpower.impl.persistence;

import com.dalbenia.edenpower.impl.ability.AbilityData;
import com.dalbenia.edenpower.impl.spell.SpellData;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class LegacySkillIds {
	public static final Map<String, String> RENAMED = Map.of(
			"eden_heal:healing/wave", "eden_power:healing/wave",
			"eden_heal:atomic/disintegration", "eden_power:atomic/disintegration",
			"eden_heal:wind/tornado", "eden_power:wind/tornado",
			"eden_dodge:dodge", "eden_power:dodge"
	);

	private LegacySkillIds() { }

	/**
	 * Ids without an entry in the rename table are returned as given.
	 */
	public static String current(String id) {
		return RENAMED.getOrDefault(id, id);
	}

	public static CompoundTag domain(String name, CompoundTag encoded) {
		// Only the ability and spell domains hold skill ids, so any other domain is passed through
		// untouched.
		if (!name.equals("ability") && !name.equals("spell")) {
			return encoded;
		}
		if (name.equals("ability")) {
			// Decoding here lets a malformed compound fail before any renaming is attempted.
			AbilityData.Codec.read(encoded);
		} else {
			new SpellData().deserializeNBT(null, encoded);
		}
		CompoundTag result = encoded.copy();
		CompoundTag state = result.getCompound("state");
		if (name.equals("ability")) {
			renameMap(state.getCompound("levels"));
			renameList(state, "disabled");
			renameList(state, "bookmarks");
		} else {
			for (String field : List.of("skill_levels", "active_skill_proficiency", "active_skill_unlock_progress",
					"active_skill_cooldowns", "active_skill_cooldown_totals", "active_skill_unlock_sources")) {
				renameMap(state.getCompound(field));
			}
			for (String field : List.of("skill_bookmarks", "disabled_skills", "active_skill_unlocks", "active_skill_command_locks")) {
				renameList(state, field);
			}
			CompoundTag wheel = state.getCompound("spell_wheel");
			renameList(wheel, "slots");
			wheel.putString("selected", current(wheel.getString("selected")));
		}
		return result;
	}

	private static void renameMap(CompoundTag map) {
		RENAMED.forEach((oldId, newId) -> {
			if (!map.contains(oldId)) {
				return;
			}
			// An old key may merge into an existing new key only if both hold equal data. For
			// example, a level of 3 under both names merges, but 3 and 5 throw.
			if (map.contains(newId) && !Objects.equals(map.get(oldId), map.get(newId))) {
				throw new IllegalArgumentException("技能新旧 ID 数据冲突，保留原档：" + oldId);
			}
			map.put(newId, Objects.requireNonNull(map.get(oldId)).copy());
			map.remove(oldId);
		});
	}

	private static void renameList(CompoundTag parent, String field) {
		ListTag source = parent.getList(field, Tag.TAG_STRING);
		ListTag target = new ListTag();
		Set<String> seen = new HashSet<>();
		for (Tag entry : source) {
			String id = current(entry.getAsString());
			// Two entries that become the same id after renaming throw, for example the old and
			// new dodge ids in one list. Empty ids are exempt from this check.
			if (!id.isEmpty() && !seen.add(id)) {
				throw new IllegalArgumentException("技能新旧 ID 列表冲突，保留原档：" + field + "/" + id);
			}
			target.add(StringTag.valueOf(id));
		}
		parent.put(field, target);
	}
}
