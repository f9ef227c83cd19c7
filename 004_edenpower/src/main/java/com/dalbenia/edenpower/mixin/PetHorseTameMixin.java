/*
 * Hands a horse to PetRegistry as pending once tameWithName has tamed it.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.pet.PetRegistry;

import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 在 {@code tameWithName} 驯服成功后将该马标记为待登记，交由 {@link PetRegistry} 处理。
 */
@Mixin(AbstractHorse.class)
public abstract class PetHorseTameMixin {
    /**
     * getReturnValueZ reads the primitive boolean result. Only a true result queues the horse, so
     * a failed taming attempt never registers it.
     */
    @Inject(method = "tameWithName", at = @At("RETURN"))
    private void edenPower$refreshTamedHorse(Player player, CallbackInfoReturnable<Boolean> callback) {
        if (callback.getReturnValueZ()) {
            PetRegistry.pending((AbstractHorse) (Object) this);
        }
    }
}
