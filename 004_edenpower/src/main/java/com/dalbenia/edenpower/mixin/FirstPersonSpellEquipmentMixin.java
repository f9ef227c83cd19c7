/*
 * Hides the helmet of a player whom the first-person spell renderer is currently drawing, by
 * answering head-slot lookups with an empty stack. Other slots, other threads and other players
 * fall through to the normal lookup.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.client.render.FirstPersonSpellRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 施法渲染时隐藏头盔：渲染线程上、玩家正被第一人称施法渲染时，
 * 头部槽位返回空物品。
 */
@Mixin(Player.class)
public abstract class FirstPersonSpellEquipmentMixin {
    @Inject(method = "getItemBySlot", at = @At("HEAD"), cancellable = true)
    private void edenpower$hideHelmet(EquipmentSlot slot, CallbackInfoReturnable<ItemStack> cir) {
        // The same-thread test confines the empty helmet to the client's main thread, so lookups
        // from other threads still see the real item.
        if (slot == EquipmentSlot.HEAD
                && Minecraft.getInstance().isSameThread()
                && FirstPersonSpellRenderer.isRendering((Player) (Object) this)) {
            cir.setReturnValue(ItemStack.EMPTY);
        }
    }
}
