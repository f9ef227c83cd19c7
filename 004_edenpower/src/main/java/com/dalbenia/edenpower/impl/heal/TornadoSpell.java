/*
 * Defines the charged wind tornado spell for the skill system: per-level value tables, cost,
 * cooldown, damage and the channel hooks. Starting a channel finds a point ahead of the player
 * with TornadoGround.start and hands it to TornadoEntity. Releasing requires that prepared tornado
 * to be ready, then launches it along the player's facing with scaled damage. settings turns
 * configured values into ticks and pull strengths. Unlock progress follows the player's sprint
 * statistic.
 */
package com.dalbenia.edenpower.impl.heal;

import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.skills.active.ActiveSkillManager;
import com.dalbenia.edenpower.impl.server.skills.active.SpellDamage;
import com.dalbenia.edenpower.impl.server.skills.active.SpellDefinition;
import com.dalbenia.edenpower.impl.server.skills.active.SpellUnlockService;
import com.dalbenia.edenpower.impl.server.skills.active.SpellValues;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillCastType;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;
import com.dalbenia.edenpower.impl.spell.ActiveSkillTargeting;
import com.dalbenia.edenpower.impl.spell.ActiveSkillValueTables;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** 风系主动技能：蓄力在前方地面召唤旋风，蓄力完成后释放。 */
public final class TornadoSpell implements ActiveSkill {

    public static final String ID = "eden_power:wind/tornado";
    private static final String LANG = "skill.eden_power.wind.tornado";
    public static final int MAX_LEVEL = 10;

    /**
     * Default tables; their keys also serve as the required value keys.
     */
    private static final Map<String, ValueSet> DEFAULTS = defaults();

    public static SpellDefinition definition() {
        return SpellDefinition.of(new TornadoSpell(), "eden_power:textures/gui/spells/tornado.png",
                        LANG + ".displayName", LANG + ".description", DEFAULTS)
                .withUnlock("skill.eden_power.wind.tornado.unlock", TornadoMath.REQUIRED_SPRINT_BLOCKS);
    }

    /**
     * Each key gets a base and a per-level growth, passed to a linear table over MAX_LEVEL levels.
     */
    private static Map<String, ValueSet> defaults() {
        Map<String, ValueSet> values = new LinkedHashMap<>();
        values.put("cast_seconds", table(1.5F, 0, "seconds"));
        values.put("mana_cost", table(50, 0.2F, "mana"));
        values.put("cooldown_seconds", table(30, 0, "seconds"));
        values.put("duration_seconds", table(3, 1 / 3F, "seconds"));
        values.put("damage", table(1, 0.1F, "damage"));
        values.put("damage_interval", table(0.5F, 0, "seconds"));
        values.put("radius", table(1.5F, 0, "blocks"));
        values.put("height", table(4, 0, "blocks"));
        values.put("max_distance", table(8, 0.125F, "blocks"));
        values.put("pull_edge", table(0.02F, 0, "acceleration"));
        values.put("pull_center", table(0.08F, 0, "acceleration"));
        values.put("pull_cap", table(0.3F, 0, "speed"));
        values.put("swirl_ratio", table(0.2F, 0, "ratio"));
        return values;
    }

    private static ValueSet table(float base, float growth, String unit) {
        return ActiveSkillValueTables.linear(MAX_LEVEL, base, growth, "skill.eden_power.unit." + unit);
    }

    /**
     * Looks up this spell's configured value at a level clamped to 1..10, with the given fallback
     * and bounds.
     */
    private static float value(String key, int level, float fallback, float min, float max) {
        return SpellValues.value(ID, key, Math.clamp(level, 1, MAX_LEVEL), fallback, min, max);
    }

    public record Settings(int duration, int interval, float radius, float height,
                           float maxDistance, float edge, float center, float cap,
                           float swirl) {
    }

