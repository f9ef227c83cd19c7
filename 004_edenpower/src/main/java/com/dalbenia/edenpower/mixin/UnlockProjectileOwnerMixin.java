/*
 * Before a projectile's owner is set, writes a boolean into its persistent data recording whether
 * that owner is a server player.
 */
package com.dalbenia.edenpower.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Records in the projectile's persistent data whether its owner is a player. */
@Mixin(Projectile.class)
public abstract class UnlockProjectileOwnerMixin {
	@Inject(method = "setOwner", at = @At("HEAD"))
	private void edenPower$rememberPlayer(Entity owner, CallbackInfo ci) {
		// A null owner leaves any earlier flag in place, while a non-player owner overwrites it
		// with false, so the flag follows the latest non-null owner.
		if (owner != null) {
			((Projectile) (Object) this).getPersistentData()
					.putBoolean("eden_power:trial_player_projectile", owner instanceof ServerPlayer);
		}
	}
}
