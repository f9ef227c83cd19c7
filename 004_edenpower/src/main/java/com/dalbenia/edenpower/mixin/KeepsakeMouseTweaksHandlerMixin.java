/*
 * Makes Mouse Tweaks treat a slot as ignored whenever KeepsakeTransfers reports it reserved for
 * the local client player. @Pseudo lets this mixin load even when the Mouse Tweaks class is not
 * present.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeTransfers;

import net.minecraft.client.Minecraft;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 兼容实现：包装 Mouse Tweaks 的 {@code GuiContainerHandler.isIgnored(Slot)}，让其跳过被锁定的槽位。
 */
@Pseudo
@Mixin(targets = "yalter.mousetweaks.handlers.GuiContainerHandler", remap = false)
public abstract class KeepsakeMouseTweaksHandlerMixin {
    /**
     * Runs at HEAD, before Mouse Tweaks' own check. A true result short-circuits that check, while
     * a false result falls through to the original method unchanged.
     */
    @Inject(method = "isIgnored", at = @At("HEAD"), cancellable = true)
    private void edenPower$ignoreLockedSlots(Slot slot, CallbackInfoReturnable<Boolean> cir) {
        if (KeepsakeTransfers.reserved(slot, Minecraft.getInstance().player)) {
            cir.setReturnValue(true);
        }
    }
}
