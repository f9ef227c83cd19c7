/*
 * Resolves the eldritch orb skill's per-level tuning and spawns the orb entity that carries out
 * the effect. Getters read the skill's value sets from SkillCatalog, convert seconds to ticks at
 * 20 per second, and clamp the result. They fall back to the constants here when the skill or key
 * is absent. tryCast scales base damage by spell power and builds an EldritchOrbEntity with
 * radius, attack count, interval and duration. It credits the orb's damage to this skill and
 * reports whether the level accepted the entity. canCast refuses spectators and players
 * ShadowLurkManager reports as lurking.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;
import com.dalbenia.edenpower.impl.spellport.EldritchOrbEntity;
import com.dalbenia.edenpower.impl.spellport.ShadowLurkManager;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;

/** Spawns an eldritch orb that periodically shocks the area around it. */
public class EldritchOrbActiveSkill implements ActiveSkill {
    public static final String ID = "eldritch_orb";
    /**
     * 800 ticks is 40 seconds.
     */
    private static final int FALLBACK_COOLDOWN_TICKS = 800;
    private static final float FALLBACK_MANA_COST = 40f;
    private static final float FALLBACK_DAMAGE = 3f;
    private static final float FALLBACK_RADIUS = 5f;
    private static final float FALLBACK_FIELD_SECONDS = 10f;
    private static final float FALLBACK_SHOCK_INTERVAL_SECONDS = 2.5f;
    /**
     * At least one attack per shock when no table exists.
     */
    private static final int FALLBACK_ATTACK_COUNT = 1;

    @Override
    public @NotNull Set<String> requiredValueKeys() { return Set.of("cooldown_seconds", "mana_cost", "damage",
            "aoe_radius_blocks", "field_seconds", "shock_interval_seconds", "attack_count"); }
    @Override public @NotNull String id() { return ID; }

    @Override
    public boolean canCast(@NotNull ServerPlayer player, int level) {
        // Spectators and lurking players cannot cast; every other state is allowed.
        return !player.isSpectator() && !ShadowLurkManager.isLurking(player);
    }
    @Override
    public int cooldownTicks(int level) {
        var values = valueSet("cooldown_seconds");
        if (values == null) return FALLBACK_COOLDOWN_TICKS;
        // Seconds to ticks, with negative values clamped to 0; e.g. 30 s gives 600 ticks.
        return Math.max(0, Math.round(values.getValue(level) * 20f));
    }
    @Override
    public float manaCost(int level) {
        var values = valueSet("mana_cost");
        if (values == null) return FALLBACK_MANA_COST;
        return Math.max(0f, values.getValue(level));
    }
    @Override
    public float baseSpellDamage(int level) {
        var values = valueSet("damage");
        if (values == null) return FALLBACK_DAMAGE;
        // A missing table returns a flat 3 at every level, with no level scaling.
        return Math.max(0f, values.getValue(level));
    }
    public float areaRadius(int level) {
        var values = valueSet("aoe_radius_blocks");
        if (values == null) return FALLBACK_RADIUS;
        float radius = values.getValue(level);
        // Non-positive radii fall back to 5 blocks.
        return radius > 0f ? radius : FALLBACK_RADIUS;
    }
    public int durationTicks(int level) {
        var values = valueSet("field_seconds");
        if (values == null) return Math.round(FALLBACK_FIELD_SECONDS * 20f);
        // The orb's lifetime is read from the field_seconds key; e.g. 10 s gives 200 ticks, with a
        // minimum of 1.
        return Math.max(1, Math.round(values.getValue(level) * 20f));
    }
    public int shockIntervalTicks(int level) {
        var values = valueSet("shock_interval_seconds");
        if (values == null) return Math.round(FALLBACK_SHOCK_INTERVAL_SECONDS * 20f);
        // The interval is at least one tick; 2.5 s gives 50.
        return Math.max(1, Math.round(values.getValue(level) * 20f));
    }
    public int attackCount(int level) {
        var values = valueSet("attack_count");
        if (values == null) return FALLBACK_ATTACK_COUNT;
        // Rounded and raised to at least one; e.g. 2.4 gives 2 and 0.3 gives 1.
        return Math.max(1, Math.round(values.getValue(level)));
    }

    @Override
    public void cast(@NotNull ServerPlayer player, int level) {
        // Delegates with no target and discards the spawn result.
        tryCast(player, null, level);
    }

    @Override
    public boolean tryCast(@NotNull ServerPlayer player, Entity target, int level) {
        // Damage is fixed when the orb is built, using the caster's spell power at that moment.
        float damage = ActiveSkillScaling.spellDamage(baseSpellDamage(level),
            AttributeRegistry.safeValue(player, AttributeRegistry.SPELL_POWER));
        EldritchOrbEntity orb = new EldritchOrbEntity(player.serverLevel(), player, damage, areaRadius(level),
            attackCount(level), shockIntervalTicks(level), durationTicks(level));
        // Credit the orb's damage to this skill.
        orb.setCastCredit(SpellDamage.credit(player, ID));
        // Success depends on whether the level accepted the new orb.
        return player.serverLevel().addFreshEntity(orb);
    }

    private ValueSet valueSet(String key) {
        // The catalog is queried on every call.
        var skill = SkillCatalog.get().getISkill(ID);
        return skill == null ? null : skill.getValueSet(key);
    }
}
