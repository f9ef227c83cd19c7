/*
 * Remembers the item registry name stored for hotbar slots 0 to 8, in a sorted map. Every change
 * nulls view, so snapshot builds a new immutable copy only on its next call. write stores slots
 * under decimal string keys. read reloads only allowed slots through remember, so the same
 * validation applies.
 */
package com.dalbenia.edenpower.impl.keepsakelock;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * 保命快捷位的物品类型记忆。
 *
 * <p>只记录物品登记名。</p>
 */
public final class KeepsakeHotbarMemory {
	private final Map<Integer, String> items = new TreeMap<>();
	private Map<Integer, String> view;

	public static boolean isHotbar(int slot) {
		return slot >= 0 && slot < 9;
	}

	public String item(int slot) {
		// An unremembered slot yields an empty string, not null.
		return items.getOrDefault(slot, "");
	}

	public boolean remember(int slot, String item) {
		// Storing the same item again returns false, so callers raise versions only on a real
		// change.
		if (!isHotbar(slot) || !validItem(item) || item.equals(items.get(slot)))
			return false;
		items.put(slot, item);
		view = null;
		return true;
	}

	public void forget(int slot) {
		if (items.remove(slot) != null)
			view = null;
	}

	public void retain(Collection<Integer> allowed) {
		if (items.keySet().removeIf(slot -> !allowed.contains(slot)))
			view = null;
	}

	public Map<Integer, String> snapshot() {
		if (view == null)
			view = Map.copyOf(items);
		return view;
	}

	public void write(CompoundTag root, String key) {
		CompoundTag tag = new CompoundTag();
		items.forEach((slot, item) -> tag.putString(Integer.toString(slot), item));
		root.put(key, tag);
	}

	public void read(CompoundTag root, String key, Collection<Integer> allowed) {
		items.clear();
		view = null;
		CompoundTag tag = root.getCompound(key);
		// Only keys 0..8 are scanned; other or disallowed keys are ignored silently here, whereas
		// Codec.read throws on them.
		for (int slot = 0; slot < 9; slot++) {
			String number = Integer.toString(slot);
			if (allowed.contains(slot) && tag.contains(number, Tag.TAG_STRING))
				remember(slot, tag.getString(number));
		}
	}

	private static boolean validItem(String item) {
		// The id is at most 256 characters and must contain a colon, so "stone" fails. It must not
		// be "minecraft:air" and must parse as a ResourceLocation.
		return item != null && item.length() <= 256 && item.contains(":") && !item.equals("minecraft:air")
				&& ResourceLocation.tryParse(item) != null;
	}
}
