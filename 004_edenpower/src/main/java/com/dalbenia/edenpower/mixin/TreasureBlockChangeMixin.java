/*
 * After the server level handles a block state change, clears the treasure reveal at that position
 * when the old state had a block entity and the new state is a different block.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.benefits.treasure.TreasureReveal;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Invalidates treasure reveals when a block with a block entity is replaced by another block. */
@Mixin(ServerLevel.class)
abstract class TreasureBlockChangeMixin {
	@Inject(method = "onBlockStateChange", at = @At("RETURN"))
	private void eden_power$removed(BlockPos pos, BlockState before, BlockState after, CallbackInfo ci) {
		// A change within the same block, such as a rotation or property update, keeps the reveal
		// because the block type is unchanged.
		if (before.hasBlockEntity() && !before.is(after.getBlock()))
			TreasureReveal.invalidate((ServerLevel) (Object) this, pos, null);
	}
}
