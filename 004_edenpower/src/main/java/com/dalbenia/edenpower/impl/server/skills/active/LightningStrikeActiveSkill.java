/*
 * A charged, targeted skill that strikes one entity with lightning. Each tuning value comes from
 * the skill catalog's value set for this ID, with a fallback constant when the skill or key is
 * absent. cast raycasts for an aimed entity within range and passes it to castOnTarget.
 * castOnTarget powers a living creeper, deals spell damage scaled by spell power and broadcasts
 * the bolt visual to nearby clients. No lightning entity is spawned here.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.combat.targeting.ActiveSkillTargetingHelper;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillCastType;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;
import com.dalbenia.edenpower.impl.spell.ActiveSkillTargeting;
import com.dalbenia.edenpower.mixin.CreeperPowerAccessor;
import com.dalbenia.edenpower.network.SLightningStrikePayload;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

public class LightningStrikeActiveSkill implements ActiveSkill {

  public static final String ID = "lightning_strike";

  // 施放时间 1.5s（30 tick）
  private static final float FALLBACK_CAST_SECONDS = 1.5F;
  private static final int FALLBACK_COOLDOWN_TICKS = 8 * 20;
  private static final float FALLBACK_MANA_COST = 30.0F;
  private static final float FALLBACK_DAMAGE = 8.0F;
  private static final int FALLBACK_RANGE = 24;
  /** 闪电入口悬于目标身上方(劈下的视觉起点)。 */
  private static final double BOLT_HEIGHT = 12.0;
  /** 闪电特效的下发广播半径（纯视觉，范围内玩家可见）。 */
  private static final double BROADCAST_RADIUS = 64.0;

  @Override
  public @NotNull Set<String> requiredValueKeys() {
    return Set.of("cast_seconds", "cooldown_seconds", "mana_cost", "damage", "range");
  }

  @Override
  public @NotNull String id() {
    return ID;
  }

  @Override
  public ActiveSkillCastType castType() {
    return ActiveSkillCastType.CHARGED;
  }

  @Override
  public int castTimeTicks(final int level) {
    // Seconds become ticks and negative values clamp to 0, so 1.5 gives 30.
    final ValueSet values = this.valueSet("cast_seconds");
    if (values == null) {
      return Math.round(FALLBACK_CAST_SECONDS * 20.0F);
    }
    return Math.max(0, Math.round(values.getValue(level) * 20.0F));
  }

  @Override
  public int cooldownTicks(final int level) {
    final ValueSet values = this.valueSet("cooldown_seconds");
    if (values == null) {
      // Without a value set, the fallback is 160 ticks.
      return FALLBACK_COOLDOWN_TICKS;
    }
    return Math.max(0, Math.round(values.getValue(level) * 20.0F));
  }

  @Override
  public float manaCost(final int level) {
    final ValueSet values = this.valueSet("mana_cost");
    if (values == null) {
      return FALLBACK_MANA_COST;
    }
    // A negative configured cost clamps to 0.
    return Math.max(0.0F, values.getValue(level));
  }

  @Override
  public float baseSpellDamage(final int level) {
    final ValueSet values = this.valueSet("damage");
    if (values == null) {
      return FALLBACK_DAMAGE;
    }
    return Math.max(0.0F, values.getValue(level));
  }

  @Override
  public ActiveSkillTargeting targeting() {
    return ActiveSkillTargeting.TARGETED;
  }

  @Override
  public int targetRange(final int level) {
    final ValueSet values = this.valueSet("range");
    if (values == null) {
      return FALLBACK_RANGE;
    }
    // A range that rounds to 0 or less, such as 0.4, falls back to 24.
    final int range = Math.round(values.getValue(level));
    return range > 0 ? range : FALLBACK_RANGE;
  }

  @Override
  public void cast(final @NotNull ServerPlayer player, final int level) {
    // 没有对准的目标则不落雷
    final Entity aimed = ActiveSkillTargetingHelper.raycastTarget(player, this.targetRange(level));
    if (aimed != null) {
      this.castOnTarget(player, aimed, level);
    }
  }

  @Override
  public void castOnTarget(final @NotNull ServerPlayer player, final @NotNull Entity target,
      final int level) {
    final ServerLevel serverLevel = player.serverLevel();
    // The strike and its visual aim at the bounding-box centre, not the feet.
    final Vec3 hit = target.getBoundingBox().getCenter();

    // 苦力怕被闪电击中 → 设为充能状态
    if (target instanceof final Creeper creeper && creeper.isAlive()) {
      // Sets the creeper's powered entry in its synced entity data through the mixin accessor.
      creeper.getEntityData().set(CreeperPowerAccessor.edenPower$poweredData(), true);
    }

    final double spellPower =
        AttributeRegistry.safeValue(player, AttributeRegistry.SPELL_POWER);
    final float damage = ActiveSkillScaling.spellDamage(this.baseSpellDamage(level), spellPower);
    // When the scaled damage is 0, the hurt call is skipped, but the creeper charge and the visual
    // still happen.
    if (damage > 0.0F) {
      SpellDamage.hurt(target, SpellDamage.source(player, ID), damage);
    }

    this.drawLightning(serverLevel, hit);
  }

  /** 给 64 格内的客户端下发闪电特效载荷（附带随机种子）。 */
  private void drawLightning(final ServerLevel level, final Vec3 hit) {
    final Vec3 strikeFrom = hit.add(0.0, BOLT_HEIGHT, 0.0);
    // A null excluded player means every player within 64 blocks of the hit receives the payload,
    // including the caster. The random seed travels with the payload for the client to use.
    PacketDistributor.sendToPlayersNear(level, null, hit.x, hit.y, hit.z, BROADCAST_RADIUS,
        new SLightningStrikePayload(strikeFrom, hit, level.random.nextLong()));
  }

  private ValueSet valueSet(final String key) {
    // A missing skill or key yields null, which each caller turns into its fallback constant.
    final SkillView skill = SkillCatalog.get().getISkill(ID);
    return skill == null ? null : skill.getValueSet(key);
  }
}
