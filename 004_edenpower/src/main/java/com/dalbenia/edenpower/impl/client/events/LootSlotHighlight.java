/*
 * Keeps a set of container slots glowing gold in whatever container screen is rendering, until the
 * player moves the items away or the window changes. apply records the request against a window
 * id: it is held as pending while only the player's inventory is open, or snapshotted at once if
 * that window is already the open menu. Each foreground render promotes a pending request when the
 * menu matches, drops slots whose stack no longer matches its snapshot, and paints the rest with a
 * pulsing alpha. All state is static, so only one highlight request exists at a time.
 */
package com.dalbenia.edenpower.impl.client.events;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ContainerScreenEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * 容器槽位高亮：在任意 AbstractContainerScreen 中，把给定窗口的若干槽位持续画成呼吸发光的金色，便于取物。
 *
 * <p>{@link #apply} 记入期望态（窗口 id + 槽位及其物品快照），{@link #onRenderForeground} 在每帧前景阶段绘制。
 * 收敛出口：
 * <ul>
 *   <li>显式调用 → {@link #clear}</li>
 *   <li>槽内物品与快照不再一致 → 该槽在渲染时移除，全部移除后清空</li>
 *   <li>菜单换成别的窗口 / 关闭当前窗口 → {@link #onRenderForeground} / {@link #onScreenClosing} 清空</li>
 * </ul>
 */
public final class LootSlotHighlight {

	/** 发光主色（微暖的金）。 */
	private static final int GOLD = 0xD6AD55;
	/** 呼吸周期（毫秒）。 */
	private static final long BREATH_PERIOD_MS = 1400L;
	/** 呼吸亮度下限 / 上限（金色填充叠加的 alpha）。 */
	private static final float BREATH_MIN = 0.30f, BREATH_MAX = 0.70f;

	private LootSlotHighlight() {}

	/** 当前生效期望态的容器窗口 id；-1 = 无期望。 */
	private static int windowId = -1;
	/** 期望槽位 → 进入时的物品快照，供判断目标是否仍在原位；空 = 无期望。 */
	private static final Map<Integer, ItemStack> expected = new LinkedHashMap<>();
	/** 待定期望态：仅当渲染时的菜单与它同窗口时才提升为生效（见 {@link #apply}）。 */
	private static int pendingWindowId = -1;
	/**
	 * Immutable copy of the slots waiting for their window; it is null whenever pendingWindowId is
	 * -1, since every path that resets one also resets the other.
	 */
	private static List<Integer> pendingSlots;

	/**
	 * 应用一次槽位高亮：非空槽 → 发光；空 / null → 清除。
	 *
	 * <p>期望态严格按「菜单 id == 该期望自己的窗口 id」绑定：
	 * <ul>
	 *   <li>当前没有容器菜单（无菜单或仍是背包）：只保留这一份待定期望，新的顶掉旧的，等菜单出现后再提升；</li>
	 *   <li>当前即该期望的窗口：提升为当前；</li>
	 *   <li>当前是别的窗口：清空全部期望。</li>
	 * </ul>
	 */
	public static void apply(int playerWindowId, List<Integer> slots) {
		// A null or empty list cancels both the active and the pending request.
		if (slots == null || slots.isEmpty()) {
			clear();
			return;
		}
		var player = Minecraft.getInstance().player;
		var menu = player == null ? null : player.containerMenu;
		// A null player yields a null menu, so the second test never dereferences player. A queued
		// request also discards any active highlight and replaces an older queued one.
		if (menu == null || menu == player.inventoryMenu) {
			// 还停在背包（容器没开出来）：期望排队等菜单；只留这一份待定（新的顶掉旧的）
			expected.clear();
			windowId = -1;
			pendingWindowId = playerWindowId;
			pendingSlots = List.copyOf(slots);
			return;
		}
		if (menu.containerId != playerWindowId) {
			// 当前是别的窗口：整体丢弃
			clear();
			return;
		}
		promote(menu, playerWindowId, slots);
	}

	/** 把期望槽位相对当前菜单记入期望态，并收敛待定。越界的槽位忽略。 */
	private static void promote(AbstractContainerMenu menu, int playerWindowId, List<Integer> slots) {
		expected.clear();
		for (int s : slots) {
			// The stack is copied so the snapshot stays fixed if the slot's stack is later changed
			// in place; repeated indices collapse into one map entry.
			if (s >= 0 && s < menu.slots.size()) expected.put(s, menu.slots.get(s).getItem().copy());
		}
		pendingWindowId = -1;
		pendingSlots = null;
		// If every index was out of range, windowId stays -1 and nothing is drawn.
		windowId = expected.isEmpty() ? -1 : playerWindowId;
	}

	/** 清除发光。 */
	public static void clear() {
		windowId = -1;
		pendingWindowId = -1;
		pendingSlots = null;
		expected.clear();
	}

	// ---- 渲染：每帧在容器前景画呼吸金色高亮 ----

	@SubscribeEvent
	public static void onRenderForeground(ContainerScreenEvent.Render.Foreground event) {
		var menu = event.getContainerScreen().getMenu();
		// 菜单就绪即在此提升待定期望
		if (windowId < 0 && pendingWindowId >= 0) {
			if (menu.containerId == pendingWindowId && pendingSlots != null) promote(menu, pendingWindowId, pendingSlots);
			else { pendingWindowId = -1; pendingSlots = null; }  // 菜单非目标窗口：待定作废
		}
		// 严格按菜单 id 绑定期望：期望只属于创建它时那一份菜单
		if (windowId < 0 || expected.isEmpty()) return;
		if (menu.containerId != windowId) { clear(); return; }
		// 目标仍在原位则继续照亮：取走 / 挪走 / 换掉都会让它消失
		expected.entrySet().removeIf(e -> !stillThere(menu, e.getKey(), e.getValue()));
		if (expected.isEmpty()) { clear(); return; }

		// The phase runs 0 to 1 over 1400 ms; at phase 0 the sine is 0, giving alpha 0.30 + 0.40 ×
		// 0.5 = 0.50, and at 350 ms (phase 0.25) it peaks at 0.70.
		float phase = (System.currentTimeMillis() % BREATH_PERIOD_MS) / (float) BREATH_PERIOD_MS;
		float alpha = BREATH_MIN + (BREATH_MAX - BREATH_MIN) * (0.5f + 0.5f * Mth.sin(phase * Mth.TWO_PI));

		var gg = event.getGuiGraphics();
		for (int s : expected.keySet()) {
			// The index is in range here because stillThere has already removed out-of-range
			// entries.
			var slot = menu.slots.get(s);
			drawHighlight(gg, slot.x, slot.y, alpha);
		}
	}

	/** 目标槽是否仍是进入时那份物品（按物品 + 数量 + 组件比对）。槽位越界 → 视为消失。 */
	private static boolean stillThere(AbstractContainerMenu menu, int slot, ItemStack snapshot) {
		if (slot < 0 || slot >= menu.slots.size()) return false;
		return ItemStack.matches(menu.slots.get(slot).getItem(), snapshot);
	}

	// ---- 容器生命周期：关闭当前窗口即清除 ----

	@SubscribeEvent
	public static void onScreenClosing(ScreenEvent.Closing event) {
		if (event.getScreen() instanceof AbstractContainerScreen<?> acs
				&& acs.getMenu().containerId == windowId) {
			clear();
		}
	}

	/** 在槽上铺一层 16×16 的金色填充，透明度随 {@code alpha} 呼吸。 */
	private static void drawHighlight(GuiGraphics gg, int x, int y, float alpha) {
		// Alpha 0.5 gives a = 127 (0x7F), which is placed in the top byte above the RGB gold.
		int a = Mth.clamp((int) (alpha * 255f), 0, 255);
		int color = (a << 24) | GOLD;
		int size = 16;
		gg.fill(RenderType.guiOverlay(), x, y, x + size, y + size, color);
	}
}
