package com.dalbenia.edenpower.impl.server.effects;

import net.minecraft.resources.ResourceLocation;

/** Shared constants for the Soul Lantern effect. */
public final class SoulLanternEffect {
  /** Slowness per Soul Lantern level. */
  public static final float SLOW_PER_LEVEL = 0.05F;
  /** Slowness duration: five seconds. */
  public static final int DURATION_TICKS = 100;
  /** Relight lock: three seconds. */
  public static final int RELIGHT_LOCK_TICKS = 60;

  /**
   * A fixed id for the slowness attribute modifier, so that modifier can always be found and
   * removed again by this id.
   */
  public static final ResourceLocation SLOWNESS_MODIFIER = ResourceLocation.fromNamespaceAndPath(
      "eden_power", "soul_lantern_slowness");

  private SoulLanternEffect() {}
}
