/*
 * Cancels a server player's melee attack or incoming damage when hold protection says the player
 * must hold back from that target. Both listeners run at highest priority, ahead of lower-priority
 * listeners on the same event.
 */
package com.dalbenia.edenlib.impl.protection;

import com.dalbenia.edenlib.api.protection.HoldProtection;
import com.dalbenia.edenlib.api.protection.PlayerAttackers;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

public final class HoldEvents {
  private HoldEvents() {}

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void holdAttack(AttackEntityEvent event) {
    // Only server-side players hitting living targets are checked, so client-side events and
    // non-living targets pass through unchanged.
    if (event.getEntity() instanceof ServerPlayer player
        && event.getTarget() instanceof LivingEntity target
        && HoldProtection.blocksAttack(player, target)) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void applyHold(LivingIncomingDamageEvent event) {
    // Resolve yields the player responsible for the damage source, or null, so damage that cannot
    // be traced to a player is never canceled here.
    ServerPlayer player = PlayerAttackers.resolve(event.getSource());
    if (player != null && HoldProtection.blocksDamage(player, event.getEntity())) {
      event.setCanceled(true);
    }
  }
}
