/*
 * Keeps the client's spell state, meaning unlocked skill ids, unlock progress counters and
 * proficiency values, as one immutable snapshot in a volatile field. Each writer validates its
 * input, builds a new snapshot and swaps it in whole, so readers always see one consistent state.
 * unlocks replaces unlocks and progress but keeps proficiency, the proficiency writers keep
 * unlocks and progress, and disconnect restores the empty snapshot.
 */
package com.dalbenia.edenpower.spell.client;

import com.dalbenia.edenpower.impl.spell.ActiveSkillUnlockConditions;
import com.dalbenia.edenpower.spell.SpellProjectionRules;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** 法术页的无序快照。 */
public final class SpellProjection {
	public static final int MAX_ENTRIES = 4096;

	public record Snapshot(Set<String> unlocked, Map<String, Integer> progress, Map<String, Integer> proficiency) {
		/**
		 * Every collection is copied into an immutable one, so a published snapshot cannot change;
		 * Set.copyOf and Map.copyOf throw on null elements, keys or values.
		 */
		public Snapshot {
			unlocked = Set.copyOf(unlocked);
			progress = Map.copyOf(progress);
			proficiency = Map.copyOf(proficiency);
		}
	}

	private static final Snapshot EMPTY = new Snapshot(Set.of(), Map.of(), Map.of());
	private static volatile Snapshot current = EMPTY;

	private SpellProjection() {}

	public static Snapshot snapshot() {
		return current;
	}

	public static boolean isUnlocked(String skillId) {
		// Lookups lowercase the id with the root locale, and a null id reads as locked instead of
		// throwing.
		return skillId != null && current.unlocked().contains(skillId.toLowerCase(Locale.ROOT));
	}

	public static int progress(String skillId) {
		// A null or absent id reports zero.
		return skillId == null
				? 0
				: current.progress().getOrDefault(skillId.toLowerCase(Locale.ROOT), 0);
	}

	public static int proficiency(String skillId) {
		return skillId == null
				? 0
				: current.proficiency().getOrDefault(skillId.toLowerCase(Locale.ROOT), 0);
	}

	public static void unlocks(List<String> skillIds) {
		unlocks(skillIds, Map.of());
	}

	public static void unlocks(List<String> skillIds, Map<String, Integer> progress) {
		// Both size budgets are checked before any element is examined.
		SpellProjectionRules.budget(skillIds.size());
		SpellProjectionRules.budget(progress.size());
		LinkedHashSet<String> ids = new LinkedHashSet<>();
		for (String skillId : skillIds) {
			SpellProjectionRules.id(skillId);
			// A repeated id throws before the swap at the end, so the current snapshot stays
			// untouched.
			if (!ids.add(skillId)) {
				throw new IllegalArgumentException("法术解锁投影重复");
			}
		}
		LinkedHashMap<String, Integer> counters = new LinkedHashMap<>();
		progress.forEach((skillId, count) -> {
			SpellProjectionRules.id(skillId);
			SpellProjectionRules.count(count);
			// Progress is kept only for skills whose unlock needs a positive count, and it is
			// clamped to that count: a count of 7 against a requirement of 5 stores 5, and a
			// requirement of 0 drops the entry.
			int required = ActiveSkillUnlockConditions.requiredCount(skillId);
			if (required > 0) counters.put(skillId, Math.min(count, required));
		});
		current = new Snapshot(ids, counters, current.proficiency());
	}

	public static void proficiency(String skillId, int value) {
		SpellProjectionRules.id(skillId);
		SpellProjectionRules.count(value);
		Snapshot old = current;
		HashMap<String, Integer> next = new HashMap<>(old.proficiency());
		// Zero removes the entry rather than storing it, and the budget is checked on the
		// resulting size before anything is published.
		if (value == 0) next.remove(skillId);
		else next.put(skillId, value);
		SpellProjectionRules.budget(next.size());
		current = new Snapshot(old.unlocked(), old.progress(), next);
	}

	public static void proficiencies(Map<String, Integer> proficiency) {
		SpellProjectionRules.budget(proficiency.size());
		LinkedHashMap<String, Integer> next = new LinkedHashMap<>();
		proficiency.forEach((skillId, value) -> {
			SpellProjectionRules.id(skillId);
			SpellProjectionRules.count(value);
			// Only positive values are kept, so zero entries in the input are dropped.
			if (value > 0) next.put(skillId, value);
		});
		current = new Snapshot(current.unlocked(), current.progress(), next);
	}

	public static void resetProficiency() {
		current = new Snapshot(current.unlocked(), current.progress(), Map.of());
	}

	public static void disconnect() {
		current = EMPTY;
	}
}
