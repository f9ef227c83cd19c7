/*
 * Follows one player attack through four hooks that share a Sweep record via @Share, scoped to
 * that single attack call. The head hook creates the record when the trial applies. The two hurt
 * wrappers log each successful hit with the health it removed. The hook after sweepAttack asks the
 * record whether the trial passed and unlocks phantom_scythe if it did. Because the record is per
 * call, nothing carries over between swings.
 */
package com.dalbenia.edenpower.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;
import com.dalbenia.edenpower.impl.server.skills.active.ActiveSkillUnlockEvents;
import com.dalbenia.edenpower.impl.server.skills.active.SpellUnlockService;
import com.dalbenia.edenpower.impl.server.skills.active.UnlockTrialRecords;
import com.dalbenia.edenpower.impl.spell.SpellData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tracks the hits of one sword attack for the phantom scythe unlock trial. Health is read around each
 * hurt call so the damage dealt to the main target and to every sweep target is recorded separately.
 */
@Mixin(Player.class)
public abstract class UnlockSweepAttackMixin {
	/**
	 * The record is created only for a server player who has not unlocked phantom_scythe, holds an
	 * item tagged as a sword, and passes UnlockTrialRecords.nightWindow for the overworld check
	 * and day time. Otherwise the record stays null and every later hook does nothing.
	 */
	@Inject(method = "attack", at = @At("HEAD"))
	private void edenPower$beginTrial(Entity target, CallbackInfo ci,
			@Share("edenPower$sweep") LocalRef<UnlockTrialRecords.Sweep> trial) {
		if ((Object) this instanceof ServerPlayer player
				&& !player.getData(SpellData.DATA).isActiveSkillUnlocked("phantom_scythe")
				&& player.getMainHandItem().is(ItemTags.SWORDS) && UnlockTrialRecords.nightWindow(
				player.level().dimension().equals(Level.OVERWORLD), player.level().getDayTime())) {
			trial.set(new UnlockTrialRecords.Sweep());
		}
	}

	@WrapOperation(method = "attack", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/entity/Entity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"))
	private boolean edenPower$primaryHit(Entity target, DamageSource source, float amount,
			Operation<Boolean> original, @Share("edenPower$sweep") LocalRef<UnlockTrialRecords.Sweep> trial) {
		// Health is read before the call, and non-living targets read 0 and are never recorded. If
		// a target at 20 health drops to 13, the hit is logged as 7 damage with the sweep flag
		// false.
		float before = target instanceof LivingEntity living ? living.getHealth() : 0.0F;
		boolean result = original.call(target, source, amount);
		if (result && trial.get() != null && (Object) this instanceof ServerPlayer player
				&& target instanceof LivingEntity targetLiving) {
			trial.get().hit(target.getUUID(), ActiveSkillUnlockEvents.isTrialEnemy(player, targetLiving),
					before - targetLiving.getHealth(), false);
		}
		return result;
	}

	@WrapOperation(method = "attack", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/entity/LivingEntity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"))
	private boolean edenPower$sweepHit(LivingEntity target, DamageSource source, float amount,
			Operation<Boolean> original, @Share("edenPower$sweep") LocalRef<UnlockTrialRecords.Sweep> trial) {
		float before = target.getHealth();
		boolean result = original.call(target, source, amount);
		if (result && trial.get() != null && (Object) this instanceof ServerPlayer player) {
			trial.get().hit(target.getUUID(), ActiveSkillUnlockEvents.isTrialEnemy(player, target),
					before - target.getHealth(), true);
		}
		return result;
	}

	@Inject(method = "attack", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/entity/player/Player;sweepAttack()V", shift = At.Shift.AFTER))
	private void edenPower$finishTrial(Entity target, CallbackInfo ci,
			@Share("edenPower$sweep") LocalRef<UnlockTrialRecords.Sweep> trial) {
		// This runs only once sweepAttack has been called, so an attack that never reaches the
		// sweep step is never checked with finish.
		if (trial.get() != null && trial.get().finish() && (Object) this instanceof ServerPlayer player) {
			SpellUnlockService.unlock(player, "phantom_scythe");
		}
	}
}
