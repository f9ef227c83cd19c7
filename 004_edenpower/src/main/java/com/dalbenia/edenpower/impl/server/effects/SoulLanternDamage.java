package com.dalbenia.edenpower.impl.server.effects;

/**
 * Damage rules for Soul Lantern: 5% of the damage taken is stored per level, and the stored
 * damage detonates once it reaches the remaining health.
 */
final class SoulLanternDamage {
  static final float SETTLE_PER_LEVEL = 0.05F;

  private SoulLanternDamage() {}

  static float storedDamage(float taken, int level) {
    // With 20 damage taken at level 3, the stored damage is 20 × 0.05 × 3 = 3.0.
    return taken * SETTLE_PER_LEVEL * level;
  }

  static boolean shouldDetonate(float storedDamage, float remainingHealth) {
    // Zero stored damage or zero health never detonates. Stored damage equal to the remaining
    // health does detonate.
    return storedDamage > 0.0F && remainingHealth > 0.0F && storedDamage >= remainingHealth;
  }
}
