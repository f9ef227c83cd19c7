/*
 * Fires a frost arrow as a free-aimed active skill. Each tuning value is read per level from the
 * skill's value table, with a fallback. The arrow starts at the caster's hand position from
 * InstantCastOrigin and heads toward the aim-assisted free-aim point. Its damage scales with the
 * caster's spell power. SkillFrostArrow receives the damage, the slow fraction and the slow
 * duration in ticks.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;
import com.dalbenia.edenpower.impl.spell.ActiveSkillTargeting;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class FrostArrowActiveSkill implements ActiveSkill {

  public static final String ID = "frost_arrow";

  private static final int FALLBACK_COOLDOWN_TICKS = 5 * 20;
  private static final float FALLBACK_MANA_COST = 25.0F;
  private static final float FALLBACK_DAMAGE = 6.0F;
  private static final float FALLBACK_SLOW_SECONDS = 3.0F;
  private static final float FALLBACK_SLOW_EFFECT = 0.10F;

  @Override
  public @NotNull Set<String> requiredValueKeys() {
    return Set.of("cooldown_seconds", "mana_cost", "damage", "slow_seconds", "slow_effect_percent");
  }

  @Override
  public @NotNull String id() {
    return ID;
  }

  @Override
  public int targetRange(final int level) {
    // The range is fixed at 48 for every level.
    return 48;
  }

  @Override
  public ActiveSkillTargeting targeting() {
    return ActiveSkillTargeting.FREE;
  }

  @Override
  public boolean usesAimAssist() {
    return true;
  }

  @Override
  public int cooldownTicks(final int level) {
    // Seconds become ticks, so the 5-second fallback gives 100 ticks.
    return Math.round(ActiveSkillValues.read(ID, "cooldown_seconds", level, 5.0F, 0.0F,
        Float.MAX_VALUE) * 20.0F);
  }

  @Override
  public float manaCost(final int level) {
    return ActiveSkillValues.read(ID, "mana_cost", level, FALLBACK_MANA_COST, 0.0F, Float.MAX_VALUE);
  }

  @Override
  public float baseSpellDamage(final int level) {
    return ActiveSkillValues.read(ID, "damage", level, FALLBACK_DAMAGE, 0.0F, Float.MAX_VALUE);
  }

  @Override
  public void cast(final @NotNull ServerPlayer player, final int level) {
    // A plain cast passes no target, and tryCast does not use its target argument.
    this.tryCast(player, null, level);
  }

  @Override
  public boolean tryCast(final @NotNull ServerPlayer player, final Entity target, final int level) {
    final Vec3 spawn = InstantCastOrigin.of(player);
    final Vec3 look = player.getLookAngle();
    // The free-aim point sets the direction, and the look vector is passed to aimDirection
    // alongside it.
    final Vec3 aim = this.freeAim(player, level, 1.0F).point();
    final Vec3 direction = FireballActiveSkill.aimDirection(spawn, aim, look);
    final double spellPower = AttributeRegistry.safeValue(player, AttributeRegistry.SPELL_POWER);
    final float damage = ActiveSkillScaling.spellDamage(baseSpellDamage(level), spellPower);
    final SkillFrostArrow arrow = new SkillFrostArrow(player, spawn, direction, damage,
        this.slowEffect(level), Math.round(this.slowSeconds(level) * 20.0F));
    // Success means the level accepted the new entity.
    return player.serverLevel().addFreshEntity(arrow);
  }

  @Override
  public void castOnTarget(final @NotNull ServerPlayer player, final @NotNull Entity target,
      final int level) {
    // An explicit target changes nothing here: the arrow still flies along the free aim.
    this.cast(player, level);
  }

  private float slowSeconds(final int level) {
    return ActiveSkillValues.read(ID, "slow_seconds", level, FALLBACK_SLOW_SECONDS, 0.0F,
        Float.MAX_VALUE);
  }

  private float slowEffect(final int level) {
    // The value is configured as a percentage and returned as a fraction, so the fallback of 10
    // yields 0.10.
    return ActiveSkillValues.read(ID, "slow_effect_percent", level, FALLBACK_SLOW_EFFECT * 100.0F,
        0.0F, Float.MAX_VALUE) / 100.0F;
  }
}
