package com.dalbenia.edenpower.impl.server.deathcrystal;

import com.mojang.logging.LogUtils;
import com.dalbenia.edenpower.impl.journey.JourneyService;
import com.dalbenia.edenpower.impl.keepsakelock.DeathSlotOrigin;
import com.dalbenia.edenpower.impl.server.attachments.DeathSlotOriginData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Server-side death crystal handling.
 *
 * <p>A player death's drops are copied, archived, and handed to a single
 * {@link DeathCrystalEntity}; the vanilla drops are then cleared and cancelled.
 */
public final class DeathCrystalHandler {

  // Persistent-data key of the pre-entity build, which kept crystals as END_CRYSTAL item
  // entities. Kept so such saves are converted.
  private static final String LEGACY_KEY = "eden_death_crystal";

  private DeathCrystalHandler() {}

  /**
   * Tags each non-empty inventory stack with the origin of its slot, so the slot it came from
   * is known after death.
   */
  public static void tagInventoryOrigins(ServerPlayer player) {
    // Tagging is skipped for a null player, for spectators, and when the config does not need
    // origin tags.
    if (player == null || player.isSpectator() || !DeathCrystalConfig.originTagsNeeded()) return;
    // With keepInventory on nothing is dropped, so the tags would never be used.
    if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;
    Inventory inv = player.getInventory();
    for (int s = 0; s < inv.getContainerSize(); s++) {
      ItemStack stack = inv.getItem(s);
      if (stack.isEmpty()) continue;
      // A slot without an origin mapping gets no tag, and any tag already on its stack is left as
      // it is.
      String origin = DeathSlotOrigin.inv(s);
      if (origin != null) stack.set(DeathSlotOriginData.DEATH_SLOT_ORIGIN.get(), origin);
    }
  }

  /** Runs at {@link EventPriority#LOW}, after higher-priority drop handlers. */
  @SubscribeEvent(priority = EventPriority.LOW)
  public static void onLivingDrops(LivingDropsEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer victim)) return;
    if (!DeathCrystalConfig.handlesDrops()) return;
    Collection<ItemEntity> drops = event.getDrops();
    // With no drops the event is left alone and vanilla handling goes on.
    if (drops == null || drops.isEmpty()) return;

    // Copy the drop stacks once; the copies are archived and handed to the crystal.
    List<ItemStack> stacks = new ArrayList<>(drops.size());
    for (ItemEntity item : drops) {
      if (item == null) continue;
      ItemStack stack = item.getItem();
      if (stack.isEmpty()) continue;
      // The copies keep the crystal's stacks separate from the item entities that are cleared
      // below.
      stacks.add(stack.copy());
    }
    // If every drop was empty there is nothing for a crystal to hold, and the vanilla drops stay.
    if (stacks.isEmpty()) return;

    // The same id goes to the archive entry and to the crystal, which links the backup to that
    // entity.
    UUID crystalId = UUID.randomUUID();
    try {
      DeathCrystalArchive.capture(victim, stacks, crystalId);
    } catch (IOException | RuntimeException cause) {
      // A failed backup is logged and reported; the crystal is still spawned.
      LogUtils.getLogger().error("灵魂水晶死亡备份失败：{}", victim.getUUID(), cause);
      victim.sendSystemMessage(Component.literal("本次死亡掉落未能备份，仍按原水晶流程处理。请联系管理员检查日志。"));
    }
    // If the crystal cannot be added, the drops are kept and vanilla drops them as usual. The
    // archive entry written above still remains.
    if (!spawn(victim, stacks, crystalId)) return;

    drops.clear();
    // The crystal now holds the items; the vanilla drops are cancelled.
    event.setCanceled(true);
  }

  private static boolean spawn(ServerPlayer victim, List<ItemStack> stacks,
      UUID crystalId) {
    ServerLevel level = victim.serverLevel();
    // The crystal spawns at least one block above the minimum build height, so a death in the void
    // still puts it inside the world. With a minimum of -64, y is never below -63.
    double y = Math.max(victim.getY() + 1.0, level.getMinBuildHeight() + 1.0);
    DeathCrystalEntity crystal = new DeathCrystalEntity(DeathCrystalRegistry.DEATH_CRYSTAL.get(), level);
    crystal.setUUID(crystalId);
    crystal.setOwner(victim.getUUID(), victim.getGameProfile().getName());
    crystal.setItems(stacks);
    // The journey death is confirmed only for a survival-journey player who is actually dead or
    // dying.
    crystal.confirmJourneyDeath(JourneyService.survival(victim) && victim.isDeadOrDying());
    crystal.setRemaining(DeathCrystalConfig.lifetimeTicks());
    crystal.setPos(victim.getX(), y, victim.getZ());
    if (!level.addFreshEntity(crystal)) return false;
    victim.sendSystemMessage(Component.translatable("message.eden_power.death_crystal.hint"));
    return true;
  }

  /**
   * Converts a legacy crystal, an END_CRYSTAL item entity carrying the legacy tag in its
   * persistent data, into a {@link DeathCrystalEntity} at the same position.
   */
  @SubscribeEvent
  public static void onLegacyCrystalTick(EntityTickEvent.Post event) {
    if (!(event.getEntity() instanceof ItemEntity crystal)) return;
    if (crystal.level().isClientSide()) return;
    if (!crystal.getItem().is(Items.END_CRYSTAL)) return;
    CompoundTag data = crystal.getPersistentData();
    if (!data.contains(LEGACY_KEY, Tag.TAG_COMPOUND)) return;

    CompoundTag legacy = data.getCompound(LEGACY_KEY);
    ServerLevel level = (ServerLevel) crystal.level();
    // With no owner the legacy tag stays and nothing is converted, so the check runs again on each
    // tick.
    if (!legacy.hasUUID("owner")) return;

    double x = crystal.getX();
    double y = crystal.getY();
    double z = crystal.getZ();
    DeathCrystalEntity upgraded =
        new DeathCrystalEntity(DeathCrystalRegistry.DEATH_CRYSTAL.get(), level);
    upgraded.setOwner(legacy.getUUID("owner"), legacy.getString("owner_name"));
    // A missing or zero "remaining" value becomes 1, so the lifetime is never below one tick.
    upgraded.setRemaining(Math.max(1, legacy.getInt("remaining")));
    upgraded.setItems(legacyItems(legacy, level.registryAccess()));
    // Legacy crystals always count as confirmed journey deaths.
    upgraded.confirmJourneyDeath(true);
    upgraded.setPos(x, y, z);
    // The old item entity is discarded only after the new entity is added. If adding fails, the
    // conversion is tried again on the next tick.
    if (level.addFreshEntity(upgraded)) {
      crystal.discard();
    }
  }

  /** The pre-entity build stored its stacks as an {@code items} list inside the legacy tag. */
  private static List<ItemStack> legacyItems(CompoundTag legacy, HolderLookup.Provider registries) {
    ListTag list = legacy.getList("items", Tag.TAG_COMPOUND);
    List<ItemStack> out = new ArrayList<>(list.size());
    for (int i = 0; i < list.size(); i++) {
      // Entries that parse to an empty stack are dropped.
      ItemStack stack = ItemStack.parseOptional(registries, list.getCompound(i));
      if (!stack.isEmpty()) out.add(stack);
    }
    return out;
  }
}
