package com.dalbenia.edenpower.impl.server.effects;

import com.dalbenia.edenpower.impl.combat.targeting.SpellTargets;
import com.dalbenia.edenpower.impl.spellport.mixin.LivingEntityDamageAccessor;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/**
 * Applies server-side damage while the target's root owner has its invulnerability cooldown
 * cleared; the cooldown and the owner's last-hurt amount are restored afterwards.
 */
public final class DamageStateGuard {
  private DamageStateGuard() {}

  /** Damages the target with its owner root's cooldown cleared, then restores the owner's state. */
  public static boolean hurt(Entity target, DamageSource source, float amount) {
    // Client-side calls are rejected, and so are NaN, infinite, zero and negative amounts.
    if (target == null || target.level().isClientSide()
        || !Float.isFinite(amount) || amount <= 0.0F) return false;
    // The cooldown is cleared on the root owner, not on the hit entity, because the hit lands
    // through the owner.
    Entity owner = SpellTargets.root(target);
    if (owner == null || owner.isRemoved()) return false;
    // An ender dragon is damaged through its head part.
    Entity hurtTarget = target instanceof EnderDragon dragon ? dragon.head : target;
    LivingEntityDamageAccessor access = owner instanceof LivingEntityDamageAccessor a ? a : null;
    // The values are restored in the finally block even if hurt throws. The hit therefore leaves
    // the owner's invulnerability window as it found it.
    int savedCooldown = owner.invulnerableTime;
    // A non-living owner has no last-hurt value, and this 0 is never written back.
    float savedLastHurt = access == null ? 0.0F : access.eldritchOrb$getLastHurt();
    try {
      owner.invulnerableTime = 0;
      return hurtTarget.hurt(source, amount);
    } finally {
      owner.invulnerableTime = savedCooldown;
      if (access != null) access.eldritchOrb$setLastHurt(savedLastHurt);
    }
  }
}
