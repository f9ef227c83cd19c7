package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.api.model.IdentityXpSource;
import com.dalbenia.edenpower.impl.server.identity.IdentityManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 玩家打开仍带战利品表的容器时，按身份加成给予经验。
 */
@Mixin(RandomizableContainerBlockEntity.class)
public abstract class LootChestXpMixin {

    @Unique
    private boolean eden_power$hadLootTable;

    /**
     * Runs at HEAD because vanilla unpacks and clears the loot table once the menu opens, and the
     * award below needs to know it was still set.
     */
    @Inject(method = "createMenu(ILnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/world/entity/player/Player;)Lnet/minecraft/world/inventory/AbstractContainerMenu;", at = @At("HEAD"))
    private void eden_power$recordLootTable(int id, Inventory inventory, Player player,
            CallbackInfoReturnable<AbstractContainerMenu> cir) {
        eden_power$hadLootTable = ((RandomizableContainerBlockEntity) (Object) this).getLootTable() != null;
    }

    /**
     * Runs at RETURN so vanilla's own open check decides; a null menu means the container was locked.
     */
    @Inject(method = "createMenu(ILnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/world/entity/player/Player;)Lnet/minecraft/world/inventory/AbstractContainerMenu;", at = @At("RETURN"))
    private void eden_power$awardLootChestXp(int id, Inventory inventory, Player player,
            CallbackInfoReturnable<AbstractContainerMenu> cir) {
        // Only server players are awarded, so a client-side call does nothing.
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        if (!eden_power$hadLootTable) return;     // 已被搜刮过的容器
        if (cir.getReturnValue() == null) return; // 锁住的容器
        int bonus = IdentityManager.bonusFor(serverPlayer, IdentityXpSource.LOOT_CHEST);
        // A zero or negative bonus grants nothing.
        if (bonus > 0) serverPlayer.giveExperiencePoints(bonus);
    }
}
