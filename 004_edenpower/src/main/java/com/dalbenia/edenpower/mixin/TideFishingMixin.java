/*
 * Wraps each addFreshEntity call made while a fishing hook is retrieved. When the spawned entity
 * is an item and the hook's owner has the Tide effect, it spawns a duplicate of that catch at the
 * same position and with the same velocity.
 */
package com.dalbenia.edenpower.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.dalbenia.edenpower.impl.benefits.BenefitEffects;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Duplicates fished item entities when the hook's owner has the Tide effect. */
@Mixin(FishingHook.class)
public abstract class TideFishingMixin {
	@WrapOperation(method = "retrieve", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
	private boolean eden_power$copyCatch(Level level, Entity entity, Operation<Boolean> original) {
		boolean added = original.call(level, entity);
		Player owner = ((FishingHook) (Object) this).getPlayerOwner();
		// A failed spawn, a non-item entity or a hook without a player owner passes through
		// untouched, and the original result is always returned.
		if (!added || !(entity instanceof ItemEntity item) || owner == null || !owner.hasEffect(BenefitEffects.TIDE)) return added;
		ItemStack stack = item.getItem().copy();
		while (!stack.isEmpty()) {
			// The copy is split into stacks no larger than the item's max stack size, so a count
			// of 70 with a max of 64 spawns one entity of 64 and one of 6.
			int count = Math.min(stack.getCount(), stack.getMaxStackSize());
			ItemEntity copy = new ItemEntity(level, item.getX(), item.getY(), item.getZ(), stack.copyWithCount(count));
			copy.setDeltaMovement(item.getDeltaMovement());
			level.addFreshEntity(copy);
			stack.shrink(count);
		}
		return added;
	}
}
