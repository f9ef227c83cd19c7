/*
 * Keeps reserved slots out of container-menu item movement. rejectClick can reject a whole click
 * up front. The drag, quick-replace and collect-all checks answer false for reserved slots. Inside
 * moveItemStackTo and doClick, the mayPlace and mayPickup calls are wrapped so that a reserved
 * slot is never a destination or a pickup source. Each wrapper short-circuits, so the vanilla
 * check runs only for unreserved slots.
 */
package com.dalbenia.edenpower.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeTransfers;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerMenu.class)
public abstract class KeepsakeMenuMixin {
    /**
     * Cancelling at HEAD skips the entire vanilla click, so no part of it is applied when
     * rejectClick returns true.
     */
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void eden$reserveEndpoints(int slot, int button, ClickType type, Player player, CallbackInfo ci) {
        if (KeepsakeTransfers.rejectClick((AbstractContainerMenu) (Object) this, player, slot, button, type)) {
            ci.cancel();
        }
    }

    /**
     * This handler is static to match the static vanilla target. Answering false keeps a reserved
     * slot out of drag distribution.
     */
    @Inject(method = "canItemQuickReplace", at = @At("HEAD"), cancellable = true)
    private static void eden$excludeDragTarget(Slot slot, ItemStack stack, boolean ignoreCount,
            CallbackInfoReturnable<Boolean> result) {
        if (KeepsakeTransfers.reserved(slot)) {
            result.setReturnValue(false);
        }
    }

    @Inject(method = "canDragTo", at = @At("HEAD"), cancellable = true)
    private void eden$excludeReservedDrag(Slot slot, CallbackInfoReturnable<Boolean> result) {
        if (KeepsakeTransfers.reserved(slot)) {
            result.setReturnValue(false);
        }
    }

    /**
     * Stops double-click collection from pulling items out of a reserved slot.
     */
    @Inject(method = "canTakeItemForPickAll", at = @At("HEAD"), cancellable = true)
    private void eden$excludeCollectTarget(ItemStack stack, Slot slot,
            CallbackInfoReturnable<Boolean> result) {
        if (KeepsakeTransfers.reserved(slot)) {
            result.setReturnValue(false);
        }
    }

    /**
     * Shift-click transfers and ordinary click placement both call mayPlace, so this single
     * wrapper covers both paths.
     */
    @WrapOperation(method = { "moveItemStackTo", "doClick" },
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/inventory/Slot;mayPlace(Lnet/minecraft/world/item/ItemStack;)Z"))
    private boolean eden$filterDestination(Slot slot, ItemStack incoming, Operation<Boolean> original) {
        return !KeepsakeTransfers.reserved(slot) && original.call(slot, incoming);
    }

    /**
     * Unlike the placement filter, this one uses the reserved overload that also takes the player.
     */
    @WrapOperation(method = "doClick",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/inventory/Slot;mayPickup(Lnet/minecraft/world/entity/player/Player;)Z"))
    private boolean eden$filterSource(Slot slot, Player player, Operation<Boolean> original) {
        return !KeepsakeTransfers.reserved(slot, player) && original.call(slot, player);
    }

    @WrapOperation(method = "moveItemStackTo",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/inventory/Slot;getMaxStackSize(Lnet/minecraft/world/item/ItemStack;)I"))
    private int eden$reservedCapacity(Slot slot, ItemStack incoming, Operation<Integer> original) {
        // Reports a reserved slot's capacity as its current count, so merging finds no room. For
        // example, a reserved slot holding 5 items gets a limit of 5 and receives 0 more.
        return KeepsakeTransfers.reserved(slot) ? slot.getItem().getCount()
                : original.call(slot, incoming);
    }
}
