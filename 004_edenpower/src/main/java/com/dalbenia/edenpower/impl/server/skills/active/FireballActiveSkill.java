/*
 * Launches a fireball from the caster's instant-cast origin toward the free-aim point. Values are
 * read through ActiveSkillValues.read with a fallback and a clamp range, and seconds are converted
 * to ticks at 20 per second. tryCast works out the direction, sets the fire duration, and marks
 * the projectile with spell-power-scaled damage credited to this skill. It returns whether the
 * level added the projectile.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/** Launches a fireball toward the free-aim point. */
public class FireballActiveSkill implements ActiveSkill {
    public static final String ID = "fireball";
    /**
     * 60 ticks equals 3 seconds; it is passed to the reader as 3.0 seconds.
     */
    private static final int FALLBACK_COOLDOWN_TICKS = 60;
    private static final float FALLBACK_MANA_COST = 20f;
    private static final float FALLBACK_DAMAGE = 5f;
    /**
     * The same 48 blocks is reported as the target range.
     */
    private static final double AIM_DISTANCE = 48.0;

    @Override
    public @NotNull Set<String> requiredValueKeys() { return Set.of("cooldown_seconds", "mana_cost", "damage", "ignite_seconds"); }
    @Override public @NotNull String id() { return ID; }
    @Override public boolean usesAimAssist() { return true; }
    @Override public int targetRange(int level) { return (int) AIM_DISTANCE; }

    @Override
    public int cooldownTicks(int level) {
        // The fallback is converted to seconds so the reader always works in seconds, and the
        // result is converted back; e.g. 3.0 s becomes 60 ticks.
        return Math.round(ActiveSkillValues.read(ID, "cooldown_seconds", level,
            FALLBACK_COOLDOWN_TICKS / 20.0f, 0f, Float.MAX_VALUE) * 20.0f);
    }
    @Override
    public float manaCost(int level) {
        return ActiveSkillValues.read(ID, "mana_cost", level, FALLBACK_MANA_COST, 0f, Float.MAX_VALUE);
    }
    @Override
    public float baseSpellDamage(int level) {
        return ActiveSkillValues.read(ID, "damage", level, FALLBACK_DAMAGE, 0f, Float.MAX_VALUE);
    }
    /** Fire duration in ticks, read from the level table. */
    public int ignitionTicks(int level) {
        // The fallback varies by level via FireballIgnitionState. The value is clamped to 0
        // through 3600 seconds, so at most 72000 ticks.
        return Math.round(ActiveSkillValues.read(ID, "ignite_seconds", level,
            FireballIgnitionState.defaultSeconds(level), 0f, 3_600f) * 20.0f);
    }

    @Override
    public void cast(@NotNull ServerPlayer player, int level) {
        tryCast(player, null, level);
    }

    @Override
    public boolean tryCast(@NotNull ServerPlayer player, Entity target, int level) {
        Vec3 look = player.getLookAngle();
        Vec3 spawn = InstantCastOrigin.of(player);
        // The aim point is resolved from the free-aim query for this level.
        Vec3 aim = freeAim(player, level, 1.0f).point();
        Vec3 direction = aimDirection(spawn, aim, look);
        SkillFireball fireball = new SkillFireball(player.level(), player, spawn, direction);
        fireball.setIgnitionTicks(ignitionTicks(level));
        // Damage is computed at cast time and stored on the projectile, along with the skill id
        // and the caster.
        SpellDamage.mark(fireball, ActiveSkillScaling.spellDamage(baseSpellDamage(level),
            AttributeRegistry.safeValue(player, AttributeRegistry.SPELL_POWER)), ID, player);
        return player.level().addFreshEntity(fireball);
    }

    /**
     * Package-visible static helper; the threshold treats points closer than 1e-4 blocks as the
     * same point.
     */
    static Vec3 aimDirection(Vec3 spawn, Vec3 aimPoint, Vec3 look) {
        Vec3 direction = aimPoint.subtract(spawn);
        // When the spawn point coincides with the aim point, fall back to the look direction.
        return direction.lengthSqr() < 1.0e-8 ? look.normalize() : direction.normalize();
    }
}
