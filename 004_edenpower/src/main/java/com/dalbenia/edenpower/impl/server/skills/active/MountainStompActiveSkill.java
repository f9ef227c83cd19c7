/*
 * Declares a ten-level ground stomp skill: a fixed table of default values, a preset that carries
 * that table, value reads that clamp the level and let ActiveSkillValues override the defaults, a
 * cast gate for grounded players, and a cast that scales damage by spell power and passes damage
 * and radius to MountainStompTracker.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.definition.SkillConfiguration;
import com.dalbenia.edenpower.impl.definition.SkillPrefab;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

/** 堪岳震地：默认数值、技能预设与施放。 */
public final class MountainStompActiveSkill implements ActiveSkill {
    public static final String ID = "mountain_stomp";
    /**
     * Built once when the class loads; preset and requiredValueKeys share this unmodifiable map.
     */
    private static final Map<String, ValueSet> DEFAULTS = defaults();

    public static SkillPrefab preset() {
        return new SkillPrefab(true, ID, 10, Collections.nCopies(10, 0), Enums.SkillType.IMMUTABLE,
                "",
                "eden_power:textures/gui/skills/" + ID + ".png",
                "skill.eden_power.mountain_stomp.displayName",
                "skill.eden_power.mountain_stomp.description",
                null, DEFAULTS, null, new SkillConfiguration(null, null, null, false, false, false));
    }

    private static Map<String, ValueSet> defaults() {
        Map<String, ValueSet> values = new LinkedHashMap<>();
        // With 12.0 and 0.0 passed, the cooldown default comes out as 12 seconds, or 240 ticks
        // once cooldownTicks converts it.
        values.put("cooldown_seconds", SpellPresets.activeScaling(12.0F, 0.0F, "skill.eden_power.unit.seconds"));
        values.put("mana_cost", SpellPresets.activeScaling(25.0F, 0.20F, "skill.eden_power.unit.mana"));
        values.put("damage", SpellPresets.activeScaling(8.0F, 0.10F, "skill.eden_power.unit.damage"));
        List<Float> radius = new ArrayList<>();
        // Index 0 holds level 1, so the list has ten entries, one for each level from 1 to 10.
        for (int level = 1; level <= 10; level++) radius.add(MountainStompLogic.baseRadius(level));
        values.put("aoe_radius_blocks", new ValueSet(radius, "skill.eden_power.unit.blocks"));
        return Collections.unmodifiableMap(values);
    }

    private float value(String key, int level) {
        // The clamp runs before both the override read and the defaults lookup, so an out-of-range
        // level cannot index past the ten-entry list.
        level = MountainStompLogic.clampLevel(level);
        // The defaults value is the fallback, and 0 and Float.MAX_VALUE are passed as the last two
        // arguments.
        return ActiveSkillValues.read(ID, key, level, DEFAULTS.get(key).getValue(level), 0.0F, Float.MAX_VALUE);
    }

    @Override public @NotNull String id() { return ID; }
    @Override public int maximumLevel() { return 10; }
    @Override public @NotNull Set<String> requiredValueKeys() { return DEFAULTS.keySet(); }
    @Override public int cooldownTicks(int level) { return Math.round(value("cooldown_seconds", level) * 20.0F); }
    @Override public float manaCost(int level) { return value("mana_cost", level); }
    @Override public float baseSpellDamage(int level) { return value("damage", level); }

    /** 返回堪岳震地的有效 AOE 半径。 */
    public float radius(int level) { return MountainStompLogic.safeRadius(value("aoe_radius_blocks", level)); }

    @Override public boolean canCast(@NotNull ServerPlayer player, int level) {
        // A spectating, dead or already stomping player is refused silently; only the grounded
        // check below tells the player why.
        if (player.isSpectator() || !player.isAlive() || MountainStompTracker.active(player)) return false;
        if (!MountainStompTracker.grounded(player)) {
            // Passing true shows the message on the action bar instead of in chat.
            player.displayClientMessage(Component.translatable("skill.eden_power.mountain_stomp.ground_required"), true);
            return false;
        }
        return true;
    }

    @Override public void cast(@NotNull ServerPlayer player, int level) {
        var power = AttributeRegistry.safeValue(player, AttributeRegistry.SPELL_POWER);
        // Damage is the level's base damage combined with spell power read at cast time.
        float damage = ActiveSkillScaling.spellDamage(baseSpellDamage(level), power);
        MountainStompTracker.cast(player, damage, radius(level));
    }
}
