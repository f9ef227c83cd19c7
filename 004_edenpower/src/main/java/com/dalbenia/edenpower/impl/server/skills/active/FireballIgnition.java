/*
 * Keeps a damage-over-time burn on a living entity inside its persistent NBT under KEY. apply
 * starts or extends the burn and records the caster. The post-tick handler then advances the burn
 * once per game tick and deals magic damage whenever FireballIgnitionState.tick reports an
 * interval. It removes the entry when the entity dies or the burn runs out. Flame particles mark a
 * new ignition and then recur on periodic ticks.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.particle.MeteorStrikeParticles;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "eden_power")
public final class FireballIgnition {

  public static final String KEY = "eden_power:fireball_ignition";

  private FireballIgnition() {
  }

  public static void apply(final LivingEntity target, final Entity attacker, final int duration) {
    if (!(target.level() instanceof final ServerLevel level) || !target.isAlive() || duration <= 0) {
      return;
    }
    final CompoundTag tag = target.getPersistentData();
    final CompoundTag state = tag.getCompound(KEY);
    // A burn counts as new only when nothing remains, so a renewal keeps its existing damage phase
    // and lastTick.
    final boolean newIgnition = FireballIgnitionState.remaining(state) == 0;
    FireballIgnitionState.refresh(state, duration);
    if (attacker != null) {
      state.putUUID("caster", attacker.getUUID());
    }
    if (newIgnition) {
      // Stamping the current game time makes onTick skip this same tick, so the act of applying is
      // not also counted as a burn tick.
      state.putLong("lastTick", level.getGameTime());
    }
    // getCompound returns a detached empty tag when KEY is missing, so the state has to be put
    // back to be stored.
    tag.put(KEY, state);
    if (newIgnition) {
      emitFlames(level, target);
    }
  }

  @SubscribeEvent
  public static void onTick(final EntityTickEvent.Post event) {
    if (!(event.getEntity() instanceof final LivingEntity target) || !(target.level() instanceof final ServerLevel level)) {
      return;
    }
    final CompoundTag tag = target.getPersistentData();
    if (!tag.contains(KEY)) {
      return;
    }
    final CompoundTag state = tag.getCompound(KEY);
    if (!target.isAlive() || FireballIgnitionState.remaining(state) == 0) {
      tag.remove(KEY);
      return;
    }
    final long now = level.getGameTime();
    if (state.getLong("lastTick") == now) {
      return;
    }
    state.putLong("lastTick", now);
    if (FireballIgnitionState.tick(state)) {
      final UUID casterId = state.hasUUID("caster") ? state.getUUID("caster") : null;
      // The caster is looked up in this level first, then among online players; if neither finds
      // it, the damage has no attacker.
      Entity attacker = casterId == null ? null : level.getEntity(casterId);
      if (attacker == null && casterId != null) {
        attacker = level.getServer().getPlayerList().getPlayer(casterId);
      }
      SpellDamage.hurt(target,
          new DamageSource(target.damageSources().magic().typeHolder(), attacker, attacker),
          FireballIgnitionState.DAMAGE_PER_SECOND);
    }
    final int remaining = FireballIgnitionState.remaining(state);
    if (!target.isAlive() || remaining == 0) {
      tag.remove(KEY);
    } else if (remaining >= 12 && remaining % 4 == 0) {
      emitFlames(level, target);
    }
  }

  private static void emitFlames(final ServerLevel level, final LivingEntity target) {
    // The particle spread follows the hitbox, capped at 1.2 wide and 2.5 tall.
    final double horizontal = Math.min(1.2D, target.getBbWidth() * 0.55D);
    final double vertical = Math.min(2.5D, target.getBbHeight());
    level.sendParticles(MeteorStrikeParticles.FIREBALL_FLAME.get(), target.getX(),
        target.getY() + vertical * 0.45D, target.getZ(), 5, horizontal * 0.65D,
        vertical * 0.30D, horizontal * 0.65D, 0.012D);
  }
}
