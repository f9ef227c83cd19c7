/*
 * Suppresses the loading screen shown while changing dimension: after arm, any
 * ReceivingLevelScreen that opens is cancelled until the client reaches the target dimension or
 * the 60-tick window runs out, whichever comes first.
 */
package com.dalbenia.edenpower.impl.client.events;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * 跨维传送时屏蔽加载过场：{@link #arm} 进入「等抵达目标维度」状态后，期间打开的 {@link ReceivingLevelScreen}
 * 一律取消（{@link ScreenEvent.Opening}）。抵达目标维度或超时后自清，避免异常卡屏。
 */
public final class SoulHomecomingTransitionScreen {

	private static final int WINDOW_TICKS = 60; // ~3s：超出未抵达则自清

	private static ResourceLocation pendingDimension = null;
	private static int ticksLeft = 0;

	private SoulHomecomingTransitionScreen() {}

	/** 进入「等抵达目标维度」状态。 */
	public static void arm(ResourceLocation target) {
		var mc = Minecraft.getInstance();
		if (mc.level == null || target == null) return;
		// Nothing is armed when the client has no level, no target is given, or the target is the
		// current dimension.
		if (mc.level.dimension().location().equals(target)) return; // 同维无跨维过场
		pendingDimension = target;
		ticksLeft = WINDOW_TICKS;
	}

	/** client tick：已抵达目标维度 → 撤下屏蔽状态；超时亦清。 */
	public static void tick() {
		// Disarmed state is ticksLeft <= 0; onScreenOpening checks the same condition.
		if (ticksLeft <= 0) return;
		var mc = Minecraft.getInstance();
		boolean arrived = mc.level != null && pendingDimension != null
				&& mc.level.dimension().location().equals(pendingDimension);
		// The counter only decrements on ticks where the player has not arrived; arriving clears
		// at once.
		if (arrived || --ticksLeft <= 0) clear();
	}

	public static void clear() {
		pendingDimension = null;
		ticksLeft = 0;
	}

	/** 拦截过场屏：加载屏在待抵达期内一律取消。 */
	@SubscribeEvent
	public static void onScreenOpening(ScreenEvent.Opening event) {
		if (ticksLeft <= 0) return;
		// Other screens open normally even while armed.
		if (event.getNewScreen() instanceof ReceivingLevelScreen) event.setCanceled(true);
	}
}
