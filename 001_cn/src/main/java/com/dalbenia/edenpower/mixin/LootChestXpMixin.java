package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.identity.IdentityXpSource;
import com.dalbenia.edenpower.impl.journey.JourneyService;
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
 * Opening a container that still has a loot table grants the player's identity bonus XP for loot chests.
 */
@Mixin(RandomizableContainerBlockEntity.class)
public abstract class LootChestXpMixin
{
		@Unique
		private boolean eden_power$hadLootTable;

		/**
		 * Runs at HEAD, before the original method, so the loot table is checked while it is still
		 * set.
		 */
		@Inject(method = "createMenu(ILnet/minecraft/world/entity/player/Inventory;"
			+ "Lnet/minecraft/world/entity/player/Player;)Lnet/minecraft/world/inventory/AbstractContainerMenu;", at = @At("HEAD"))
		private void eden_power$recordLootTable(int id, Inventory inventory,
			Player player, CallbackInfoReturnable<AbstractContainerMenu> cir)
	{
		eden_power$hadLootTable = ((RandomizableContainerBlockEntity) (Object) this).getLootTable() != null;
	}

		/**
		 * Runs at RETURN, so vanilla's own open check decides; a null menu means the container was
		 * locked.
		 */
		@Inject(method = "createMenu(ILnet/minecraft/world/entity/player/Inventory;"
			+ "Lnet/minecraft/world/entity/player/Player;)Lnet/minecraft/world/inventory/AbstractContainerMenu;", at = @At("RETURN"))
		private void eden_power$awardLootChestXp(int id, Inventory inventory,
			Player player, CallbackInfoReturnable<AbstractContainerMenu> cir)
	{
		// Client-side players get nothing; the bonus is only granted on the server.
		if (!(player instanceof ServerPlayer serverPlayer))
		{
			return;
		}
		// Only containers whose loot table has not been rolled yet count as loot chests.
		if (!eden_power$hadLootTable)
		{
			return;
		}
		// A player who cannot open this container gets no XP.
		if (cir.getReturnValue() == null)
		{
			return;
		}
		int bonus = IdentityManager.bonusFor(serverPlayer, IdentityXpSource.LOOT_CHEST);
		// A bonus of zero or less grants no XP and records no journey income.
		if (bonus > 0)
		{
			serverPlayer.giveExperiencePoints(bonus);
			JourneyService.identityIncome(serverPlayer);
		}
	}
}
