/*
 * Converts an old player save into the current per-domain compounds. Old values are read from
 * attachments and mirror entries of the root tag. Each value is cleaned on its own: ids are
 * normalised, numbers are clamped, strings are capped, and item stacks are re-parsed. Each domain
 * is built by `domain`, which round-trips the result through a fresh instance and falls back to
 * that domain's defaults if anything throws. Skill entries are split between the ability and spell
 * domains by whether the id is a registered active skill.
 */
package com.dalbenia.edenpower.impl.persistence;

import com.dalbenia.edenpower.impl.ability.AbilityData;
import com.dalbenia.edenpower.impl.identity.IdentityData;
import com.dalbenia.edenpower.impl.journey.JourneyData;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeData;
import com.dalbenia.edenpower.impl.server.attachments.ContainmentEscrowData;
import com.dalbenia.edenpower.impl.server.attachments.CosmicSleeveBox;
import com.dalbenia.edenpower.impl.server.attachments.KeepsakeSlotStorage;
import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingBox;
import com.dalbenia.edenpower.impl.server.attachments.SoulShieldData;
import com.dalbenia.edenpower.impl.server.attachments.SpellWheelData;
import com.dalbenia.edenpower.impl.server.attachments.StatsTracker;
import com.dalbenia.edenpower.impl.server.attachments.YearsAmberBox;
import com.dalbenia.edenpower.impl.server.data.WorldAbilityData;
import com.dalbenia.edenpower.impl.server.mana.ManaData;
import com.dalbenia.edenpower.impl.spell.ActiveSkillRegistry;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.persistence.LegacyPlayerData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.INBTSerializable;

public final class LegacyPlayerMigration {
	/**
	 * Caps how many keys or strings any single old collection contributes. This bounds work on
	 * oversized saves.
	 */
	private static final int LIMIT = 8_192;

	private LegacyPlayerMigration() { }

