/*
 * Pure helpers over the ignition NBT compound. remaining is the tick countdown, and nextDamage
 * counts the ticks left until the next damage hit, resetting to DAMAGE_INTERVAL whenever it fires.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import net.minecraft.nbt.CompoundTag;

/**
 * Ignition timing kept in the ignition NBT state.
 */
public final class FireballIgnitionState {

  public static final float DAMAGE_PER_SECOND = 1.0F;
  public static final int DAMAGE_INTERVAL = 20;

  private FireballIgnitionState() {
  }

  public static int defaultSeconds(final int level) {
    // The level is clamped to 1..10, so level 1 gives 2, level 3 gives 3 and level 10 gives 6.
    return 2 + (Math.clamp(level, 1, 10) - 1) / 2;
  }

  public static void refresh(final CompoundTag state, final int duration) {
    final boolean active = remaining(state) > 0;
    // Never shortens an active burn, and a negative duration acts as zero.
    state.putInt("remaining", Math.max(remaining(state), Math.max(0, duration)));
    if (!active) {
      state.putInt("nextDamage", DAMAGE_INTERVAL);
    }
  }

  public static int remaining(final CompoundTag state) {
    return Math.max(0, state.getInt("remaining"));
  }

  /**
   * Advances one tick and returns whether this tick deals the one-second damage.
   */
  public static boolean tick(final CompoundTag state) {
    final int remaining = remaining(state);
    if (remaining <= 0) {
      return false;
    }
    int next = state.contains("nextDamage") ? state.getInt("nextDamage") : DAMAGE_INTERVAL;
    // Clamping keeps a bad stored value within one interval. A fresh 40-tick burn hits on the 20th
    // and 40th calls.
    next = Math.clamp(next, 1, DAMAGE_INTERVAL);
    next--;
    state.putInt("remaining", remaining - 1);
    state.putInt("nextDamage", next == 0 ? DAMAGE_INTERVAL : next);
    return next == 0;
  }
}
