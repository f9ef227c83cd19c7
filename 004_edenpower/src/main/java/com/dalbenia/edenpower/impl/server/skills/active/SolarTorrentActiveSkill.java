/*
 * Defines the solar torrent channelled skill: its per-level value tables, its prefab, and its
 * cast, cooldown, mana, damage and range parameters. The beam itself runs in SolarTorrentTracker,
 * which the channel callbacks start, advance and stop. Every numeric value goes through
 * ActiveSkillValues, with the matching DEFAULTS entry as the fallback and bounds of 0 to
 * Float.MAX_VALUE.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.definition.SkillConfiguration;
import com.dalbenia.edenpower.impl.definition.SkillPrefab;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillCastType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SolarTorrentActiveSkill implements ActiveSkill {
    public static final String ID = "solar_torrent";
    /**
     * Built once with insertion order kept. It also serves as requiredValueKeys, so every key read
     * by value must appear here.
     */
    private static final Map<String, ValueSet> DEFAULTS = defaults();

    private static Map<String, ValueSet> defaults() {
        Map<String, ValueSet> v = new LinkedHashMap<>();
        v.put("cooldown_seconds", table(10, 0, "seconds"));
        v.put("mana_cost", table(30, 0.2F, "mana"));
        v.put("damage", table(1.5F, 0.1F, "damage"));
        List<Float> range = new ArrayList<>();
        // Range is precomputed per level from SolarTorrentLogic.range: level 1 gives 14 blocks and
        // level 10 gives 16.
        for (int level = 1; level <= 10; level++) range.add(SolarTorrentLogic.range(level));
        v.put("range", new ValueSet(range, "skill.eden_power.unit.blocks"));
        return Collections.unmodifiableMap(v);
    }

    private static ValueSet table(float base, float growth, String unit) {
        return SpellPresets.activeScaling(base, growth, "skill.eden_power.unit." + unit);
    }

    public static SkillPrefab preset() {
        return new SkillPrefab(true, ID, 10, Collections.nCopies(10, 0), Enums.SkillType.IMMUTABLE, "",
                "eden_power:textures/gui/skills/" + ID + ".png",
                "skill.eden_power.solar_torrent.displayName",
                "skill.eden_power.solar_torrent.description", null, DEFAULTS, null,
                new SkillConfiguration(null, null, null, false, false, false));
    }

    private float value(String key, int level) {
        // The level is clamped to 1..10 first, so the override lookup and the default index use
        // the same level. An unknown key would make DEFAULTS.get return null.
        int safe = SolarTorrentLogic.clampLevel(level);
        return ActiveSkillValues.read(ID, key, safe, DEFAULTS.get(key).getValue(safe), 0, Float.MAX_VALUE);
    }

    @Override public @NotNull String id() { return ID; }
    @Override public @NotNull Set<String> requiredValueKeys() { return DEFAULTS.keySet(); }
    @Override public ActiveSkillCastType castType() { return ActiveSkillCastType.CHANNEL; }
    @Override public boolean sustainedChannel() { return true; }
    @Override public int castTimeTicks(int level) { return SolarTorrentLogic.DURATION; }
    /**
     * Converts seconds to ticks at 20 per second and rounds, so 10 seconds becomes 200 ticks.
     */
    @Override public int cooldownTicks(int level) { return Math.round(value("cooldown_seconds", level) * 20); }
    @Override public float manaCost(int level) { return value("mana_cost", level); }
    /**
     * The upfront cost is a single installment of the total cost split over the eight pulses.
     */
    @Override public float initialManaCost(int level) { return SolarTorrentLogic.installment(manaCost(level)); }
    @Override public float baseSpellDamage(int level) { return value("damage", level); }
    /**
     * A configured range is clamped to 1..16 blocks, and a non-finite value falls back to 14.
     */
    public float range(int level) { return SolarTorrentLogic.safeRange(value("range", level)); }
    /**
     * Rounds up for targeting, so a range of 14.2 becomes 15.
     */
    @Override public int targetRange(int level) { return (int) Math.ceil(range(level)); }
    @Override public boolean usesAimAssist() { return true; }

    @Override
    public void cast(@NotNull ServerPlayer player, int level) {
        // The beam is driven by the channel callbacks below.
    }

    @Override
    public void onChannelStart(@NotNull ServerPlayer player, @Nullable Entity target, int level, int ticks) {
        SolarTorrentTracker.start(player, this, level);
    }

    @Override
    public void onChannelTick(@NotNull ServerPlayer player, @Nullable Entity target, int level, int elapsed, int total) {
        SolarTorrentTracker.tick(player, elapsed);
    }

    @Override
    public boolean tryFinishChannel(@NotNull ServerPlayer player, @Nullable Entity target, int level) {
        // Completed only if the beam is still running.
        boolean completed = SolarTorrentTracker.active(player);
        onChannelFinish(player, target, level); // Idempotent cleanup.
        return completed;
    }

    @Override
    public void onChannelFinish(@NotNull ServerPlayer player, @Nullable Entity target, int level) {
        SolarTorrentTracker.stop(player);
    }

    @Override
    public void onChannelCancel(@NotNull ServerPlayer player, int level) {
        SolarTorrentTracker.stop(player);
    }
}