	public static CompoundTag convert(CompoundTag root, HolderLookup.Provider provider) {
		CompoundTag old = LegacyPlayerData.attachment(root, "player_skill_data");
		CompoundTag result = new CompoundTag();
		// Levels below 1 are dropped and levels above 99 are clamped. For example, 150 becomes 99
		// and 0 is left out.
		Map<String, Integer> levels = numbers(old.getCompound("skill_levels"), 1, 99, id -> true);
		Set<String> disabled = ids(old, "disabled_skills", id -> true);
		Set<String> bookmarks = ids(old, "skill_bookmarks", id -> true);
		result.put("ability", domain("能力账户", AbilityData::new, provider, value -> {
			CompoundTag state = value.serializeNBT(provider).getCompound("state");
			state.putInt("points", nonnegative(old.getInt("skill_point")));
			state.putInt("rewarded_level", nonnegative(old.getInt("rewarded_level")));
			state.putInt("lifetime", nonnegative(LegacyPlayerData.attachment(root, "player_limits").getInt("sp_lifetime")));
			state.putBoolean("auto_exchange", old.getBoolean("auto_exchange"));
			// Non-spell ids stay in the ability account, while registered active skills go to the
			// spell state below. The same level, disabled and bookmark sets are split both ways.
			state.put("levels", numberTag(levels, id -> !spell(id)));
			state.put("disabled", list(disabled.stream().filter(id -> !spell(id)).toList()));
			state.put("bookmarks", list(bookmarks.stream().filter(id -> !spell(id)).toList()));
			value.deserializeNBT(provider, SmallStateFormat.wrap("ability_account", state));
		}));
		result.put("spell", domain("法术", SpellData::new, provider, value -> {
			CompoundTag state = value.serializeNBT(provider).getCompound("state");
			state.put("skill_levels", numberTag(levels, LegacyPlayerMigration::spell));
			state.put("disabled_skills", list(disabled.stream().filter(LegacyPlayerMigration::spell).toList()));
			state.put("skill_bookmarks", list(bookmarks.stream().filter(LegacyPlayerMigration::spell).toList()));
			Set<String> locks = ids(old, "active_skill_command_locks", LegacyPlayerMigration::spell);
			Set<String> unlocked = ids(old, "active_skill_unlocks", LegacyPlayerMigration::spell);
			// An id that is both unlocked and command-locked is kept only in the locked set.
			unlocked.removeAll(locks);
			state.put("active_skill_unlocks", list(unlocked));
			state.put("active_skill_command_locks", list(locks));
			for (String key : List.of("active_skill_proficiency", "active_skill_unlock_progress")) {
				// Unlock progress may be 0, but proficiency must be at least 1 to survive.
				state.put(key, numberTag(numbers(old.getCompound(key), key.endsWith("progress") ? 0 : 1, Integer.MAX_VALUE,
						LegacyPlayerMigration::spell), id -> true));
			}
			CompoundTag sources = new CompoundTag();
			CompoundTag oldSources = old.getCompound("active_skill_unlock_sources");
			oldSources.getAllKeys().stream().limit(LIMIT).forEach(raw -> {
				String id = id(raw);
				if (!spell(id)) {
					return;
				}
				Set<String> uuids = new LinkedHashSet<>();
				for (String text : strings(oldSources, raw)) {
					try {
						UUID uuid = UUID.fromString(text);
						// Only the canonical lowercase, fully padded form is kept. Text that
						// `fromString` accepts but prints differently, such as uppercase hex, is
						// dropped along with unparsable text.
						if (uuid.toString().equals(text)) {
							uuids.add(text);
						}
					} catch (IllegalArgumentException ignored) { }
				}
				// Skills whose sources were all rejected get no entry at all, rather than an empty
				// list.
				if (!uuids.isEmpty()) {
					sources.put(id, list(uuids));
				}
			});
			state.put("active_skill_unlock_sources", sources);
			Map<String, Integer> cooldowns = numbers(old.getCompound("active_skill_cooldowns"), 1, Integer.MAX_VALUE, LegacyPlayerMigration::spell);
			Map<String, Integer> totals = numbers(old.getCompound("active_skill_cooldown_totals"), 1, Integer.MAX_VALUE, LegacyPlayerMigration::spell);
			CompoundTag totalTag = new CompoundTag();
			// A total is never below the remaining cooldown. With 100 ticks left, an old total of
			// 60 becomes 100 and an old total of 200 stays 200. Totals for skills with no active
			// cooldown are discarded.
			cooldowns.forEach((id, ticks) -> totalTag.putInt(id, Math.max(ticks, totals.getOrDefault(id, ticks))));
			state.put("active_skill_cooldowns", numberTag(cooldowns, id -> true));
			state.put("active_skill_cooldown_totals", totalTag);
			SpellWheelData wheel = new SpellWheelData();
			CompoundTag oldWheel = old.getCompound("spell_wheel");
			List<String> slots = new ArrayList<>();
			ListTag rawSlots = oldWheel.getList("slots", Tag.TAG_STRING);
			// At most the first 12 old wheel slots are read, each with its id normalised.
			for (int i = 0; i < Math.min(rawSlots.size(), 12); i++) {
				slots.add(id(rawSlots.getString(i)));
			}
			wheel.replace(slots, id(oldWheel.getString("selected")),
					candidate -> unlocked.contains(candidate) && levels.getOrDefault(candidate, 0) > 0);
			wheel.write(state);
			Tag recovery = LegacyPlayerData.mirror(root, "eden_power:shadow_lurk_recovery");
			// Only the three flags and a non-negative cooldown are carried over. Any other keys in
			// the old recovery compound are dropped.
			if (recovery instanceof CompoundTag saved) {
				CompoundTag clean = new CompoundTag();
				for (String key : List.of("Invulnerable", "NoGravity", "Invisible")) {
					clean.putBoolean(key, saved.getBoolean(key));
				}
				clean.putInt("Cooldown", nonnegative(saved.getInt("Cooldown")));
				state.put("shadow_lurk_recovery", clean);
			}
			value.deserializeNBT(provider, SmallStateFormat.wrap("spell", state));
		}));
		result.put("identity", domain("身份见闻", IdentityData::new, provider, value -> {
			CompoundTag encoded = value.serializeNBT(provider);
			CompoundTag state = encoded.getCompound("state");
			state.putString("selected", text(old.getString("identity")));
			state.putFloat("mana_remainder", finite(old.getFloat("mage_mana_progress")));
			state.put("proficiency", numberTag(numbers(old.getCompound("identity_proficiency"), 0, Integer.MAX_VALUE, id -> true), id -> true));
			state.put("known_spells", list(ids(old, "mage_known_spells", id -> true)));
			CompoundTag journals = new CompoundTag();
			CompoundTag oldJournals = old.getCompound("identity_journals");
			// At most 256 journals are read, and names that are blank or over 512 characters are
			// skipped. Each entry pulls its time, clamped to at least 0, and its detail strings
			// from parallel compounds keyed by journal name.
			oldJournals.getAllKeys().stream().limit(256L).forEach(journal -> {
				if (text(journal).isBlank()) {
					return;
				}
				CompoundTag times = old.getCompound("identity_journal_times").getCompound(journal);
				CompoundTag details = old.getCompound("identity_journal_details").getCompound(journal);
				ListTag entries = new ListTag();
				for (String key : strings(oldJournals, journal)) {
					CompoundTag entry = new CompoundTag();
					entry.putString("id", key);
					entry.putLong("time", Math.max(0, times.getLong(key)));
					entry.put("details", list(strings(details, key)));
					entries.add(entry);
				}
				journals.put(journal, entries);
			});
			state.put("journals", journals);
			value.deserializeNBT(provider, encoded);
		}));
		result.put("mana", domain("法力", ManaData::new, provider, value -> {
			// The default mana is kept unless the old value is numeric, finite and non-negative.
			if (old.contains("mana", Tag.TAG_ANY_NUMERIC) && Float.isFinite(old.getFloat("mana")) && old.getFloat("mana") >= 0.0F) {
				value.setMana(old.getFloat("mana"));
			}
		}));
		result.put("stats", domain("转职统计", StatsTracker::new, provider,
				value -> value.addProfessionSwitchSpent(nonnegative(LegacyPlayerData.attachment(root, "player_stats")
						.getInt("identitySwitchSpent")))));
		result.put("soul_shield", domain("魂灵", SoulShieldData::new, provider, value -> {
			// NaN, infinite or negative health becomes 0, and the current and maximum values are
			// set to the same figure.
			float health = finite(LegacyPlayerData.attachment(root, "soul_shield").getFloat("etherealHealth"));
			value.setMaxEtherealHealth(health);
			value.setEtherealHealth(health);
		}));
		result.put("keepsake", domain("灵魂绑定", KeepsakeData::new, provider, value -> {
			// The copy lets mirrored slot lists fill only keys the attachment lacks, without
			// altering `old`. Attachment data wins when both exist.
			CompoundTag marks = old.copy();
			for (String key : List.of("keepsake_slots", "keepsake_curio_slots", "keepsake_box_slots")) {
				Tag fallback = LegacyPlayerData.mirror(root, "eden_power_" + key);
				if (!marks.contains(key) && fallback != null) {
					marks.put(key, fallback);
				}
			}
			value.replaceKeepsakeSlots(KeepsakeSlotStorage.read(marks, "keepsake_slots"));
			value.replaceKeepsakeCurioSlots(KeepsakeSlotStorage.readCurios(marks, "keepsake_curio_slots"));
			value.replaceKeepsakeBoxSlots(KeepsakeSlotStorage.readBoxes(marks, "keepsake_box_slots"));
			Tag inventory = LegacyPlayerData.mirror(root, "eden_power_keepsake_inventory");
			if (inventory instanceof ListTag rows) {
				value.deathInventory(deathItems(rows, provider));
			}
		}));
		result.put("years_amber", domain("岁月琥珀", YearsAmberBox::new, provider,
				value -> value.deserializeNBT(provider, boxItems(LegacyPlayerData.attachment(root, "years_amber_box"), 9, provider))));
		result.put("cosmic_sleeve", domain("袖里乾坤", CosmicSleeveBox::new, provider,
				value -> value.deserializeNBT(provider, boxItems(LegacyPlayerData.attachment(root, "cosmic_sleeve_box"), 9, provider))));
		result.put("soul_homecoming", domain("魂归故里", SoulHomecomingBox::new, provider,
				value -> value.deserializeNBT(provider, LegacyPlayerData.attachment(root, "soul_homecoming_box"))));
		// Journey data and containment receipts start from defaults. The old containment box is
		// not imported, only reported when it is non-empty.
		result.put("journey", new JourneyData().serializeNBT(provider));
		result.put("containment_receipts", new ContainmentEscrowData().serializeNBT(provider));
		if (!LegacyPlayerData.attachment(root, "containment_box").isEmpty()) {
			warning("旧收容箱没有交接凭据，已放弃导入；原数据保留于备份", null);
		}
		return result;
	}

