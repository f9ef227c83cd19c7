/*
 * Hooks loot-table unpacking in randomizable containers, right after the stored loot table
 * reference is replaced, and invalidates the treasure reveal at the container's block position.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.benefits.treasure.TreasureReveal;
import com.dalbenia.edenpower.impl.server.events.IdentityEvents;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Invalidates treasure reveals once a non-Lootr container's loot table has been unpacked on the server. */
@Mixin(RandomizableContainer.class)
interface TreasureLootTableMixin {
	/**
	 * Shifting after setLootTable limits the hook to unpack calls that actually reach that step,
	 * rather than every call of unpackLootTable.
	 */
	@Inject(method = "unpackLootTable", at = @At(value = "INVOKE", shift = At.Shift.AFTER,
			target = "Lnet/minecraft/world/RandomizableContainer;setLootTable(Lnet/minecraft/resources/ResourceKey;)V"))
	private void eden_power$consumed(Player player, CallbackInfo ci) {
		// Only block entity containers in a server level qualify. Lootr containers are skipped
		// here, and their openings are handled by TreasureLootrOpenerMixin.
		if (this instanceof BlockEntity box && box.getLevel() instanceof ServerLevel level
				&& !IdentityEvents.isLootrContainer(box))
			TreasureReveal.invalidate(level, box.getBlockPos(), null);
	}
}
