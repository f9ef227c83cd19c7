/*
 * Per-player attachment holding slot marks (backpack indices, curio keys, box keys), a set of
 * filled slots, hotbar item memory and the pending death inventory. Mutators that change marks,
 * memory or the death list call invalidate to raise a version counter that readers compare. Codec
 * writes through SmallStateFormat and reads strictly, throwing on bad data. deserializeNBT decodes
 * into a separate instance before copying anything, so a throwing read leaves current state as it
 * was.
 */
package com.dalbenia.edenpower.impl.keepsakelock;

import com.dalbenia.edenpower.impl.persistence.SmallStateFormat;
import com.dalbenia.edenpower.impl.server.attachments.KeepsakeSlotStorage;
import com.dalbenia.edenpower.inventory.KeepsakeSlots;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * 念珠状态容器：槽位标记、Hotbar 类型记忆、死亡保留物与版本号。
 *
 * <p>版本号在每次状态变化时递增。
 */
public final class KeepsakeData implements INBTSerializable<CompoundTag> {
	private final KeepsakeSlots marks = new KeepsakeSlots();
	/**
	 * Backpack slots noted as filled; Codec never writes it, replace and deserialize clear it, and
	 * changing it alone does not raise the version.
	 */
	private final Set<Integer> filled = new HashSet<>();
	private final KeepsakeHotbarMemory memory = new KeepsakeHotbarMemory();
	private ListTag deathInventory = new ListTag();
	/**
	 * Runtime counter only: Codec does not write it, and each new instance starts at 0.
	 */
	private int version;

	public int getKeepsakeVersion() {
		return version;
	}

	public void invalidate() {
		version++;
	}

	public List<Integer> getKeepsakeSlots() {
		return marks.snapshot().inventory();
	}
	public List<String> getKeepsakeCurioSlots() {
		return marks.snapshot().curios();
	}
	public List<String> getKeepsakeBoxSlots() {
		return marks.snapshot().boxes();
	}
	public boolean isKeepsakeSlot(int slot) {
		return marks.inventory(slot);
	}
	public boolean isKeepsakeCurioSlot(String key) {
		return marks.curio(key);
	}
	public boolean isKeepsakeBoxSlot(String key) {
		return marks.box(key);
	}
	public int getKeepsakeSlotCount() {
		KeepsakeSlots.Snapshot s = marks.snapshot();
		// Counts marks of all three kinds, whether or not they lie within any capacity.
		return s.inventory().size() + s.curios().size() + s.boxes().size();
	}

	public void addKeepsakeSlot(int slot) {
		if (marks.addInventory(slot))
			invalidate();
	}

	public void removeKeepsakeSlot(int slot) {
		// The hotbar memory and the filled record are dropped only when a mark was actually
		// removed.
		if (marks.removeInventory(slot)) {
			memory.forget(slot);
			filled.remove(slot);
			invalidate();
		}
	}

	/** 整体替换背包标记，并清理失效的类型记忆与填充记录。 */
	public void replaceKeepsakeSlots(Collection<Integer> values) {
		KeepsakeSlots.Snapshot before = marks.snapshot();
		// Clears backpack marks but keeps curio and box marks, then re-adds each value through
		// addKeepsakeSlot so KeepsakeSlots applies its own checks one by one; memory.retain then
		// drops types of slots no longer marked, and the version rises even when the set is
		// unchanged.
		marks.restore(new KeepsakeSlots.Snapshot(List.of(), before.curios(), before.boxes()));
		values.forEach(this::addKeepsakeSlot);
		filled.clear();
		memory.retain(getKeepsakeSlots());
		invalidate();
	}

	public void addKeepsakeCurioSlot(String key) {
		if (marks.addCurio(key))
			invalidate();
	}
	public void removeKeepsakeCurioSlot(String key) {
		if (marks.removeCurio(key))
			invalidate();
	}
	public void replaceKeepsakeCurioSlots(Collection<String> values) {
		KeepsakeSlots.Snapshot before = marks.snapshot();
		marks.restore(new KeepsakeSlots.Snapshot(before.inventory(), List.of(), before.boxes()));
		values.forEach(this::addKeepsakeCurioSlot);
		invalidate();
	}

	public void addKeepsakeBoxSlot(String key) {
		if (marks.addBox(key))
			invalidate();
	}
	public void removeKeepsakeBoxSlot(String key) {
		if (marks.removeBox(key))
			invalidate();
	}
	public void replaceKeepsakeBoxSlots(Collection<String> values) {
		KeepsakeSlots.Snapshot before = marks.snapshot();
		marks.restore(new KeepsakeSlots.Snapshot(before.inventory(), before.curios(), List.of()));
		// Unlike the other two replace methods, a null collection here simply leaves box marks
		// empty.
		if (values != null)
			values.forEach(this::addKeepsakeBoxSlot);
		invalidate();
	}

	public Map<Integer, String> getKeepsakeHotbarItems() {
		return memory.snapshot();
	}
	public String getKeepsakeHotbarItem(int slot) {
		return memory.item(slot);
	}

	public boolean rememberKeepsakeHotbarItem(int slot, String id) {
		// The slot must be marked first; the memory then requires a hotbar slot 0..8 and a valid
		// id that differs from the stored one, and the version rises only when something is
		// stored.
		boolean remembered = marks.inventory(slot) && memory.remember(slot, id);
		if (remembered)
			invalidate();
		return remembered;
	}

	/** 该槽位是否已记为已填充。 */
	public boolean isFilledKeepsakeSlot(int slot) {
		return filled.contains(slot);
	}