	/**
	 * Marks every non-blank loot container string under the old skill attachment as granted in the
	 * world ability record, passing the shared cap along.
	 */
	public static CompoundTag worldState(CompoundTag root, HolderLookup.Provider provider) {
		return domain("世界领取记录", WorldAbilityData::new, provider, value -> {
			for (String key : strings(LegacyPlayerData.attachment(root, "player_skill_data"), "granted_loot_containers")) {
				value.markLootGranted(key, LIMIT);
			}
		});
	}

	/**
	 * The candidate is encoded, then decoded into a second fresh instance to prove the output
	 * loads. Any runtime failure, from import or reload, logs the label and returns that domain's
	 * default encoding, so one bad domain does not block the others.
	 */
	private static <T extends INBTSerializable<CompoundTag>> CompoundTag domain(String label, Supplier<T> factory,
			HolderLookup.Provider provider, Consumer<T> importData) {
		try {
			T candidate = factory.get();
			importData.accept(candidate);
			CompoundTag encoded = candidate.serializeNBT(provider);
			factory.get().deserializeNBT(provider, encoded.copy());
			return encoded;
		} catch (RuntimeException failure) {
			warning("旧数据分段无法安全导入，使用该分段默认值；原件仍在备份：" + label, failure);
			return factory.get().serializeNBT(provider);
		}
	}

