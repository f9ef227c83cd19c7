/*
 * Watches the totem check in LivingEntity through a flag shared within a single call. The shrink
 * wrapper sets the flag when a totem of undying stack actually loses items. The return hook
 * reports to SoulSplitUnlockTrial only when the check returned true, a totem was consumed and the
 * entity is a server player.
 */
package com.dalbenia.edenpower.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;
import com.dalbenia.edenpower.impl.server.skills.active.SoulSplitUnlockTrial;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports a completed totem resurrection once vanilla has actually consumed the totem. */
@Mixin(LivingEntity.class)
public abstract class UnlockTotemMixin {
	@WrapOperation(method = "checkTotemDeathProtection", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/item/ItemStack;shrink(I)V"))
	private void edenPower$observeConsumption(ItemStack stack, int amount, Operation<Void> original,
			@Share("edenPower$totemConsumed") LocalBooleanRef consumed) {
		boolean totem = stack.is(Items.TOTEM_OF_UNDYING);
		int before = stack.getCount();
		original.call(stack, amount);
		// Comparing counts before and after ignores shrink calls that remove nothing. For example,
		// a stack of 1 shrunk by 1 goes from 1 to 0 and sets the flag.
		if (totem && amount > 0 && stack.getCount() < before) consumed.set(true);
	}

	@Inject(method = "checkTotemDeathProtection", at = @At("RETURN"))
	private void edenPower$completedTotem(DamageSource source, CallbackInfoReturnable<Boolean> cir,
			@Share("edenPower$totemConsumed") LocalBooleanRef consumed) {
		if (cir.getReturnValueZ() && consumed.get() && (Object) this instanceof ServerPlayer player)
			SoulSplitUnlockTrial.completed(player, source);
	}
}
