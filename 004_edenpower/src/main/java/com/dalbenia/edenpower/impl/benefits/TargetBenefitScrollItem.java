/*
 * Turns the clicked block into a benefit: as the farmer scroll it converts vanilla or rich
 * farmland into permanent farmland, and as the rancher scroll it spawns a random animal at the
 * target. Other identities keep the inherited behavior. canStart and canComplete both run
 * permitted first. Farmland conversion goes through farmlandResult, which maps a block id to a
 * result key, and resolveFarmlandResult, which turns that key into a block state or null. For the
 * rancher, settleBenefit is replaced and decides for itself when the consume callback runs.
 */
package com.dalbenia.edenpower.impl.benefits;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class TargetBenefitScrollItem extends HoldBenefitScrollItem {
	public TargetBenefitScrollItem(String identity, Item.Properties properties) {
		super(identity, properties);
	}

	/**
	 * Rejects a use with no block hit. Otherwise it requires a loaded chunk, a position inside the
	 * world border, the block within the player's reach plus a margin of 1, a block the player may
	 * interact with, and a clicked face usable with the item in the used hand.
	 */
	private boolean permitted(ServerPlayer player, UseContext context) {
		if (context.target() == null)
			return false;
		BlockPos pos = context.target().getBlockPos();
		ServerLevel level = player.serverLevel();
		return level.hasChunkAt(pos) && level.getWorldBorder().isWithinBounds(pos) && player.canInteractWithBlock(pos, 1)
				&& level.mayInteract(player, pos)
				&& player.mayUseItemAt(pos, context.target().getDirection(), player.getItemInHand(context.hand()));
	}


	/**
	 * True only when the block's registry id equals the rich farmland id.
	 */
	private static boolean richSource(BlockState state) {
		return BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(PermanentFarmlandBlock.RICH_FARMLAND);
	}

	/**
	 * The rich compatibility flag matters only for rich farmland; for vanilla farmland it is false
	 * and ignored. The empty key from farmlandResult falls to default and yields null, which
	 * callers read as "not convertible".
	 */
	private static BlockState resolveFarmlandResult(BlockState state) {
		String result = farmlandResult(BuiltInRegistries.BLOCK.getKey(state.getBlock()),
				richSource(state) && PermanentFarmlandBlock.richAvailable());
		return switch (result) {
			case "permanent_farmland" -> PermanentFarmlandBlock.NORMAL.get().defaultBlockState();
			case "permanent_rich_farmland" -> PermanentFarmlandBlock.RICH.get().defaultBlockState();
			default -> null;
		};
	}

	/**
	 * Pure id mapping. Examples: minecraft:farmland gives permanent_farmland whatever
	 * richAvailable is. Rich farmland gives permanent_rich_farmland when richAvailable is true and
	 * the empty string when it is false. Any other id gives the empty string.
	 */
	static String farmlandResult(ResourceLocation source, boolean richAvailable) {
		if (source.equals(ResourceLocation.withDefaultNamespace("farmland")))
			return "permanent_farmland";
		if (source.equals(PermanentFarmlandBlock.RICH_FARMLAND) && richAvailable)
			return "permanent_rich_farmland";
		return "";
	}

	/**
	 * Only rich farmland that can't convert shows an action-bar message; any other block fails
	 * silently.
	 */
	private static boolean validFarmland(ServerPlayer player, BlockState state) {
		if (resolveFarmlandResult(state) != null)
			return true;
		if (richSource(state))
			player.displayClientMessage(Component.literal("沃土耕地的兼容功能不可用，这块地无法转化"), true);
		return false;
	}

	@Override
	protected boolean canStart(ServerPlayer player, UseContext context) {
		if (!permitted(player, context))
			return false;
		if (identity().equals("farmer"))
			return validFarmland(player, player.level().getBlockState(context.target().getBlockPos()));
		return !context.config().pools().animals().empty();
	}

	@Override
	protected boolean canComplete(ServerPlayer player, UseContext context) {
		if (!permitted(player, context))
			return false;
		// Fires the NeoForge right-click-block event so listeners can veto the use; a cancelled
		// event or an explicit deny of item use stops completion.
		BlockHitResult target = context.target();
		PlayerInteractEvent.RightClickBlock event = CommonHooks.onRightClickBlock(player, player.getUsedItemHand(),
				target.getBlockPos(), target);
		if (event.isCanceled() || event.getUseItem() == TriState.FALSE)
			return false;
		if (identity().equals("farmer")) {
			BlockPos pos = target.getBlockPos();
			BlockState state = player.level().getBlockState(pos);
			if (!validFarmland(player, state))
				return false;
			// The conversion is posted as a placement by the player, so listeners that cancel
			// placements also block the conversion.
			BlockSnapshot snapshot = BlockSnapshot.create(player.level().dimension(), player.level(), pos);
			return !NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, state, player)).isCanceled();
		}
		// Other identities are checked at the spawn cell, which may be the neighbor of the clicked
		// block, so chunk, border, build height and interaction are checked again there.
		BlockPos pos = spawnPos(player, context);
		return player.level().hasChunkAt(pos) && player.level().getWorldBorder().isWithinBounds(pos)
				&& !player.level().isOutsideBuildHeight(pos)
				&& player.level().mayInteract(player, pos);
	}

	/**
	 * Uses the clicked block itself when its collision shape is empty, otherwise the cell against
	 * the clicked face. For example, clicking the top of a solid block at y=64 gives y=65.
	 */
	private static BlockPos spawnPos(ServerPlayer player, UseContext context) {
		BlockPos pos = context.target().getBlockPos();
		return player.level().getBlockState(pos).getCollisionShape(player.level(), pos).isEmpty() ? pos
				: pos.relative(context.target().getDirection());
	}

	@Override
	protected void settleBenefit(ServerPlayer player, UseContext context, Runnable consume) {
		// Only the rancher overrides settlement; every other identity keeps the inherited one.
		if (!identity().equals("rancher")) {
			super.settleBenefit(player, context, consume);
			return;
		}
		RandomSource random = player.getRandom();
		var animals = context.config().pools().animals();
		if (animals.empty())
			return;
		// Three nested random picks: first an animal entry, then a gender group, then a variant,
		// ending in an entity type.
		var genders = animals.choose(random);
		var variants = genders.choose(random);
		EntityType<?> type = variants.choose(random);
		// A type outside the breedable allow list returns without consuming.
		if (!BreedableAnimals.allows(BuiltInRegistries.ENTITY_TYPE.getKey(type)))
			return;
		Entity entity = type.create(player.serverLevel(), null, spawnPos(player, context), MobSpawnType.SPAWN_EGG, true, false);
		if (entity == null) {
			consume.run();
			return;
		}
		// A mob whose spawn was cancelled returns without consuming.
		if (entity instanceof Mob mob && mob.isSpawnCancelled())
			return;
		try {
			// Consumes only when the spawn gate reports the entity added. If adding throws, the
			// scroll is consumed before the exception propagates.
			if (BenefitSpawnGate.add(entity, player.serverLevel()))
				consume.run();
		} catch (RuntimeException failure) {
			consume.run();
			throw failure;
		}
	}

	@Override
	protected void applyBenefit(ServerPlayer player, UseContext context) {
		// Only the farmer acts here. setBlock is skipped when the block already equals the result,
		// and UPDATE_ALL notifies neighbors and clients.
		if (identity().equals("farmer")) {
			BlockPos pos = context.target().getBlockPos();
			BlockState old = player.level().getBlockState(pos);
			BlockState result = resolveFarmlandResult(old);
			if (result != null && !old.equals(result))
				player.level().setBlock(pos, result, Block.UPDATE_ALL);
		}
	}
}
