/*
 * Resolves the earth-shock skill's per-level tuning and starts a field when the skill is cast.
 * Each getter looks up the skill's value set in SkillCatalog, converts seconds to ticks at 20 per
 * second, and clamps the result. When the skill or key is missing, the getter falls back to a
 * constant here. cast folds the caster's spell power into both base damages, then passes them with
 * the radius, interval and duration to EarthShockTracker, which runs the field from then on.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/** Places a persistent earth-shock field around the caster's position. */
public class EarthShockActiveSkill implements ActiveSkill {
    public static final String ID = "earth_shock";
    /**
     * 500 ticks is 25 seconds at 20 ticks per second.
     */
    private static final int FALLBACK_COOLDOWN_TICKS = 500;
    private static final float FALLBACK_MANA_COST = 40f;
    private static final float FALLBACK_DAMAGE = 2f;
    private static final float FALLBACK_RING_DAMAGE = 5f;
    private static final float FALLBACK_RADIUS = 5f;
    /**
     * 10 seconds becomes 200 field ticks.
     */
    private static final float FALLBACK_FIELD_SECONDS = 10f;
    /**
     * 2.5 seconds becomes 50 ticks between zaps.
     */
    private static final float FALLBACK_SHOCK_INTERVAL_SECONDS = 2.5f;

    @Override
    public @NotNull Set<String> requiredValueKeys() { return Set.of("cooldown_seconds", "mana_cost", "damage", "ring_damage",
            "aoe_radius_blocks", "field_seconds", "shock_interval_seconds"); }
    @Override public @NotNull String id() { return ID; }

    @Override
    public int cooldownTicks(int level) {
        var values = valueSet("cooldown_seconds");
        if (values == null) return FALLBACK_COOLDOWN_TICKS;
        // Negative tables clamp to 0; e.g. 12.5 s rounds to 250 ticks.
        return Math.max(0, Math.round(values.getValue(level) * 20f));
    }
    @Override
    public float manaCost(int level) {
        var values = valueSet("mana_cost");
        if (values == null) return FALLBACK_MANA_COST;
        return Math.max(0f, values.getValue(level));
    }
    @Override
    public float baseSpellDamage(int level) { return damageValue("damage", FALLBACK_DAMAGE, level); }
    public float baseRingDamage(int level) { return damageValue("ring_damage", FALLBACK_RING_DAMAGE, level); }

    /**
     * Unlike the other getters, a missing table does not return the flat fallback. The fallback is
     * scaled by level through ActiveSkillScaling.damageForLevel. The maximum level comes from the
     * catalog entry, or 10 when the skill is absent.
     */
    private float damageValue(String key, float fallback, int level) {
        var values = valueSet(key);
        if (values != null) return Math.max(0f, values.getValue(level));
        SkillView skill = SkillCatalog.get().getISkill(ID);
        int maximum = skill == null ? 10 : skill.getMaximumLevel();
        return ActiveSkillScaling.damageForLevel(fallback, level, maximum);
    }
    public float areaRadius(int level) {
        var values = valueSet("aoe_radius_blocks");
        if (values == null) return FALLBACK_RADIUS;
        float radius = values.getValue(level);
        // A zero or negative table value reverts to the 5-block fallback rather than clamping to
        // zero.
        return radius > 0f ? radius : FALLBACK_RADIUS;
    }
    public int fieldTicks(int level) {
        var values = valueSet("field_seconds");
        if (values == null) return Math.round(FALLBACK_FIELD_SECONDS * 20f);
        // Short durations still last at least one tick; e.g. 0.01 s rounds to 0 and is raised to
        // 1.
        return Math.max(1, Math.round(values.getValue(level) * 20f));
    }
    public int shockIntervalTicks(int level) {
        var values = valueSet("shock_interval_seconds");
        if (values == null) return Math.round(FALLBACK_SHOCK_INTERVAL_SECONDS * 20f);
        return Math.max(1, Math.round(values.getValue(level) * 20f));
    }

    @Override
    public void cast(@NotNull ServerPlayer player, int level) {
        // Spell power is read once and scales both the zap and the ring damage.
        double spellPower = AttributeRegistry.safeValue(player, AttributeRegistry.SPELL_POWER);
        float damage = ActiveSkillScaling.spellDamage(baseSpellDamage(level), spellPower);
        float ringDamage = ActiveSkillScaling.spellDamage(baseRingDamage(level), spellPower);
        // The field stays at the caster's position at cast time; it does not follow the player
        // afterward.
        Vec3 center = player.position();
        EarthShockTracker.cast(player, center, damage, ringDamage, areaRadius(level),
                shockIntervalTicks(level), fieldTicks(level));
    }

    /**
     * The catalog is queried on every call, so each getter sees the catalog's current entry.
     */
    private ValueSet valueSet(String key) {
        SkillView skill = SkillCatalog.get().getISkill(ID);
        return skill == null ? null : skill.getValueSet(key);
    }
}
