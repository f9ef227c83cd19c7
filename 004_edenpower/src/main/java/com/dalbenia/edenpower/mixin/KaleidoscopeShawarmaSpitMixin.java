/*
 * Awards cooking credit when a dish is taken from the shawarma spit. The HEAD hook of
 * onTakeCookedItem copies the cooked item if cookTime is not positive. The RETURN hook passes that
 * copy to KaleidoscopeCookeryCompat.awardCook only when the take returned true. The pendingDish
 * field links the two hooks and holds a value only between them.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.server.compat.KaleidoscopeCookeryCompat;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** 万相：烤肉盘出餐。取走前快照已烤好的菜，成功取走后奖励烹饪。 */
@Mixin(targets = "com.github.ysbbbbbb.kaleidoscopecookery.blockentity.kitchen.ShawarmaSpitBlockEntity", remap = false)
public abstract class KaleidoscopeShawarmaSpitMixin {
    @Shadow public ItemStack cookedItem;
    @Shadow public int cookTime;
    @Unique private ItemStack edenPower$pendingDish = ItemStack.EMPTY;

    @Inject(method = "onTakeCookedItem(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;)Z", at = @At("HEAD"), remap = false)
    private void edenPower$snapshotDish(Level level, LivingEntity user, CallbackInfoReturnable<Boolean> cir) {
        // A positive cookTime or an empty cookedItem leaves the snapshot empty. The copy keeps the
        // dish independent of later changes to cookedItem.
        edenPower$pendingDish = cookTime <= 0 && !cookedItem.isEmpty() ? cookedItem.copy() : ItemStack.EMPTY;
    }

    @Inject(method = "onTakeCookedItem(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;)Z", at = @At("RETURN"), remap = false)
    private void edenPower$awardTakeOut(Level level, LivingEntity user, CallbackInfoReturnable<Boolean> cir) {
        ItemStack dish = edenPower$pendingDish;
        // Cleared before the award so a later call cannot credit a stale dish.
        edenPower$pendingDish = ItemStack.EMPTY;
        // A false return or an empty snapshot awards nothing.
        if (cir.getReturnValueZ() && !dish.isEmpty()) KaleidoscopeCookeryCompat.awardCook(user, List.of(dish));
    }
}