	/** 把背包槽 0..40 记为已填充；越界忽略。 */
	public void noteFilledKeepsakeSlot(int slot) {
		// Same 0..40 range as DeathSlotOrigin.MAX_INVENTORY_SLOT.
		if (slot >= 0 && slot <= 40)
			filled.add(slot);
	}

	public void forgetFilledKeepsakeSlot(int slot) {
		filled.remove(slot);
	}

	public ListTag deathInventory() {
		// Copies on the way out and in, so edits to a returned or passed list never reach the held
		// one.
		return deathInventory.copy();
	}
	public void deathInventory(ListTag saved) {
		deathInventory = saved == null ? new ListTag() : saved.copy();
		invalidate();
	}
	public ListTag takeDeathInventory() {
		// Hands out the pending list and leaves an empty one behind, raising the version.
		ListTag result = deathInventory.copy();
		deathInventory = new ListTag();
		invalidate();
		return result;
	}

	@Override
	public CompoundTag serializeNBT(HolderLookup.Provider provider) {
		return Codec.write(this);
	}

	@Override
	public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
		KeepsakeData decoded = Codec.read(tag);
		// 只写入已成功解码的镜像，失败时旧运行期状态保持不变。
		marks.restore(decoded.marks.snapshot());
		// Memory goes through an intermediate tag so read filters it again against the marks just
		// restored.
		CompoundTag persistedTypes = new CompoundTag();
		decoded.memory.write(persistedTypes, "types");
		memory.read(persistedTypes, "types", getKeepsakeSlots());
		deathInventory = decoded.deathInventory.copy();
		filled.clear();
		invalidate();
	}

	/**
	 * 持久化编解码；读取时严格校验，非法数据直接抛出异常。
	 */
	public static final class Codec {
		private static CompoundTag body(KeepsakeData data) {
			CompoundTag tag = new CompoundTag();
			KeepsakeSlots.Snapshot marks = data.marks.snapshot();
			KeepsakeSlotStorage.write(tag, "inventory", marks.inventory());
			KeepsakeSlotStorage.writeCurios(tag, "curios", marks.curios());
			KeepsakeSlotStorage.writeBoxes(tag, "boxes", marks.boxes());
			data.memory.write(tag, "types");
			tag.put("death_inventory", data.deathInventory.copy());
			return tag;
		}

		public static CompoundTag write(KeepsakeData data) {
			return SmallStateFormat.wrap("keepsake", body(data));
		}

		public static KeepsakeData read(CompoundTag encoded) {
			CompoundTag tag = SmallStateFormat.read("keepsake", encoded, body(new KeepsakeData()));
			SmallStateFormat.stringList(tag, "curios");
			SmallStateFormat.stringList(tag, "boxes");
			List<Integer> inventory = Arrays.stream(tag.getIntArray("inventory")).boxed().toList();
			List<String> curios = new ArrayList<>();
			List<String> boxes = new ArrayList<>();
			for (Tag entry : tag.getList("curios", Tag.TAG_STRING))
				curios.add(entry.getAsString());
			for (Tag entry : tag.getList("boxes", Tag.TAG_STRING))
				boxes.add(entry.getAsString());
			KeepsakeData data = new KeepsakeData();
			data.marks.restore(new KeepsakeSlots.Snapshot(inventory, curios, boxes));
			ListTag pending = tag.getList("death_inventory", Tag.TAG_COMPOUND);
			// At most 41 rows, one per slot 0..40; the loop then rejects extra or mistyped fields,
			// slots outside 0..40, repeated slots and empty stacks.
			if (pending.size() > 41)
				throw new IllegalArgumentException("死亡保留物品超出背包槽位预算");
			Set<Integer> seenSlots = new HashSet<>();
			for (Tag entry : pending) {
				CompoundTag row = (CompoundTag) entry;
				SmallStateFormat.exactKeys(row, Set.of("slot", "stack"));
				if (!row.contains("slot", Tag.TAG_INT) || !row.contains("stack", Tag.TAG_COMPOUND))
					throw new IllegalArgumentException("死亡保留物品字段类型非法");
				int slot = row.getInt("slot");
				if (slot < 0 || slot > 40 || !seenSlots.add(slot) || row.getCompound("stack").isEmpty())
					throw new IllegalArgumentException("死亡保留物品槽位或物品非法");
			}
			data.deathInventory = pending.copy();
			CompoundTag types = tag.getCompound("types");
			for (String key : types.getAllKeys()) {
				int slot;
				try {
					slot = Integer.parseInt(key);
				} catch (NumberFormatException bad) {
					throw new IllegalArgumentException("保命类型槽地址非法", bad);
				}
				// The key must be canonical decimal ("03" parses to 3 but fails the round trip),
				// the slot must be marked, and the value must be a string the memory accepts;
				// otherwise the whole read throws.
				if (!Integer.toString(slot).equals(key) || !data.marks.inventory(slot)
						|| !types.contains(key, Tag.TAG_STRING)
						|| !data.memory.remember(slot, types.getString(key)))
					throw new IllegalArgumentException("保命类型记忆非法或未绑定：" + key);
			}
			return data;
		}
	}

	public static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister
			.create(NeoForgeRegistries.ATTACHMENT_TYPES, "eden_power");
	/**
	 * Each holder gets its attachment from KeepsakeData::new, so it starts with no marks and
	 * version 0.
	 */
	public static final Supplier<AttachmentType<KeepsakeData>> DATA = TYPES.register("keepsake",
			() -> AttachmentType.builder(KeepsakeData::new).build());
}
