/*
 * Stops right-click equipping when KeepsakeTransfers reports either of two slots as reserved: the
 * equipment slot the held item would go to, or the inventory slot it comes from.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeTransfers;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 右键装备时，若目标装备槽或手持物品所在槽被保留，则放弃交换。
 * 副手对应背包槽位 40。
 */
@Mixin(Equipable.class)
public interface KeepsakeEquipableMixin {
    @Inject(method = "swapWithEquipmentSlot", at = @At("HEAD"), cancellable = true)
    private void edenPower$guardLockedEquipmentSwap(Item item, Level level, Player player,
                                                    InteractionHand hand, CallbackInfoReturnable<InteractionResultHolder<ItemStack>> cir) {
        // An empty hand skips both checks and leaves the decision to vanilla.
        ItemStack stack = player.getItemInHand(hand);
        // The source slot is 40 for the off hand and the selected hotbar index for the main hand,
        // for example 3 when the fourth hotbar slot is selected.
        if (!stack.isEmpty() && (KeepsakeTransfers.equipmentReserved(player, player.getEquipmentSlotForItem(stack))
                || KeepsakeTransfers.reserved(player, hand == InteractionHand.OFF_HAND ? 40 : player.getInventory().selected))) {
            // Returning pass with the same stack ends the call before any swap, leaving both slots
            // as they were.
            cir.setReturnValue(InteractionResultHolder.pass(stack));
        }
    }
}
