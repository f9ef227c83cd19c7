/*
 * Runs a charged area skill whose cast picks a point along the caster's look, up to RANGE blocks
 * away, and hands that point to DomainCollapseTracker together with a damage figure, a radius and
 * a pull percent. The tracker then runs the field on later ticks. Each per-rank number comes from
 * a ten-rank default table read through ActiveSkillValues, with the rank clamped to 1..10. canCast
 * and tryCast each call selectPoint on their own, so the point that is used is the one recomputed
 * at cast time, not the one found during the check.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.combat.targeting.ActiveSkillTargetingHelper;
import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.definition.SkillConfiguration;
import com.dalbenia.edenpower.impl.definition.SkillPrefab;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillCastType;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DomainCollapseActiveSkill implements ActiveSkill {

    public static final String ID = "domain_collapse";
    /**
     * Built once when the class loads. Its key set is what requiredValueKeys reports, and value()
     * looks up its fallback here, so every key passed to value() must be present in this map.
     */
    private static final Map<String, ValueSet> DEFAULTS = defaults();

    private static Map<String, ValueSet> defaults() {
        Map<String, ValueSet> v = new LinkedHashMap<>();
        v.put("cooldown_seconds", table(14, 0, "seconds"));
        v.put("cast_seconds", table(2, 0, "seconds"));
        v.put("mana_cost", table(35, .2F, "mana"));
        v.put("damage", table(6, .1F, "damage"));
        // The radius and pull rows come from DomainCollapseLogic for ranks 1 to 10. Rank 1 gives 4
        // blocks and 100 percent, and rank 10 gives 5 blocks and 140 percent.
        List<Float> r = new ArrayList<>();
        List<Float> p = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            r.add(DomainCollapseLogic.radius(i));
            p.add(DomainCollapseLogic.pullPercent(i));
        }
        v.put("aoe_radius_blocks", new ValueSet(r, "skill.eden_power.unit.blocks"));
        // Stored under the shared PULL_PERCENT key, which is the key pullPercent() reads.
        v.put(DomainCollapseLogic.PULL_PERCENT, new ValueSet(p, "skill.eden_power.unit.percentage"));
        // The LinkedHashMap keeps insertion order, and the wrapper stops callers from changing the
        // defaults.
        return Collections.unmodifiableMap(v);
    }

    private static ValueSet table(float a, float b, String unit) {
        // Prefixes the unit with the skill unit translation namespace before building the scaled
        // row.
        return SpellPresets.activeScaling(a, b, "skill.eden_power.unit." + unit);
    }

    public static SkillPrefab preset() {
        // Registers ten ranks, an immutable skill type, the icon texture and the translation keys,
        // with DEFAULTS as the value table.
        return new SkillPrefab(true, ID, 10, Collections.nCopies(10, 0),
                Enums.SkillType.IMMUTABLE, "", "eden_power:textures/gui/skills/domain_collapse.png",
                "skill.eden_power.domain_collapse.displayName",
                "skill.eden_power.domain_collapse.description", null, DEFAULTS, null,
                new SkillConfiguration(null, null, null, false, false, false));
    }

    private float value(String key, int rank) {
        // Clamping first means a rank of 0 reads rank 1 and a rank of 11 reads rank 10. The table
        // entry for that rank is passed as the fallback, along with a 0 to Float.MAX_VALUE range.
        int r = DomainCollapseLogic.clampLevel(rank);
        return ActiveSkillValues.read(ID, key, r, DEFAULTS.get(key).getValue(r), 0, Float.MAX_VALUE);
    }

    @Override
    @NotNull
    public String id() {
        return ID;
    }

    @Override
    public int maximumLevel() {
        return DomainCollapseLogic.MAX_LEVEL;
    }

    @Override
    public ActiveSkillCastType castType() {
        return ActiveSkillCastType.CHARGED;
    }

    @Override
    public int castTimeTicks(int rank) {
        // Converts seconds to ticks at 20 per second, rounded, so the default 2 seconds gives 40
        // ticks.
        return Math.round(value("cast_seconds", rank) * 20);
    }

    @Override
    @NotNull
    public Set<String> requiredValueKeys() {
        return DEFAULTS.keySet();
    }

    @Override
    public int targetRange(int rank) {
        // The range is fixed at 24 blocks for every rank.
        return DomainCollapseLogic.RANGE;
    }

    @Override
    public boolean usesAimAssist() {
        return true;
    }

    @Override
    public boolean acceptsAimTarget(Entity caster, Entity target) {
        // Aim assist only accepts living targets that pass the same canAffect filter the tracker
        // uses for pulls and damage.
        return caster instanceof Player player
                && target instanceof LivingEntity living
                && DomainCollapseTracker.canAffect(player, living);
    }

    @Override
    public int cooldownTicks(int rank) {
        // The default 14 seconds becomes 280 ticks.
        return Math.round(value("cooldown_seconds", rank) * 20);
    }

    @Override
    public float manaCost(int rank) {
        return value("mana_cost", rank);
    }

    @Override
    public float baseSpellDamage(int rank) {
        return value("damage", rank);
    }

    public float radius(int rank) {
        // A configured radius is clamped to 1..5 blocks, and a non-finite value falls back to 4.
        return DomainCollapseLogic.safeRadius(value("aoe_radius_blocks", rank));
    }

    public float pullPercent(int rank) {
        // A configured pull is clamped to 0..140 percent, and a non-finite value falls back to
        // 100.
        return DomainCollapseLogic.safePull(value(DomainCollapseLogic.PULL_PERCENT, rank));
    }

    @Override
    public boolean canCast(@NotNull ServerPlayer player, int rank) {
        // Spectators cannot cast, and neither can a caster whose aim yields no usable point.
        return !player.isSpectator() && selectPoint(player) != null;
    }

    @Override
    public void cast(@NotNull ServerPlayer player, int rank) {
        tryCast(player, null, rank);
    }

    @Override
    public boolean tryCast(@NotNull ServerPlayer player, Entity target, int rank) {
        var point = selectPoint(player);
        if (point == null) return false;
        // Spell power is read once here, so the field keeps this damage even if the caster's spell
        // power changes while it pulls.
        float damage = ActiveSkillScaling.spellDamage(baseSpellDamage(rank),
                AttributeRegistry.safeValue(player, AttributeRegistry.SPELL_POWER));
        // Replaces any field this caster already has running.
        DomainCollapseTracker.cast(player, point, damage, radius(rank), pullPercent(rank));
        return true;
    }

    // Aims along the look direction; returns null if the path is unloaded or the point is outside the world.
    public static @Nullable Vec3 selectPoint(ServerPlayer player) {
        var level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        // The ray always spans the full RANGE along the normalized look, whatever the target turns
        // out to be.
        Vec3 end = eye.add(player.getLookAngle().normalize().scale(DomainCollapseLogic.RANGE));
        // Every chunk along the whole ray must be loaded before freeAim runs; otherwise there is
        // no point and the cast fails.
        if (!DomainCollapseTracker.loadedPath(level, eye, end)) return null;
        Vec3 target = ActiveSkillTargetingHelper.freeAim(player, DomainCollapseLogic.RANGE, 1, t ->
                t instanceof LivingEntity l && DomainCollapseTracker.canAffect(player, l)).point();
        // Pulls the point back 0.08 blocks toward the eye.
        Vec3 c = DomainCollapseLogic.retreat(eye, target);
        // The point is rejected if the block containing it lies outside the level's height bounds.
        return level.isInWorldBounds(BlockPos.containing(c)) ? c : null;
    }
}