    /**
     * Seconds become ticks by multiplying by 20 and rounding, e.g. 3 seconds gives 60 ticks and
     * 0.5 gives 10. Radius is always read at level 1, height is at least 4, and pull edge is
     * bounded above by pull center. Edge, center and cap are doubled after their bounds are
     * applied.
     */
    public static Settings settings(int level) {
        int l = Math.clamp(level, 1, MAX_LEVEL);
        float center = value("pull_center", l, 0.08F, 0, 0.16F);
        return new Settings(Math.round(value("duration_seconds", l,
                        TornadoMath.defaultDuration(l) / 20F, 0.05F, 30) * 20),
                Math.round(value("damage_interval", l, 0.5F, 0.1F, 5) * 20),
                value("radius", 1, 1.5F, 0.5F, 6), value("height", l, 4, 4, 8),
                value("max_distance", l, TornadoMath.defaultMaxDistance(l), 0, 30),
                value("pull_edge", l, 0.02F, 0, center) * 2, center * 2,
                value("pull_cap", l, 0.3F, 0, 0.4F) * 2,
                value("swirl_ratio", l, 0.2F, 0, 0.25F));
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public int maximumLevel() {
        return MAX_LEVEL;
    }

    @Override
    public Set<String> requiredValueKeys() {
        return DEFAULTS.keySet();
    }

    @Override
    public ActiveSkillCastType castType() {
        return ActiveSkillCastType.CHARGED;
    }

    @Override
    public ActiveSkillTargeting targeting() {
        return ActiveSkillTargeting.FREE;
    }

    @Override
    public int castTimeTicks(int level) {
        // For example, 1.5 seconds gives 30 ticks.
        return Math.round(value("cast_seconds", level, 1.5F, 0.05F, 10) * 20);
    }

    @Override
    public int cooldownTicks(int level) {
        return Math.round(value("cooldown_seconds", level, 30, 0, 3600) * 20);
    }

    @Override
    public float manaCost(int level) {
        // The base cost is read at level 1 and scaled to the level by ActiveSkillScaling.
        return ActiveSkillScaling.manaForLevel(value("mana_cost", 1, 50, 0, 10_000), level, MAX_LEVEL);
    }

    @Override
    public float baseSpellDamage(int level) {
        // Base damage is likewise read at level 1 and scaled to the level.
        return ActiveSkillScaling.damageForLevel(value("damage", 1, 1, 0, 1_000), level, MAX_LEVEL);
    }

    /**
     * Direct cast path: when nothing is prepared yet, starts a channel for the effective cast
     * ticks, then attempts the release right away.
     */
    @Override
    public void cast(ServerPlayer player, int level) {
        if (TornadoEntity.prepared(player) == null) {
            onChannelStart(player, null, level, ActiveSkillManager.get()
                    .effectiveCastTicks(player, this, level));
        }
        tryCast(player, null, level);
    }

    /**
     * Fails silently for a dead, removed or spectating player. A missing or unready prepared
     * tornado cancels the channel and reports no ground, and a failed release reports a summon
     * failure. Damage is the base damage scaled for the player.
     */
    @Override
    public boolean tryCast(ServerPlayer player, Entity target, int level) {
        if (!player.isAlive() || player.isRemoved() || player.isSpectator()) {
            return false;
        }
        TornadoEntity prepared = TornadoEntity.prepared(player);
        if (prepared == null || !prepared.readyToRelease(player)) {
            TornadoEntity.cancelChannel(player);
            return failure(player, "no_ground");
        }
        Vec3 forward = TornadoGround.direction(player);
        float damage = SpellDamage.scaledDamage(player, baseSpellDamage(level));
        if (!TornadoEntity.release(player, forward, damage)) {
            return failure(player, "summon_failed");
        }
        return true;
    }

    /**
     * Shows the red translated reason above the hotbar and returns false so callers can return it
     * directly.
     */
    private static boolean failure(ServerPlayer player, String reason) {
        player.displayClientMessage(Component.translatable(LANG + "." + reason)
                .withStyle(ChatFormatting.RED), true);
        return false;
    }

    /**
     * Clears any previous channel first; when no start point is found, no new channel is begun.
     */
    @Override
    public void onChannelStart(ServerPlayer player, Entity target, int level, int totalTicks) {
        TornadoEntity.cancelChannel(player);
        Settings s = settings(level);
        Vec3 forward = TornadoGround.direction(player);
        Vec3 point = TornadoGround.start(player.serverLevel(), player, forward);
        if (point != null) {
            TornadoEntity.beginChannel(player, point, s, totalTicks);
        }
    }

    @Override
    public void onChannelTick(ServerPlayer player, Entity target, int level, int elapsed, int total) {
        TornadoEntity.channelTick(player);
    }

    @Override
    public void onChannelCancel(ServerPlayer player, int level) {
        TornadoEntity.cancelChannel(player);
    }

    /**
     * Skips players who already have the spell; otherwise sets progress to whole sprinted blocks,
     * capped at 5000.
     */
    public static void checkUnlock(ServerPlayer player) {
        if (SpellUnlockService.isUnlocked(player, ID)) {
            return;
        }
        int sprint = player.getStats().getValue(Stats.CUSTOM.get(Stats.SPRINT_ONE_CM));
        SpellUnlockService.advanceUnlockTo(player, ID, TornadoMath.sprintBlocks(sprint));
    }
}
