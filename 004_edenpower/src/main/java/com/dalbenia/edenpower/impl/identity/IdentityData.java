/*
 * Holds one identity state per attached holder and persists it as NBT. Each game-facing method
 * forwards to an IdentityState whose clock is the system time in milliseconds. serializeNBT
 * snapshots that state and passes it to Codec.write. deserializeNBT decodes with Codec.read and
 * only then restores it. Codec writes schema 2, which nests benefits inside the identity body, and
 * reads both schema 2 and schema 1, a layout without benefits in which benefits start empty. DATA
 * registers the type as an attachment named identity in the eden_power namespace.
 */
package com.dalbenia.edenpower.impl.identity;

import com.dalbenia.edenpower.identity.BenefitState;
import com.dalbenia.edenpower.identity.IdentityState;
import com.dalbenia.edenpower.impl.persistence.SmallStateFormat;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class IdentityData implements INBTSerializable<CompoundTag> {
	private final IdentityState state = new IdentityState(System::currentTimeMillis);

	/**
	 * The accessors below add no checks of their own. Validation and storage belong to the wrapped
	 * IdentityState.
	 */
	public BenefitState benefits() {
		return state.benefits();
	}

	public String getProfession() {
		return state.getProfession();
	}

	public void setProfession(String value) {
		state.setProfession(value);
	}

	public boolean recordJournalEntry(String journal, String id) {
		// The overload without details records the entry with an empty details list.
		return recordJournalEntry(journal, id, java.util.List.of());
	}

	public boolean recordJournalEntry(String journal, String id, java.util.List<String> details) {
		return state.recordJournalEntry(journal, id, details);
	}

	public int getJournalCount(String id) {
		return state.getJournalCount(id);
	}

	public java.util.Map<String, java.util.List<String>> getProfessionJournals() {
		return state.getProfessionJournals();
	}

	public java.util.Map<String, java.util.Map<String, Long>> getProfessionJournalTimes() {
		return state.getProfessionJournalTimes();
	}

	public java.util.Map<String, java.util.Map<String, java.util.List<String>>> getProfessionJournalDetails() {
		return state.getProfessionJournalDetails();
	}

	public int getProfessionProficiency(String id) {
		return state.getProfessionProficiency(id);
	}

	public int addProfessionProficiency(String id, int amount) {
		return state.addProfessionProficiency(id, amount);
	}

	public java.util.Map<String, Integer> getProfessionProficiencyMap() {
		return state.getProfessionProficiencyMap();
	}

	public float getMageManaProgress() {
		return state.getMageManaProgress();
	}

	public float addMageManaProgress(float value) {
		return state.addMageManaProgress(value);
	}

	public void setMageManaProgress(float value) {
		state.setMageManaProgress(value);
	}

	public int getMageKnownSpellCount() {
		return state.getMageKnownSpellCount();
	}

	public boolean discoverMageSpell(String id) {
		return state.discoverMageSpell(id);
	}

	public List<String> getMageKnownSpells() {
		return state.getMageKnownSpells();
	}

	@Override
	public CompoundTag serializeNBT(HolderLookup.Provider provider) {
		return Codec.write(state.snapshot());
	}

	@Override
	public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
		// Decoding finishes before restore runs, so a tag that read rejects throws without
		// changing this holder's state.
		state.restore(Codec.read(tag));
	}

	public static final class Codec {
		/**
		 * Lays out the identity fields except benefits. Each journal id maps to a list of
		 * compounds holding an entry id, a long time and a string list of details.
		 */
		private static CompoundTag body(IdentityState.Snapshot data) {
			CompoundTag tag = new CompoundTag();
			tag.putString("selected", data.profession());
			tag.putFloat("mana_remainder", data.manaRemainder());
			CompoundTag points = new CompoundTag();
			data.proficiency().forEach(points::putInt);
			tag.put("proficiency", points);
			ListTag known = new ListTag();
			data.knownSpells().forEach(id -> known.add(StringTag.valueOf(id)));
			tag.put("known_spells", known);
			CompoundTag journals = new CompoundTag();
			data.journals().forEach((id, entries) -> {
				ListTag list = new ListTag();
				entries.forEach((key, value) -> {
					CompoundTag entry = new CompoundTag();
					entry.putString("id", key);
					entry.putLong("time", value.time());
					ListTag details = new ListTag();
					value.details().forEach(item -> details.add(StringTag.valueOf(item)));
					entry.put("details", details);
					list.add(entry);
				});
				journals.put(id, list);
			});
			tag.put("journals", journals);
			return tag;
		}

		public static CompoundTag write(IdentityState.Snapshot data) {
			// Benefits are added after the body, and then the whole payload is wrapped. The schema
			// is set to 2 afterwards, on the wrapped tag.
			CompoundTag payload = body(data);
			payload.put("benefits", BenefitCodec.write(data.benefits()));
			CompoundTag encoded = SmallStateFormat.wrap("identity", payload);
			encoded.putInt("schema", 2);
			return encoded;
		}

		public static IdentityState.Snapshot read(CompoundTag tag) {
			SmallStateFormat.validateBudget(tag);
			// Only schema 1 and 2 are accepted. A missing or non-int schema fails the same way as
			// an unknown one.
			if (!tag.contains("schema", Tag.TAG_INT) || tag.getInt("schema") != 1 && tag.getInt("schema") != 2)
				throw new IllegalArgumentException("不支持的身份格式版本");
			// Benefits stay empty for schema 1, which has no benefits key.
			BenefitState.Snapshot benefits = BenefitState.Snapshot.empty();
			CompoundTag body = tag;
			// For schema 2, read expects exactly schema, domain and state at the top level, and a
			// state with exactly the six body keys. Benefits are decoded separately by
			// BenefitCodec.
			if (tag.getInt("schema") == 2) {
				SmallStateFormat.exactKeys(tag, java.util.Set.of("schema", "domain", "state"));
				if (!tag.contains("state", Tag.TAG_COMPOUND))
					throw new IllegalArgumentException("身份状态缺失");
				CompoundTag state = tag.getCompound("state");
				SmallStateFormat.exactKeys(state, java.util.Set.of("selected", "mana_remainder", "proficiency",
						"known_spells", "journals", "benefits"));
				if (!state.contains("benefits", Tag.TAG_COMPOUND))
					throw new IllegalArgumentException("福利状态缺失");
				benefits = BenefitCodec.read(state.getCompound("benefits"));
				// Works on a copy relabelled as schema 1 with benefits removed, so the shared
				// schema-1 path below sees the layout it expects.
				body = tag.copy();
				body.putInt("schema", 1);
				body.getCompound("state").remove("benefits");
			}
			// The body of an empty state, with time 0, is passed as the template for
			// SmallStateFormat.read.
			body = SmallStateFormat.read("identity", body, body(new IdentityState(() -> 0L).snapshot()));
			SmallStateFormat.nonnegative(body, "mana_remainder");
			java.util.Map<String, Integer> proficiency = new java.util.HashMap<>();
			CompoundTag points = body.getCompound("proficiency");
			// Every proficiency value must be an int of at least 0. For example, a stored -1
			// throws.
			for (String id : points.getAllKeys()) {
				if (!points.contains(id, Tag.TAG_INT) || points.getInt(id) < 0)
					throw new IllegalArgumentException("身份熟练度非法");
				proficiency.put(id, points.getInt(id));
			}
			SmallStateFormat.stringList(body, "known_spells");
			List<String> knownSpells = new java.util.ArrayList<>();
			for (Tag value : body.getList("known_spells", Tag.TAG_STRING)) {
				knownSpells.add(value.getAsString());
			}
			java.util.Map<String, java.util.Map<String, IdentityState.JournalEntry>> decoded = new java.util.LinkedHashMap<>();
			CompoundTag journals = body.getCompound("journals");
			for (String id : journals.getAllKeys()) {
				// A journal id may hold an empty list. A non-empty list must contain compounds
				// only.
				if (!(journals.get(id) instanceof ListTag list)
						|| !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND)
					throw new IllegalArgumentException("身份见闻格式错误");
				java.util.LinkedHashMap<String, IdentityState.JournalEntry> entries = new java.util.LinkedHashMap<>();
				for (var element : list) {
					CompoundTag entry = (CompoundTag) element;
					SmallStateFormat.exactKeys(entry, java.util.Set.of("id", "time", "details"));
					// Each entry needs a non-blank string id and a long time, and it must not have
					// any other keys.
					if (!entry.contains("id", Tag.TAG_STRING) || entry.getString("id").isBlank()
							|| !entry.contains("time", Tag.TAG_LONG))
						throw new IllegalArgumentException("身份见闻字段缺失");
					SmallStateFormat.stringList(entry, "details");
					List<String> details = new java.util.ArrayList<>();
					for (Tag value : entry.getList("details", Tag.TAG_STRING)) {
						details.add(value.getAsString());
					}
					// putIfAbsent detects a repeated entry id within one journal, and that throws.
					// LinkedHashMap keeps the stored order.
					if (entries.putIfAbsent(entry.getString("id"),
							new IdentityState.JournalEntry(entry.getLong("time"), details)) != null)
						throw new IllegalArgumentException("身份见闻重复");
				}
				decoded.put(id, entries);
			}
			return new IdentityState.Snapshot(body.getString("selected"),
					decoded, proficiency, knownSpells,
					body.getFloat("mana_remainder"), benefits);
		}
	}

	public static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "eden_power");
	public static final Supplier<AttachmentType<IdentityData>> DATA = TYPES.register("identity",
			() -> AttachmentType.builder(IdentityData::new).build());
}
