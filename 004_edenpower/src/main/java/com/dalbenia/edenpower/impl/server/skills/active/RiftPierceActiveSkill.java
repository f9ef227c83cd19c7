/*
 * Defines a charged, free-aimed skill that launches a piercing projectile. Each per-level number
 * (cooldown, mana, cast time, first-hit damage and delayed rift damage) is read through `value`.
 * That method clamps the level to 1..10 and passes the default table entry to
 * `ActiveSkillValues.read` as the fallback. Casting reads the caster's spell power once and scales
 * both damages with it. It then spawns a `RiftPierceEntity` at the eye, aimed at the free-aim
 * point, and plays the launch sound only if the world accepted the entity.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.definition.SkillConfiguration;
import com.dalbenia.edenpower.impl.definition.SkillPrefab;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillCastType;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;
import com.dalbenia.edenpower.impl.spell.ActiveSkillTargeting;
import com.dalbenia.edenpower.impl.spellport.ImportedDamage;
import com.dalbenia.edenpower.impl.util.ActiveSkillAudio;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public final class RiftPierceActiveSkill implements ActiveSkill {
    public static final String ID = "rift_pierce";
    public static final int MAX_LEVEL = 10;
    /**
     * Built once and unmodifiable. Its key set is returned by `requiredValueKeys`, so every entry
     * added here becomes a required key.
     */
    private static final Map<String, ValueSet> DEFAULTS = defaults();

    private static Map<String, ValueSet> defaults() {
        Map<String, ValueSet> values = new LinkedHashMap<>();
        // Each entry passes a first-level value, a growth figure and a unit suffix to
        // `SpellPresets.activeScaling`. For example, "seconds" becomes the key
        // skill.eden_power.unit.seconds.
        values.put("cooldown_seconds", table(12.0F, 0.0F, "seconds"));
        values.put("mana_cost", table(30.0F, 0.2F, "mana"));
        values.put("cast_seconds", table(0.3F, 0.0F, "seconds"));
        values.put("damage", table(5.0F, 0.1F, "damage"));
        values.put("rift_damage", table(5.0F, 0.1F, "damage"));
        return Collections.unmodifiableMap(values);
    }

    private static ValueSet table(float first, float growth, String unit) {
        return SpellPresets.activeScaling(first, growth, "skill.eden_power.unit." + unit);
    }

    public static SkillPrefab preset() {
        // The per-level list holds ten zeros from nCopies, one for each level up to MAX_LEVEL.
        return new SkillPrefab(true, ID, MAX_LEVEL, Collections.nCopies(MAX_LEVEL, 0), Enums.SkillType.IMMUTABLE, "",
                "eden_power:textures/gui/skills/" + ID + ".png", "skill.eden_power." + ID + ".displayName",
                "skill.eden_power." + ID + ".description", null, DEFAULTS, null,
                new SkillConfiguration(null, null, null, false, false, false));
    }

    private float value(String key, int level) {
        // Out-of-range levels read the nearest edge: level 0 reads level 1, and level 15 reads
        // level 10. The key must exist in DEFAULTS, or `get` returns null and `getValue` throws.
        int safeLevel = Math.clamp(level, 1, MAX_LEVEL);
        // The table value goes in as the fallback, together with the bounds 0 and Float.MAX_VALUE.
        return ActiveSkillValues.read(ID, key, safeLevel, DEFAULTS.get(key).getValue(safeLevel), 0, Float.MAX_VALUE);
    }

    @Override @NotNull public String id() { return ID; }
    @Override public int maximumLevel() { return MAX_LEVEL; }
    @Override @NotNull public Set<String> requiredValueKeys() { return DEFAULTS.keySet(); }
    @Override public ActiveSkillCastType castType() { return ActiveSkillCastType.CHARGED; }
    @Override public ActiveSkillTargeting targeting() { return ActiveSkillTargeting.FREE; }
    @Override public boolean usesAimAssist() { return true; }
    @Override public boolean acceptsAimTarget(Entity caster, Entity candidate) {
        return candidate instanceof LivingEntity target && ImportedDamage.canHit(caster, target);
    }
    /**
     * The range ignores the level, and the cast truncates RANGE 48.0 to 48.
     */
    @Override public int targetRange(int level) { return (int) RiftPierceLogic.RANGE; }
    /**
     * Seconds become ticks at 20 per second, rounded; the 12.0 s default gives 240 ticks, and a
     * 0.3 s cast gives 6.
     */
    @Override public int cooldownTicks(int level) { return Math.round(value("cooldown_seconds", level) * 20.0F); }
    @Override public int castTimeTicks(int level) { return Math.round(value("cast_seconds", level) * 20.0F); }
    @Override public float manaCost(int level) { return value("mana_cost", level); }
    @Override public float baseSpellDamage(int level) { return value("damage", level); }
    public float baseRiftDamage(int level) { return value("rift_damage", level); }

    @Override
    public void cast(@NotNull ServerPlayer player, int level) {
        // `cast` drops the returned success flag and passes a null target, which `tryCast` does
        // not read.
        tryCast(player, null, level);
    }

    @Override
    public boolean tryCast(@NotNull ServerPlayer player, Entity target, int level) {
        // Spell power is read once and scales both the first-hit damage and the rift damage.
        double power = AttributeRegistry.safeValue(
                player, AttributeRegistry.SPELL_POWER);
        // The direction is taken from the eye toward the free-aim point, with the look angle
        // passed along as the third argument.
        Vec3 direction = FireballActiveSkill.aimDirection(
                player.getEyePosition(), freeAim(player, level, 1.0f).point(), player.getLookAngle());
        RiftPierceEntity spell = new RiftPierceEntity(
                player,
                player.getEyePosition(),
                direction,
                ActiveSkillScaling.spellDamage(baseSpellDamage(level), power),
                ActiveSkillScaling.spellDamage(baseRiftDamage(level), power));
        // If the level refuses the entity, the cast reports failure and no sound plays.
        if (!player.serverLevel().addFreshEntity(spell)) {
            return false;
        }
        // A null player argument means every nearby listener hears the sound, including the
        // caster.
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                ActiveSkillAudio.BREEZE_SHOOT.get(), SoundSource.PLAYERS, 2.0f, 1.6f);
        return true;
    }
}
