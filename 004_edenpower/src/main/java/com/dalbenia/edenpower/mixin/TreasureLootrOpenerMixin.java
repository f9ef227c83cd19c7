/*
 * Targets Lootr's opener interface only if that class exists. When addActualOpener returns true
 * for a server player on a block entity in a server level, it invalidates that player's treasure
 * reveal at the container position.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.benefits.treasure.TreasureReveal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Invalidates the reveal for a player once Lootr records them as a new opener. */
@Pseudo
@Mixin(targets = "noobanidus.mods.lootr.common.api.IOpeners", remap = false)
interface TreasureLootrOpenerMixin {
	/**
	 * require = 0 lets the injection be skipped without error when the target method is not found.
	 */
	@Inject(method = "addActualOpener(Lnet/minecraft/world/entity/player/Player;)Z", at = @At("RETURN"), require = 0)
	private void eden_power$opened(Player player, CallbackInfoReturnable<Boolean> result) {
		// A false return means the player was not newly recorded, so nothing is invalidated.
		if (result.getReturnValueZ() && player instanceof ServerPlayer opener
				&& this instanceof BlockEntity box && box.getLevel() instanceof ServerLevel level)
			TreasureReveal.invalidate(level, box.getBlockPos(), opener);
	}
}
