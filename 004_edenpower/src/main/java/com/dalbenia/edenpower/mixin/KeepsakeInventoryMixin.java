/*
 * Steers vanilla player-inventory operations around slots that KeepsakeTransfers treats as
 * reserved. Vanilla's slot-search results are handed to KeepsakeTransfers after they are computed,
 * so it can substitute another index. Indexed adds and removals are checked against
 * authoritativeReservation before vanilla runs, and setItem writes can be taken over by
 * interceptWrite.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeTransfers;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Inventory.class)
public abstract class KeepsakeInventoryMixin {
    /**
     * The double cast through Object is needed because the compiler cannot see that this mixin
     * becomes Inventory.
     */
    @Unique
    private Inventory eden$inventory() {
        return (Inventory) (Object) this;
    }

    /**
     * Runs at RETURN so that vanilla's own pick, which is -1 when no slot is empty, reaches
     * emptyDestination and can be replaced.
     */
    @Inject(method = "getFreeSlot", at = @At("RETURN"), cancellable = true)
    private void eden$pickUnreservedEmpty(CallbackInfoReturnable<Integer> result) {
        result.setReturnValue(KeepsakeTransfers.emptyDestination(eden$inventory(), result.getReturnValue()));
    }

    @Inject(method = "getSlotWithRemainingSpace", at = @At("RETURN"), cancellable = true)
    private void eden$pickUnreservedStack(ItemStack incoming, CallbackInfoReturnable<Integer> result) {
        result.setReturnValue(KeepsakeTransfers.mergeDestination(eden$inventory(), incoming, result.getReturnValue()));
    }

    /**
     * Turning a reserved index into -1 makes vanilla add search for a slot itself instead of
     * writing into the one it was given.
     */
    @ModifyVariable(method = "add(ILnet/minecraft/world/item/ItemStack;)Z", at = @At("HEAD"), argsOnly = true)
    private int eden$redirectExplicitAdd(int index) {
        return KeepsakeTransfers.authoritativeReservation(eden$inventory(), index) ? -1 : index;
    }

    /**
     * Returning EMPTY before vanilla runs leaves a reserved stack untouched and reports that
     * nothing was removed.
     */
    @Inject(method = "removeItem(II)Lnet/minecraft/world/item/ItemStack;", at = @At("HEAD"), cancellable = true)
    private void eden$keepStoredStack(int index, int count, CallbackInfoReturnable<ItemStack> result) {
        if (KeepsakeTransfers.authoritativeReservation(eden$inventory(), index)) {
            result.setReturnValue(ItemStack.EMPTY);
        }
    }

    /**
     * This is the same guard for the removal path that skips the change notification, so neither
     * path can empty a reserved slot.
     */
    @Inject(method = "removeItemNoUpdate", at = @At("HEAD"), cancellable = true)
    private void eden$keepStoredStackWithoutUpdate(int index, CallbackInfoReturnable<ItemStack> result) {
        if (KeepsakeTransfers.authoritativeReservation(eden$inventory(), index)) {
            result.setReturnValue(ItemStack.EMPTY);
        }
    }

    /**
     * A true result means interceptWrite has already handled the write, so the vanilla assignment
     * must not also happen.
     */
    @Inject(method = "setItem", at = @At("HEAD"), cancellable = true)
    private void eden$routeExternalDelivery(int index, ItemStack replacement, CallbackInfo ci) {
        if (KeepsakeTransfers.interceptWrite(eden$inventory(), index, replacement)) {
            ci.cancel();
        }
    }
}
