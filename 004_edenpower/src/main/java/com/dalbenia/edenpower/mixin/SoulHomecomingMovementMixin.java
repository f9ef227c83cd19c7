/*
 * Runs at the start of the local player's aiStep and, only while SoulHomecomingBeltClient reports
 * channeling, passes the player's input to SoulHomecomingMovementLock.block and zeroes the
 * auto-jump and mount-jump counters.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.client.SoulHomecomingBeltClient;
import com.dalbenia.edenpower.impl.client.events.SoulHomecomingMovementLock;

import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Blocks movement input while channeling, before Minecraft processes queued input. */
@Mixin(LocalPlayer.class)
public abstract class SoulHomecomingMovementMixin {
	@Shadow public Input input;
	@Shadow private int autoJumpTime;
	@Shadow private int jumpRidingTicks;
	@Shadow private float jumpRidingScale;

	@Inject(method = "aiStep", at = @At("HEAD"))
	private void eden$homecomingQueuedInput(CallbackInfo ci) {
		if (!SoulHomecomingBeltClient.isChanneling()) return;
		SoulHomecomingMovementLock.block(this.input);
		// These counters are zeroed so that a pending auto-jump or a charged mount jump left over
		// from earlier ticks cannot fire during the channel.
		this.autoJumpTime = 0;
		this.jumpRidingTicks = 0;
		this.jumpRidingScale = 0.0F;
	}
}