	private static CompoundTag boxItems(CompoundTag old, int size, HolderLookup.Provider provider) {
		CompoundTag clean = new CompoundTag();
		ListTag rows = new ListTag();
		Set<Integer> slots = new HashSet<>();
		for (Tag tag : old.getList("Items", Tag.TAG_COMPOUND)) {
			CompoundTag row = (CompoundTag) tag;
			// Masking makes the signed byte unsigned, so a stored -1 becomes 255 and falls outside
			// a 9-slot box instead of wrapping to a valid slot.
			int slot = row.getByte("Slot") & 255;
			// The first row that loads into a slot wins. A row that fails to parse or is empty
			// leaves the slot free for a later row.
			if (slot < size && !slots.contains(slot)) {
				try {
					ItemStack stack = ItemStack.parseOptional(provider, row);
					if (!stack.isEmpty()) {
						CompoundTag saved = (CompoundTag) stack.save(provider);
						saved.putByte("Slot", (byte) slot);
						rows.add(saved);
						slots.add(slot);
					}
				} catch (RuntimeException failure) {
					warning("旧随身箱单个物品无法导入，跳过该槽位", failure);
				}
			}
		}
		clean.put("Items", rows);
		return clean;
	}

	private static ListTag deathItems(ListTag old, HolderLookup.Provider provider) {
		ListTag clean = new ListTag();
		Set<Integer> slots = new HashSet<>();
		for (Tag tag : old) {
			if (tag instanceof CompoundTag row) {
				int slot = row.getInt("slot");
				// Only slots 0 to 40 are accepted, with the same first-successful-row-wins rule as
				// box items.
				if (slot < 0 || slot > 40 || slots.contains(slot)) {
					continue;
				}
				try {
					ItemStack stack = ItemStack.parseOptional(provider, row.getCompound("stack"));
					if (!stack.isEmpty()) {
						CompoundTag saved = new CompoundTag();
						saved.putInt("slot", slot);
						saved.put("stack", stack.save(provider));
						clean.add(saved);
						slots.add(slot);
					}
				} catch (RuntimeException failure) {
					warning("旧死亡保留物品无法导入，跳过该槽位", failure);
				}
			}
		}
		return clean;
	}

