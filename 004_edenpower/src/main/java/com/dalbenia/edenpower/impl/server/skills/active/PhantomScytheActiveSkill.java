/*
 * Defines the phantom scythe active skill. A built-in table holds five values per level; reads
 * prefer values overridden in the skill catalog, clamped and with a fallback to the built-in
 * table. Casting is gated by canCast and handed to PhantomScytheManager.start, which owns the path
 * and the hits. freeAim and targetRange share the same range and radius reads, so the aim preview
 * matches the cast.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.combat.targeting.ActiveSkillTargetingHelper;
import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.SkillConfiguration;
import com.dalbenia.edenpower.impl.definition.SkillPrefab;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.IntToDoubleFunction;
import java.util.stream.IntStream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PhantomScytheActiveSkill implements ActiveSkill {
    public static final String ID = "phantom_scythe";

    /**
     * Built-in per-level values: cooldown is a flat 15 s, range runs 8 to 12 blocks, and slash
     * radius runs 3 to 5 blocks across levels 1 to 5.
     */
    private static final Map<String, ValueSet> VALUES = Map.of(
            "cooldown_seconds",
            values(level -> 15.0, "seconds"),
            "mana_cost",
            values(level -> ActiveSkillScaling.manaForLevel(30.0F, level, 5), "mana"),
            "damage",
            values(level -> ActiveSkillScaling.damageForLevel(5.0F, level, 5), "damage"),
            "range",
            values(level -> 8.0 + (level - 1), "blocks"),
            "aoe_radius_blocks",
            values(level -> 3.0 + 0.5 * (level - 1), "blocks"));

    /**
     * Evaluates amount once for each level from 1 to MAX_LEVEL, giving a five-entry list, and
     * pairs it with a unit translation key.
     */
    private static ValueSet values(IntToDoubleFunction amount, String unit) {
        return new ValueSet(IntStream.rangeClosed(1, PhantomScytheRules.MAX_LEVEL)
                        .mapToObj(level -> (float) amount.applyAsDouble(level))
                        .toList(),
                "skill.eden_power.unit." + unit);
    }

    /**
     * The prefab carries this skill's id, icon, translation keys and the built-in VALUES table.
     */
    public static SkillPrefab preset() {
        return new SkillPrefab(
                true,
                ID,
                5,
                Collections.nCopies(5, 0),
                Enums.SkillType.IMMUTABLE,
                "",
                "eden_power:textures/gui/skills/phantom_scythe.png",
                "skill.eden_power.phantom_scythe.displayName",
                "skill.eden_power.phantom_scythe.description",
                null,
                VALUES,
                null,
                new SkillConfiguration(null, null, null, false, false, false));
    }

    /**
     * A catalog override replaces the built-in set for that key. The level is clamped to 1..5, a
     * finite result is clamped to 0..10000, and NaN or infinity falls back to the built-in value.
     * For example, level 9 reads level 5.
     */
    private float amount(String key, int level) {
        SkillView view = SkillCatalog.get().getISkill(ID);
        ValueSet custom = view == null ? null : view.getValueSet(key);
        int safeLevel = Math.clamp(level, 1, PhantomScytheRules.MAX_LEVEL);
        float value = (custom == null ? VALUES.get(key) : custom).getValue(safeLevel);
        return Float.isFinite(value) ? Math.clamp(value, 0.0F, 10000.0F)
                : VALUES.get(key).getValue(safeLevel);
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public int maximumLevel() {
        return PhantomScytheRules.MAX_LEVEL;
    }

    @Override
    public Set<String> requiredValueKeys() {
        return VALUES.keySet();
    }

    @Override
    public int cooldownTicks(int level) {
        // Converts seconds to ticks at 20 per second: 15 s gives 300 ticks.
        return java.lang.Math.round(amount("cooldown_seconds", level) * 20F);
    }

    @Override
    public float manaCost(int level) {
        return amount("mana_cost", level);
    }

    @Override
    public float baseSpellDamage(int level) {
        return amount("damage", level);
    }

    @Override
    public int targetRange(int level) {
        // Rounded, then kept within 1..32 blocks. For example, level 3 gives 10.
        return Math.clamp(Math.round(amount("range", level)), 1, 32);
    }

    public float slashRadius(int level) {
        // A radius above 16 is cut to 16.
        return Math.clamp(amount("aoe_radius_blocks", level), 0.0F, 16.0F);
    }

    @Override
    public boolean usesAimAssist() {
        return true;
    }

    @Override
    public ActiveSkillTargetingHelper.AimPoint freeAim(Entity caster, int level, float partialTick) {
        return PhantomScytheTargeting.aim(caster, targetRange(level), slashRadius(level), partialTick);
    }

    @Override
    public boolean canCast(ServerPlayer player, int level) {
        // Refuses casting while dead, spectating, sleeping or riding.
        return player.isAlive() && !player.isSpectator() && !player.isSleeping() && !player.isPassenger();
    }

    @Override
    public void cast(ServerPlayer player, int level) {
        // The success flag from tryCast is dropped here.
        tryCast(player, null, level);
    }

    /**
     * Short-circuits, so start is never reached for a player who fails canCast. The result is
     * false when the manager refuses a new run.
     */
    @Override
    public boolean tryCast(ServerPlayer player, Entity target, int level) {
        // 目标参数不使用；路径由 PhantomScytheManager 自行计算。
        return canCast(player, level) && PhantomScytheManager.start(player, this, level);
    }

}
