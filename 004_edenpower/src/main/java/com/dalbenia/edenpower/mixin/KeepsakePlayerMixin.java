/*
 * Hooks Player so that item drops and death drops pass through keepsake, Curios and death-crystal
 * handling. Around each drop(ItemStack, boolean) call, it saves the current captured-drops
 * collection on a stack and restores it on return. Before dropEquipment, it lets server-side code
 * retain or tag the player's inventory before vanilla drops it.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.server.compat.CuriosCompat;
import com.dalbenia.edenpower.impl.server.deathcrystal.DeathCrystalHandler;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.KeepsakeEffect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** 将灵匣保留与背包落点收束到玩家自然背包 I/O。 */
@Mixin(Player.class)
public abstract class KeepsakePlayerMixin {

    /**
     * Stack of saved capture collections, one entry per drop call in progress, so nested drop
     * calls each restore their own value. It is created lazily on the first drop.
     */
    @Unique private List<Collection<ItemEntity>> eden_power$capturedDrops;

    @Inject(
            method = "drop(Lnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/entity/item/ItemEntity;",
            at = @At("HEAD"))
    private void eden_power$pushCapturedDrops(ItemStack stack, boolean dropAround, CallbackInfoReturnable<ItemEntity> cir) {
        if (eden_power$capturedDrops == null) {
            eden_power$capturedDrops = new ArrayList<>();
        }
        eden_power$capturedDrops.add(((Player) (Object) this).captureDrops());
    }

    @Inject(
            method = "drop(Lnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/entity/item/ItemEntity;",
            at = @At("RETURN"))
    private void eden_power$popCapturedDrops(ItemStack stack, boolean dropAround, CallbackInfoReturnable<ItemEntity> cir) {
        // A RETURN with nothing to pop, because the list was never created or is already drained,
        // leaves capture untouched instead of throwing.
        if (eden_power$capturedDrops == null || eden_power$capturedDrops.isEmpty()) return;
        // Pops last in, first out: with a drop nested inside another, the inner return restores
        // the inner HEAD's value and the outer return restores the outer one.
        Collection<ItemEntity> previous = eden_power$capturedDrops.remove(eden_power$capturedDrops.size() - 1);
        ((Player) (Object) this).captureDrops(previous);
    }

    /**
     * Runs at HEAD, before vanilla empties the inventory, so retention and tags apply to this very
     * drop.
     */
    @Inject(method = "dropEquipment", at = @At("HEAD"))
    private void eden_power$retainMarkedInventory(CallbackInfo ci) {
        // Only server players are handled. The four steps run in this order, and each later step
        // sees the inventory as the earlier ones left it.
        if ((Object) this instanceof ServerPlayer player) {
            KeepsakeEffect.retainInventory(player);
            KeepsakeEffect.dropUnmarkedBoxItems(player);
            CuriosCompat.tagDroppableCurios(player);
            DeathCrystalHandler.tagInventoryOrigins(player);
        }
    }
}
