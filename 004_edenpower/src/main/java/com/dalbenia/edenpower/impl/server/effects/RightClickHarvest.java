package com.dalbenia.edenpower.impl.server.effects;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.GreenThumbEffect;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Right-click harvesting: breaks a crop known to {@link GreenThumbEffect}, or the part of a sugar
 * cane or cactus column above its base, through the player's {@code gameMode} so the normal
 * block-breaking rules and drops apply.
 */
public final class RightClickHarvest {
  private RightClickHarvest() {}

  public static void perform(PlayerInteractEvent.RightClickBlock event) {
    // Clicks already cancelled by another handler are ignored.
    if (event.isCanceled()) return;
    // The event fires once for each hand, so only the main-hand pass can harvest.
    if (event.getHand() != InteractionHand.MAIN_HAND) return;
    if (!(event.getEntity() instanceof ServerPlayer player)) return;
    if (!GreenThumbEffect.canRightClickHarvest(player)) return;

    Level level = event.getLevel();
    // Crouching keeps the normal sneak-use behaviour.
    if (player.isSpectator() || player.isCrouching()) return;
    BlockPos clicked = event.getPos();
    BlockState clickedState = level.getBlockState(clicked);
    BlockPos harvestPos = findHarvestPos(level, clicked, clickedState, event, player);
    if (harvestPos == null) return;

    // Consume the click so neither the block nor the held item is used.
    event.setUseBlock(TriState.FALSE);
    event.setUseItem(TriState.FALSE);
    event.setCanceled(true);
    event.setCancellationResult(InteractionResult.SUCCESS);
    // The begin/end bracket lets GreenThumbEffect tell these breaks apart from others. The finally
    // block always ends it, even if destroyBlock throws.
    GreenThumbEffect.beginRightClickHarvest();
    try {
      player.gameMode.destroyBlock(harvestPos);
    } finally {
      GreenThumbEffect.endRightClickHarvest();
    }
  }

  private static @Nullable BlockPos findHarvestPos(
      Level level,
      BlockPos clicked,
      BlockState clickedState,
      PlayerInteractEvent.RightClickBlock event,
      ServerPlayer player
  ) {
    // A crop known to GreenThumbEffect is broken at the clicked position itself.
    if (GreenThumbEffect.getSeedling(clickedState) != null) return clicked;

    Block clickedBlock = clickedState.getBlock();
    if (!(clickedBlock instanceof SugarCaneBlock) && !(clickedBlock instanceof CactusBlock)) {
      // Only sugar cane and cactus columns are harvested besides crops.
      return null;
    }

    // Subclasses of these blocks are matched to the vanilla block, and the column scan uses that
    // vanilla block.
    Block naturalBlock = clickedBlock instanceof SugarCaneBlock
        ? Blocks.SUGAR_CANE : Blocks.CACTUS;
    Item matchingItem = clickedBlock instanceof SugarCaneBlock
        ? Items.SUGAR_CANE : Items.CACTUS;
    // Clicking the top face while holding the same plant is left to normal placement.
    if (event.getHitVec().getDirection() == Direction.UP
        && player.getMainHandItem().is(matchingItem)) return null;

    BlockPos root = clicked;
    while (level.getBlockState(root.below()).is(naturalBlock)) root = root.below();
    // A one-block column has nothing above its base, so nothing is harvested. In a three-block
    // column the second block from the bottom is the one broken.
    if (!level.getBlockState(root.above()).is(naturalBlock)) return null;

    // Break the block above the column's base, leaving the base in place.
    return root.above();
  }
}
