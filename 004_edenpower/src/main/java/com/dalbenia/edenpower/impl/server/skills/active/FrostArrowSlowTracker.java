/*
 * Slows living entities for a set number of ticks using one transient movement-speed modifier, and
 * remembers when each slow should end. apply sets the modifier and records an expiry per entity in
 * a per-server State. The server post-tick handler removes modifiers once their expiry passes.
 * clear, or the State's cleanup through its RuntimeScope key, strips every tracked modifier at
 * once. nextExpiry caches the earliest expiry so that ticks before it return without scanning.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.impl.util.AttributeUpdates;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Tracks temporary frost-arrow movement penalties without MobEffects.
 *
 * <p>The slow is a transient movement-speed attribute modifier; removing the modifier when it
 * expires restores the original speed.
 */
public final class FrostArrowSlowTracker {

  private static final ResourceLocation MODIFIER_ID =
      ResourceLocation.fromNamespaceAndPath("eden_power", "frost_arrow_slow");

  /** Per-server bookkeeping. The modifier is also transient, so it never survives world reloads. */
  private static final class State {
    /**
     * Keyed by entity identity. A renewal overwrites the expiry, so the latest application decides
     * when the slow ends.
     */
    final Map<LivingEntity, Long> active = new IdentityHashMap<>();
    long nextExpiry = Long.MAX_VALUE;

    void clear() {
      RuntimeException failure = null;
      // Every tracked entity is tried before failing. Each error is attached as suppressed to one
      // exception, which is raised after the bookkeeping is reset.
      for (final LivingEntity target : this.active.keySet()) {
        try {
          removeModifier(target);
        } catch (final RuntimeException error) {
          if (failure == null) {
            failure = new IllegalStateException("寒冰箭修饰符清理失败");
          }
          failure.addSuppressed(error);
        }
      }
      this.active.clear();
      this.nextExpiry = Long.MAX_VALUE;
      if (failure != null) {
        throw failure;
      }
    }
  }

  private static final RuntimeScope.Key<State> STATE = new RuntimeScope.Key<>(State::new,
      State::clear);

  private FrostArrowSlowTracker() {
  }

  /**
   * Adds or renews a percentage movement penalty that lasts for the given number of ticks.
   */
  public static void apply(final LivingEntity target, final float slowPercent, final int durationTicks) {
    if (target == null || target.level().isClientSide() || durationTicks <= 0
        || slowPercent <= 0.0F || !Float.isFinite(slowPercent)) {
      return;
    }
    final AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
    if (speed == null) {
      return;
    }
    final State state = SpellRuntime.get(target, STATE);
    // The newest shot owns the timed slow instead of stacking.
    AttributeUpdates.setTransient(speed, MODIFIER_ID, -Math.min(1.0F, slowPercent),
        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    // addExact throws instead of wrapping around if the expiry would overflow.
    final long expiry = Math.addExact(target.level().getGameTime(), durationTicks);
    state.nextExpiry = Math.min(state.nextExpiry, expiry);
    state.active.put(target, expiry);
  }

  @SubscribeEvent
  public static void onServerTick(final ServerTickEvent.Post event) {
    expireDue(SpellRuntime.get(event.getServer(), STATE), event.getServer().overworld().getGameTime());
  }

  private static void expireDue(final State state, final long now) {
    if (state.active.isEmpty() || now < state.nextExpiry) {
      return;
    }
    // Rebuilt from the entries that survive this pass.
    state.nextExpiry = Long.MAX_VALUE;
    final Iterator<Map.Entry<LivingEntity, Long>> it = state.active.entrySet().iterator();
    while (it.hasNext()) {
      final Map.Entry<LivingEntity, Long> active = it.next();
      // An entry expires once its tick is reached, so an expiry of 100 is removed when now is 100.
      if (active.getValue() > now) {
        state.nextExpiry = Math.min(state.nextExpiry, active.getValue());
        continue;
      }
      final LivingEntity target = active.getKey();
      // The entry is dropped from the map before its modifier is removed.
      it.remove();
      removeModifier(target);
    }
  }

  private static void removeModifier(final LivingEntity target) {
    final AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
    if (speed != null) {
      speed.removeModifier(MODIFIER_ID);
    }
  }

  public static void clear(final MinecraftServer server) {
    final State state = SpellRuntime.peek(server, STATE);
    if (state != null) {
      state.clear();
    }
  }
}
