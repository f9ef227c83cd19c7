/*
 * Stats for the pech curse active skill, each read per level from the skill catalog's value sets
 * and falling back to constants when the skill or key is missing, plus a cast that launches the
 * curse through PechCurseTracker. Second-based values become ticks at 20 per second. cast combines
 * the aim direction, speed, spell-power-scaled damage, effect length, flight lifetime and area
 * radius into one tracker call.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class PechCurseActiveSkill implements ActiveSkill {
    public static final String ID = "pech_curse";
    /**
     * 400 ticks is 20 seconds.
     */
    private static final int FALLBACK_COOLDOWN_TICKS = 400;
    private static final float FALLBACK_MANA_COST = 30.0f;
    private static final float FALLBACK_DAMAGE = 7.0f;
    private static final float FALLBACK_RADIUS = 2.0f;
    private static final float FALLBACK_EFFECT_SECONDS = 5.0f;
    /**
     * Blocks per tick; sets both the launch velocity and the flight lifetime.
     */
    private static final double SPEED = 1.5;

    @Override
    public @NotNull Set<String> requiredValueKeys() {
        return Set.of("cooldown_seconds", "mana_cost", "damage", "range", "aoe_radius_blocks", "effect_seconds");
    }

    @Override
    public @NotNull String id() {
        return ID;
    }

    @Override
    public int cooldownTicks(int level) {
        ValueSet values = valueSet("cooldown_seconds");
        if (values == null) {
            return FALLBACK_COOLDOWN_TICKS;
        }
        // e.g. 12.5 seconds rounds to 250 ticks; negative values become 0.
        return Math.max(0, Math.round(values.getValue(level) * 20.0f));
    }

    @Override
    public float manaCost(int level) {
        ValueSet values = valueSet("mana_cost");
        if (values == null) {
            return FALLBACK_MANA_COST;
        }
        return Math.max(0.0f, values.getValue(level));
    }

    @Override
    public float baseSpellDamage(int level) {
        ValueSet values = valueSet("damage");
        if (values == null) {
            return FALLBACK_DAMAGE;
        }
        return Math.max(0.0f, values.getValue(level));
    }

    public float flightRange(int level) {
        // Same range at every level.
        return 48.0f;
    }

    @Override
    public int targetRange(int level) {
        return 48;
    }

    @Override
    public boolean usesAimAssist() {
        return true;
    }

    @Override
    public boolean acceptsAimTarget(Entity caster, Entity target) {
        return target instanceof LivingEntity;
    }

    public float areaRadius(int level) {
        ValueSet values = valueSet("aoe_radius_blocks");
        if (values == null) {
            return FALLBACK_RADIUS;
        }
        float radius = values.getValue(level);
        // A non-positive radius falls back to 2 rather than being clamped.
        return radius > 0.0f ? radius : FALLBACK_RADIUS;
    }

    public int effectTicks(int level) {
        ValueSet values = valueSet("effect_seconds");
        if (values == null) {
            // The fallback 5 seconds is 100 ticks.
            return Math.round(FALLBACK_EFFECT_SECONDS * 20.0f);
        }
        return Math.max(0, Math.round(values.getValue(level) * 20.0f));
    }

    @Override
    public void cast(@NotNull ServerPlayer player, int level) {
        Vec3 look = player.getLookAngle();
        Vec3 origin = InstantCastOrigin.of(player);
        // Aims from the cast origin toward the free-aim point; the look vector is also supplied to
        // aimDirection.
        Vec3 direction = FireballActiveSkill.aimDirection(origin,
            freeAim(player, level, 1.0f).point(), look);
        Vec3 velocity = direction.scale(SPEED);
        // Base damage is scaled by the caster's spell power attribute.
        float damage = ActiveSkillScaling.spellDamage(baseSpellDamage(level),
            AttributeRegistry.safeValue(player, AttributeRegistry.SPELL_POWER));
        int effectTicks = effectTicks(level);
        // 48 / 1.5 gives a 32-tick lifetime, about 48 blocks of travel.
        int maxAge = (int) Math.ceil(flightRange(level) / SPEED);
        PechCurseTracker.cast(player, origin, velocity, damage, effectTicks, maxAge, areaRadius(level));
    }

    private ValueSet valueSet(String key) {
        // Looked up on every call; a missing skill or key yields null, and each caller then uses
        // its fallback.
        SkillView skill = SkillCatalog.get().getISkill(ID);
        if (skill == null) {
            return null;
        }
        return skill.getValueSet(key);
    }
}
