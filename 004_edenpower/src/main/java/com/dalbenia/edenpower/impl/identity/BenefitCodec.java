/*
 * Converts a benefit snapshot to and from an NBT compound. write emits a fixed layout: schema 1,
 * time basis online_ticks, cooldowns, two sequence counters and a pending receipt. read accepts
 * only that exact layout and throws IllegalArgumentException on any missing, extra or mistyped
 * key. When there is no receipt, write stores an empty pending compound and read returns null for
 * it, so the pending key is always present. Both directions limit the encoded receipt to 262144
 * bytes. IdentityData.Codec calls both methods to nest benefits inside the identity record.
 */
package com.dalbenia.edenpower.impl.identity;

import com.dalbenia.edenpower.identity.BenefitState;
import com.dalbenia.edenpower.impl.persistence.SmallStateFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class BenefitCodec {
	private BenefitCodec() {
	}

	/**
	 * Builds a new tag on each call. The schema and time_basis values written here are the only
	 * ones read accepts, and the keys written match the exact set read checks.
	 */
	public static CompoundTag write(BenefitState.Snapshot state) {
		CompoundTag tag = new CompoundTag();
		tag.putInt("schema", 1);
		tag.putString("time_basis", "online_ticks");
		CompoundTag cooldowns = new CompoundTag();
		// Each cooldown becomes a child compound under its id that holds only remaining_ticks. For
		// example, id x with 1200 ticks gives cooldowns.x.remaining_ticks = 1200.
		state.cooldowns().forEach((id, ticks) -> {
			CompoundTag entry = new CompoundTag();
			entry.putLong("remaining_ticks", ticks);
			cooldowns.put(id, entry);
		});
		tag.put("cooldowns", cooldowns);
		tag.putLong("delivery_sequence", state.deliverySequence());
		tag.putLong("delivered_through", state.deliveredThrough());
		CompoundTag pending = new CompoundTag();
		// With no receipt, the pending compound stays empty, and read treats that as no receipt.
		if (state.pending() != null) {
			BenefitState.Receipt receipt = state.pending();
			pending.putLong("sequence", receipt.sequence());
			pending.putUUID("request_session", receipt.requestSession());
			pending.putLong("request_sequence", receipt.requestSequence());
			pending.putString("identity", receipt.identity());
			pending.putString("config_hash", receipt.configHash());
			// Phase and cooldown_after are not taken from the receipt. They are written as the
			// fixed values that read requires.
			pending.putString("phase", "PREPARED");
			pending.putLong("cooldown_after", 72000L);
			pending.putString("payload_digest", receipt.payloadDigest());
			ListTag changes = new ListTag();
			for (BenefitState.SlotChange change : receipt.slotChanges()) {
				CompoundTag slot = new CompoundTag();
				slot.putInt("slot", change.slot());
				slot.putByteArray("before", bytes(change.before()));
				slot.putByteArray("after", bytes(change.after()));
				changes.add(slot);
			}
			pending.put("slot_changes", changes);
			// Only the receipt counts toward this budget. read checks the same limit again, so an
			// oversized receipt is also refused when loading.
			if (pending.sizeInBytes() > 262144)
				throw new IllegalArgumentException("福利回执编码超预算");
		}
		tag.put("pending", pending);
		return tag;
	}

	public static BenefitState.Snapshot read(CompoundTag tag) {
		// Checks run in this order: the budget and exact key set first, then each top-level
		// field's NBT type, then the schema and time basis values.
		SmallStateFormat.validateBudget(tag);
		SmallStateFormat.exactKeys(tag, java.util.Set.of("schema", "time_basis", "cooldowns", "delivery_sequence",
				"delivered_through", "pending"));
		require(tag, "schema", Tag.TAG_INT);
		require(tag, "time_basis", Tag.TAG_STRING);
		require(tag, "cooldowns", Tag.TAG_COMPOUND);
		require(tag, "pending", Tag.TAG_COMPOUND);
		require(tag, "delivery_sequence", Tag.TAG_LONG);
		require(tag, "delivered_through", Tag.TAG_LONG);
		if (tag.getInt("schema") != 1 || !tag.getString("time_basis").equals("online_ticks"))
			throw new IllegalArgumentException("不支持的福利格式或时间单位");
		Map<String, Long> cooldowns = new HashMap<>();
		CompoundTag entries = tag.getCompound("cooldowns");
		// Each cooldown id must pass BenefitState.requireIdentity and map to a compound whose only
		// key is a long remaining_ticks. The tick values are not range-checked.
		for (String id : entries.getAllKeys()) {
			BenefitState.requireIdentity(id);
			require(entries, id, Tag.TAG_COMPOUND);
			CompoundTag entry = entries.getCompound(id);
			SmallStateFormat.exactKeys(entry, java.util.Set.of("remaining_ticks"));
			require(entry, "remaining_ticks", Tag.TAG_LONG);
			cooldowns.put(id, entry.getLong("remaining_ticks"));
		}
		CompoundTag p = tag.getCompound("pending");
		BenefitState.Receipt receipt = null;
		// A non-empty pending compound must be a complete receipt. A partly filled one is
		// rejected, not read as absent.
		if (!p.isEmpty()) {
			if (p.sizeInBytes() > 262144)
				throw new IllegalArgumentException("福利回执编码超预算");
			SmallStateFormat.exactKeys(p, java.util.Set.of("sequence", "request_session", "request_sequence", "identity",
					"config_hash", "phase", "cooldown_after", "slot_changes", "payload_digest"));
			for (String key : java.util.List.of("sequence", "request_sequence", "cooldown_after"))
				require(p, key, Tag.TAG_LONG);
			for (String key : java.util.List.of("identity", "config_hash", "phase", "payload_digest"))
				require(p, key, Tag.TAG_STRING);
			if (!p.hasUUID("request_session") || !p.getString("phase").equals("PREPARED")
					|| p.getLong("cooldown_after") != 72000L)
				throw new IllegalArgumentException("福利待交付头非法");
			// The slot list must be non-empty, must hold compounds, and may have at most 36
			// entries.
			if (!(p.get("slot_changes") instanceof ListTag list) || list.isEmpty()
					|| list.getElementType() != Tag.TAG_COMPOUND || list.size() > 36)
				throw new IllegalArgumentException("福利槽位列表非法");
			List<BenefitState.SlotChange> changes = new ArrayList<>();
			for (var element : list) {
				CompoundTag slot = (CompoundTag) element;
				SmallStateFormat.exactKeys(slot, java.util.Set.of("slot", "before", "after"));
				require(slot, "slot", Tag.TAG_INT);
				require(slot, "before", Tag.TAG_BYTE_ARRAY);
				require(slot, "after", Tag.TAG_BYTE_ARRAY);
				// Stored byte arrays are copied into new unmodifiable lists.
				changes.add(new BenefitState.SlotChange(slot.getInt("slot"), immutable(slot.getByteArray("before")),
						immutable(slot.getByteArray("after"))));
			}
			receipt = new BenefitState.Receipt(p.getLong("sequence"), p.getUUID("request_session"),
					p.getLong("request_sequence"), p.getString("identity"), p.getString("config_hash"), changes,
					p.getString("payload_digest"));
		}
		return new BenefitState.Snapshot(cooldowns, tag.getLong("delivery_sequence"), tag.getLong("delivered_through"),
				receipt);
	}

	/**
	 * Throws when the key is absent or holds a different NBT type, and names the field in the
	 * message.
	 */
	private static void require(CompoundTag tag, String field, int type) {
		if (!tag.contains(field, type))
			throw new IllegalArgumentException("福利字段类型错误：" + field);
	}

	private static byte[] bytes(List<Byte> values) {
		byte[] result = new byte[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = values.get(i);
		}
		return result;
	}

	private static List<Byte> immutable(byte[] values) {
		List<Byte> result = new ArrayList<>(values.length);
		for (byte value : values) {
			result.add(value);
		}
		return List.copyOf(result);
	}

}
