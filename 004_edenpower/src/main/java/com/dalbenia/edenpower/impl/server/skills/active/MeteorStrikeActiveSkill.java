/*
 * Defines a charged, targeted meteor spell whose numbers come from the skill catalog entry
 * "meteor_strike", with a fixed fallback for each value when the entry or key is missing. Charging
 * hands the aimed entity to MeteorStrikeTracker as a landing preview, and cancelling removes that
 * preview. Casting raycasts again, scales damage by the caster's spell power and passes damage and
 * blast radius to the tracker, which reuses the preview's id and spawn point if one is still
 * stored.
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

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 陨星坠落：蓄力时预览落点，释放后陨石自目标上方坠落，落地造成 AOE 爆炸伤害。
 */
public class MeteorStrikeActiveSkill implements ActiveSkill {
    public static final String ID = "meteor_strike";

    /** SkillCatalog 中没有该技能数值时使用的回退常量。 */
    private static final float FALLBACK_CAST_SECONDS = 1.5F;
    /**
     * 400 ticks is 20 seconds at 20 ticks per second, the same seconds-to-ticks factor the catalog
     * path applies.
     */
    private static final int FALLBACK_COOLDOWN_TICKS = 400;
    private static final float FALLBACK_MANA_COST = 25.0F;
    private static final float FALLBACK_DAMAGE = 9.0F;
    private static final int FALLBACK_RANGE = 24;
    private static final float FALLBACK_AOE_RADIUS = 3.0F;

    @Override
    public @NotNull Set<String> requiredValueKeys() {
        return Set.of("cast_seconds", "cooldown_seconds", "mana_cost", "damage", "range", "aoe_radius_blocks");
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
    public int castTimeTicks(int level) {
        var vs = valueSet("cast_seconds");
        // The fallback gives round(1.5 × 20) = 30 ticks; catalog values are clamped at 0, so a
        // negative cast time turns into an instant 0-tick cast.
        if (vs == null) return Math.round(FALLBACK_CAST_SECONDS * 20F);
        return Math.max(0, Math.round(vs.getValue(level) * 20F));
    }

    @Override
    public int cooldownTicks(int level) {
        var vs = valueSet("cooldown_seconds");
        if (vs == null) return FALLBACK_COOLDOWN_TICKS;
        return Math.max(0, Math.round(vs.getValue(level) * 20F));
    }

    @Override
    public float manaCost(int level) {
        var vs = valueSet("mana_cost");
        if (vs == null) return FALLBACK_MANA_COST;
        return Math.max(0F, vs.getValue(level));
    }

    @Override
    public float baseSpellDamage(int level) {
        var vs = valueSet("damage");
        if (vs == null) return FALLBACK_DAMAGE;
        return Math.max(0F, vs.getValue(level));
    }

    @Override
    public ActiveSkillTargeting targeting() {
        return ActiveSkillTargeting.TARGETED;
    }

    @Override
    public int targetRange(int level) {
        var vs = valueSet("range");
        if (vs == null) return FALLBACK_RANGE;
        // Rounding happens before the check, so a catalog range of 0.4 rounds to 0 and falls back
        // to 24 instead of producing a zero-length raycast.
        int r = Math.round(vs.getValue(level));
        return r > 0 ? r : FALLBACK_RANGE;
    }

    /**
     * 陨星爆炸的 AOE 半径；数值无效时使用回退值。
     */
    public float aoeRadius(int level) {
        var vs = valueSet("aoe_radius_blocks");
        if (vs == null) return FALLBACK_AOE_RADIUS;
        float r = vs.getValue(level);
        // The r > 0F test is also false for NaN, so a NaN, zero or negative radius all fall back
        // to 3.0 blocks.
        return r > 0F ? r : FALLBACK_AOE_RADIUS;
    }

    @Override
    public void onChannelStart(@NotNull ServerPlayer player, @Nullable Entity target, int level, int totalTicks) {
        // With no target nothing is stored or broadcast; a later cast then launches with a freshly
        // computed spawn point.
        if (target == null) {
            return;
        }
        // totalTicks is clamped to at least 1 so the client fade-in never has zero length.
        MeteorStrikeTracker.beginPreview(player, target, Math.max(1, totalTicks));
    }

    @Override
    public void onChannelCancel(@NotNull ServerPlayer player, int level) {
        MeteorStrikeTracker.cancelPreview(player);
    }

    @Override
    public void cast(@NotNull ServerPlayer player, int level) {
        // 重新射线检测目标；未命中时不施放。
        Entity t = ActiveSkillTargetingHelper.raycastTarget(player, targetRange(level));
        // The entity hit now may differ from the one previewed; the tracker recomputes the impact
        // from this entity but keeps the preview's spawn point and id.
        if (t != null) castOnTarget(player, t, level);
    }

    @Override
    public void castOnTarget(@NotNull ServerPlayer player, @NotNull Entity target, int level) {
        var power = AttributeRegistry.safeValue(player, AttributeRegistry.SPELL_POWER);
        // Damage is the level's base damage combined with the caster's current spell power, read
        // at release rather than at charge start.
        float dmg = ActiveSkillScaling.spellDamage(baseSpellDamage(level), power);
        MeteorStrikeTracker.launch(player, target, dmg, aoeRadius(level));
    }

    private ValueSet valueSet(String key) {
        // The catalog is queried on every call with no caching, so each cast uses whatever values
        // the catalog holds at that moment.
        SkillView view = SkillCatalog.get().getISkill(ID);
        if (view == null) return null;
        return view.getValueSet(key);
    }
}
