/*
 * Answers whether a player's slot carries a keepsake mark that is in force. On the server the
 * snapshot comes from KeepsakeData and KeepsakeEffect, is empty while protection is inactive, and
 * is cached per player by game tick and data version. On the client it comes from the supplier
 * given to setClientSnapshot. Marks beyond capacity do not count: backpack marks by their position
 * in the list, curio marks through KeepsakeMarkRules.
 */
package com.dalbenia.edenpower.impl.keepsakelock;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.server.compat.CuriosCompat;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.KeepsakeEffect;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;

/**
 * 客户端/服务端共享的念珠标记快照。
 *
 * <p>服务端直接读取玩家附件；客户端由外部设置的提供者返回数据。</p>
 */
public final class KeepsakeLockState {
	public record Snapshot(List<Integer> inventory, List<String> curios, int capacity) {
	}

	/**
	 * Until a provider is set, the client sees no marks, capacity 0 and no hotbar items.
	 */
	private static Supplier<Snapshot> clientSnapshot = () -> new Snapshot(List.of(), List.of(),
			0);
	private static Supplier<Map<Integer, String>> clientHotbarItems = Map::of;

	public static void setClientHotbarItems(Supplier<Map<Integer, String>> provider) {
		clientHotbarItems = provider;
	}

	public static String rememberedItem(Player player, int slot) {
		if (!KeepsakeHotbarMemory.isHotbar(slot))
			return "";
		if (player instanceof ServerPlayer sp)
			return sp.getData(KeepsakeData.DATA).getKeepsakeHotbarItem(slot);
		return clientHotbarItems.get().getOrDefault(slot, "");
	}

	private KeepsakeLockState() {
	}

	public static void setClientSnapshot(Supplier<Snapshot> provider) {
		clientSnapshot = provider;
	}

	private record CachedSnapshot(Snapshot data, long tick, int version) {
	}

	/**
	 * A WeakHashMap, so a cached entry does not keep a player object reachable.
	 */
	private static final RuntimeScope.Key<Map<ServerPlayer, CachedSnapshot>> SERVER_SNAPSHOTS = new RuntimeScope.Key<>(
			WeakHashMap::new, Map::clear);

	/**
	 * 服务端快照只在游戏刻或持久版本变化时重建，客户端读取同步副本。
	 */
	private static Snapshot snapshot(Player player) {
		if (player instanceof ServerPlayer sp) {
			KeepsakeData data = sp.getData(KeepsakeData.DATA);
			long tick = sp.level().getGameTime();
			int version = data.getKeepsakeVersion();
			Map<ServerPlayer, CachedSnapshot> serverSnapshots = SpellRuntime.get(sp, SERVER_SNAPSHOTS);
			CachedSnapshot cached = serverSnapshots.get(sp);
			// The cache is reused only within the same game tick and an unchanged data version;
			// either changing forces a rebuild.
			if (cached != null && cached.tick() == tick && cached.version() == version)
				return cached.data();
			Snapshot fresh;
			// Inactive protection gives capacity 0, so isMarked and curio checks return false for
			// every slot.
			if (!KeepsakeEffect.isProtectionActive(sp))
				fresh = new Snapshot(List.of(), List.of(), 0);
			else
				fresh = new Snapshot(KeepsakeEffect.effectiveInventoryMarks(sp, data),
						KeepsakeEffect.effectiveCurioMarks(sp, data), KeepsakeEffect.capacityFor(sp));
			serverSnapshots.put(sp, new CachedSnapshot(fresh, tick, version));
			return fresh;
		}
		return clientSnapshot.get();
	}

	/** 只把玩家自己的背包槽视为念珠候选；其它容器返回 -1。 */
	public static int resolveSlot(Slot slot, Player player) {
		if (slot == null || player == null)
			return -1;
		// The reference check makes another player's inventory shown in a menu return -1.
		if (slot.container instanceof Inventory inventory && inventory.player == player)
			return inventoryIndexOf(slot);
		return -1;
	}

	public static int inventoryIndexOf(Slot slot) {
		return slot == null ? -1 : slot.getSlotIndex();
	}
	public static boolean isMarkedSlot(Slot slot, Player player) {
		if (slot == null || player == null)
			return false;
		if (slot.container instanceof Inventory inventory && inventory.player == player)
			return isMarked(player, inventoryIndexOf(slot));
		String curio = CuriosCompat.slotKey(slot);
		if (curio == null)
			return false;
		Snapshot s = snapshot(player);
		// Which curio marks are active depends on how many backpack marks exist, so that count is
		// passed along with capacity.
		return KeepsakeMarkRules.activeCurioSlots(s.curios(), s.inventory().size(), s.capacity()).contains(curio);
	}

	/** 仅返回位于 capacity 范围内的背包槽标记；超出容量的标记不生效。 */
	public static boolean isMarked(Player player, int slot) {
		if (player == null || slot < 0 || slot > 40)
			return false;
		Snapshot s = snapshot(player);
		// Example: inventory [5, 12, 3] with capacity 2 marks slots 5 and 12, while slot 3 sits at
		// index 2 and is not marked.
		int index = s.inventory().indexOf(slot);
		return index >= 0 && index < s.capacity();
	}
}