	private static boolean spell(String id) { return !id.isEmpty() && ActiveSkillRegistry.contains(id); }
	private static String id(String value) {
		// Ids are trimmed, lowercased and then renamed. For example, " EDEN_DODGE:Dodge " becomes
		// "eden_dodge:dodge" and then "eden_power:dodge".
		String result = LegacySkillIds.current(value.trim().toLowerCase(Locale.ROOT));
		if (result.equals("phasing")) {
			result = "shifting_shadows";
		}
		if (result.startsWith("edenheal:")) {
			return "";
		}
		// Anything longer than 128 characters or holding characters outside this set collapses to
		// the empty string, which callers treat as rejected.
		return result.length() <= 128 && result.matches("[a-z0-9_.:/-]+") ? result : "";
	}
	/**
	 * Overlong strings become empty rather than being truncated, so `strings` drops them as blank.
	 */
	private static String text(String value) { return value.length() <= 512 ? value : ""; }
	private static Set<String> strings(CompoundTag tag, String key) {
		Set<String> result = new LinkedHashSet<>();
		for (Tag value : tag.getList(key, Tag.TAG_STRING)) {
			String text = text(value.getAsString());
			if (!text.isBlank()) {
				result.add(text);
			}
			// The cap counts distinct kept strings, not raw list entries, because duplicates
			// collapse in the set.
			if (result.size() >= LIMIT) {
				break;
			}
		}
		return result;
	}
	private static Set<String> ids(CompoundTag tag, String key, Predicate<String> allowed) {
		Set<String> result = new LinkedHashSet<>();
		for (String raw : strings(tag, key)) {
			String id = id(raw);
			if (!id.isEmpty() && allowed.test(id)) {
				result.add(id);
			}
		}
		return result;
	}
	private static Map<String, Integer> numbers(CompoundTag tag, int min, int max, Predicate<String> allowed) {
		Map<String, Integer> result = new LinkedHashMap<>();
		tag.getAllKeys().stream().limit(LIMIT).forEach(raw -> {
			String id = id(raw);
			// Only entries stored as int tags count, after the key is normalised and passes the
			// caller's filter.
			if (id.isEmpty() || !allowed.test(id) || !tag.contains(raw, Tag.TAG_INT)) {
				return;
			}
			int value = tag.getInt(raw);
			if (value >= min) {
				// Values are clamped to max. When two raw keys normalise to the same id, the
				// larger value is kept.
				result.merge(id, Math.min(max, value), Math::max);
			}
		});
		return result;
	}
	private static CompoundTag numberTag(Map<String, Integer> values, Predicate<String> allowed) {
		CompoundTag result = new CompoundTag();
		values.forEach((id, value) -> {
			if (allowed.test(id)) {
				result.putInt(id, value);
			}
		});
		return result;
	}
	private static ListTag list(Collection<String> values) {
		ListTag result = new ListTag();
		values.forEach(value -> result.add(StringTag.valueOf(value)));
		return result;
	}
	private static int nonnegative(int value) { return Math.max(0, value); }
	/**
	 * NaN and infinities become 0, and negatives are raised to 0.
	 */
	private static float finite(float value) { return Float.isFinite(value) ? Math.max(0.0F, value) : 0.0F; }
	private static void warning(String message, RuntimeException failure) {
		System.getLogger(LegacyPlayerMigration.class.getName()).log(System.Logger.Level.WARNING, message, failure);
	}
}
