/*
 * Awards cooking credit for dishes taken from the steamer. Before takeFood runs, every non-empty
 * slot whose cookingTime entry equals the cooked marker is copied into a pending list. After
 * takeFood returns true, the whole list goes to KaleidoscopeCookeryCompat.awardCook. The list is
 * shared by the two hooks and reset to an empty list once read.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.server.compat.KaleidoscopeCookeryCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 万相：蒸笼。取餐前快照所有已蒸好的格子，成功取走后按快照奖励烹饪。
 */
@Mixin(targets = "com.github.ysbbbbbb.kaleidoscopecookery.blockentity.kitchen.SteamerBlockEntity", remap = false)
public abstract class KaleidoscopeSteamerMixin {
    /**
     * The cookingTime value treated as finished; slots with any other value are left out of the
     * snapshot.
     */
    private static final int EDEN_POWER_COOKED = -1;
    @Shadow @Final private NonNullList<ItemStack> items;
    @Shadow @Final private int[] cookingTime;
    @Unique private List<ItemStack> edenPower$pendingDishes = List.of();

    @Inject(method = "takeFood(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;)Z", at = @At("HEAD"), remap = false)
    private void edenPower$snapshotDishes(Level level, LivingEntity user, CallbackInfoReturnable<Boolean> cir) {
        List<ItemStack> cooked = new ArrayList<>();
        // Only indices present in both arrays are read, so a length mismatch cannot go out of
        // bounds. For example, 8 items and 6 timers check slots 0 to 5.
        int slots = Math.min(items.size(), cookingTime.length);
        for (int i = 0; i < slots; i++) {
            ItemStack stack = items.get(i);
            // Copies keep the snapshot intact even after takeFood removes or changes the stacks in
            // items.
            if (!stack.isEmpty() && cookingTime[i] == EDEN_POWER_COOKED) cooked.add(stack.copy());
        }
        edenPower$pendingDishes = cooked;
    }

    @Inject(method = "takeFood(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;)Z", at = @At("RETURN"), remap = false)
    private void edenPower$awardTakeOut(Level level, LivingEntity user, CallbackInfoReturnable<Boolean> cir) {
        List<ItemStack> dishes = edenPower$pendingDishes;
        edenPower$pendingDishes = List.of();
        // A failed take or no finished slot awards nothing; the shared list was already reset
        // above.
        if (cir.getReturnValueZ() && !dishes.isEmpty()) KaleidoscopeCookeryCompat.awardCook(user, dishes);
    }
}
