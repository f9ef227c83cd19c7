/*
 * Removes slots that KeepsakeLockState marks from the array returned by clientsort's
 * SingleUseOperator.collectSlots, so those slots are not collected for sorting. The filter acts on
 * the returned array and checks marks against the local client player.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeLockState;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeMarkRules;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 集成 clientsort：从 SingleUseOperator.collectSlots 选出的待整理槽位中
 * 排除被标记的槽位。require=0：模组不在时注入不生效。
 */
@Pseudo
@Mixin(targets = "dev.terminalmc.clientsort.client.inventory.operator.SingleUseOperator", remap = false)
public abstract class KeepsakeClientSortMixin {
    @Inject(method = "collectSlots", at = @At("RETURN"), cancellable = true, require = 0)
    private void edenPower$excludeMarkedSlots(CallbackInfoReturnable<Slot[]> cir) {
        Slot[] slots = cir.getReturnValue();
        // Null or empty results pass through untouched.
        if (slots == null || slots.length == 0) return;
        Player player = Minecraft.getInstance().player;
        // Without a local player there is nothing to check marks against, so the array is returned
        // as it is.
        if (player == null) return;
        List<Slot> filtered = KeepsakeMarkRules.excludeMarked(
                Arrays.asList(slots), slot -> KeepsakeLockState.isMarkedSlot(slot, player));
        // The result is replaced only when something was removed. For example, 27 slots with 2
        // marked yield a new 25-slot array, while 0 marked keeps the original array.
        if (filtered.size() != slots.length) {
            cir.setReturnValue(filtered.toArray(new Slot[0]));
        }
    }
}
