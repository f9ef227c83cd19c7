/*
 * Defines aerial slam, a charged, targeted spell that lifts one living target and slams it down.
 * Per-level numbers come from the catalog through ActiveSkillValues, and DEFAULTS serves both as
 * the fallback and as the preset's value table. canCast and eligible gate the cast and are checked
 * again on every channel tick. tryCast then scales both damages by the caster's spell power and
 * passes the target to AerialSlamTracker, which carries out the movement using AerialSlamLogic's
 * timing constants.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.combat.targeting.ActiveSkillTargetingHelper;
import com.dalbenia.edenpower.impl.combat.targeting.SpellTargets;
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

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public final class AerialSlamActiveSkill implements ActiveSkill {

    public static final String ID = "aerial_slam";
    /**
     * Scoreboard tag that exempts a single entity; the same string is parsed as the entity-type
     * tag id for IMMUNE_TYPES.
     */
    public static final String IMMUNITY_TAG = "eden_power:aerial_slam_immune";

    public static final TagKey<EntityType<?>> IMMUNE_TYPES = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.parse(IMMUNITY_TAG));

    /** L0-L9；基础施放时间 2 秒。 */
    private static final Map<String, ValueSet> DEFAULTS = defaults();

    private static Map<String, ValueSet> defaults() {
        var values = new LinkedHashMap<String, ValueSet>();
        // Twenty seconds at every level, built as a zero-growth scaling so it has the same shape
        // as the growing values.
        values.put("cooldown_seconds", constant(20.0F, "skill.eden_power.unit.seconds"));
        values.put("cast_seconds", constant(2.0F, "skill.eden_power.unit.seconds"));
        values.put("damage", SpellPresets.activeScaling(6.0F, 0.1F, "skill.eden_power.unit.damage"));
        values.put("ring_damage", SpellPresets.activeScaling(4.0F, 0.1F, "skill.eden_power.unit.damage"));
        // Grows 0.2 blocks per level index from 3.0, giving 3.0 at index 0 and 4.8 at index 9.
        values.put("aoe_radius_blocks", new ValueSet(IntStream.range(0, 10)
                .mapToObj(level -> 3.0F + 0.2F * level).toList(), "skill.eden_power.unit.blocks"));
        values.put("mana_cost", SpellPresets.activeScaling(30.0F, 0.2F, "skill.eden_power.unit.mana"));
        values.put("range", SpellPresets.activeRange(10));
        return Collections.unmodifiableMap(values);
    }

    private static ValueSet constant(float value, String unit) {
        return SpellPresets.activeScaling(value, 0.0F, unit);
    }

    public static SkillPrefab preset() {
        // Ten levels with ten zero entries; DEFAULTS supplies the value table, the same map that
        // value uses for fallbacks.
        return new SkillPrefab(
                true, ID, 10, Collections.nCopies(10, 0),
                Enums.SkillType.IMMUTABLE, "",
                "eden_power:textures/gui/skills/aerial_slam.png",
                "skill.eden_power.aerial_slam.displayName",
                "skill.eden_power.aerial_slam.description",
                null, DEFAULTS, null,
                new SkillConfiguration(null, null, null, false, false, false)
        );
    }

    @Override
    public @NotNull String id() {
        return ID;
    }

    @Override
    public @NotNull Set<String> requiredValueKeys() {
        // value needs every key it reads to be in DEFAULTS, because DEFAULTS.get(key) is
        // dereferenced for the fallback.
        return DEFAULTS.keySet();
    }

    private float value(String key, int level) {
        // The level is clamped to 1..maximumLevel() before lookup, and the result is limited to
        // 0..10000, with the default at that level as fallback.
        int safeLevel = Math.clamp(level, 1, maximumLevel());
        return ActiveSkillValues.read(ID, key, safeLevel, DEFAULTS.get(key).getValue(safeLevel),
                0.0F, 10000.0F);
    }

    @Override
    public ActiveSkillCastType castType() {
        return ActiveSkillCastType.CHARGED;
    }

    @Override
    public ActiveSkillTargeting targeting() {
        return ActiveSkillTargeting.TARGETED;
    }

    @Override
    public int castTimeTicks(int level) {
        // Fixed at 40 ticks; the level argument is not used.
        return AerialSlamLogic.CAST_TICKS;
    }

    @Override
    public int cooldownTicks(int level) {
        // Converts seconds to ticks at 20 per second, e.g. 20 s gives 400 ticks.
        return Math.round(value("cooldown_seconds", level) * 20.0F);
    }

    @Override
    public int targetRange(int level) {
        return Math.round(value("range", level));
    }

    @Override
    public float manaCost(int level) {
        return value("mana_cost", level);
    }

    @Override
    public float baseSpellDamage(int level) {
        return value("damage", level);
    }

    public float ringDamage(int level) {
        return value("ring_damage", level);
    }

    public float radius(int level) {
        // This second clamp keeps the area between half a block and 16 blocks, because catalog
        // data only has to fit the wider 0..10000 range.
        return Math.clamp(value("aoe_radius_blocks", level), 0.5F, 16.0F);
    }

    public static LivingEntity body(Entity target) {
        return SpellTargets.living(target);
    }

    public static boolean eligible(Entity caster, Entity target) {
        LivingEntity living = body(target);
        // A target qualifies only if it is a living body the caster may hit and not a creative or
        // spectator player. It must also carry no immunity by type tag or scoreboard tag, have no
        // levitation effect and not be underwater.
        return living != null && ImportedDamage.canHit(caster, living)
                && (!(living instanceof Player player) || !player.isCreative() && !player.isSpectator())
                && AerialSlamLogic.liftAllowed(living.getType().is(IMMUNE_TYPES)
                        || living.getTags().contains(IMMUNITY_TAG),
                living.hasEffect(MobEffects.LEVITATION), living.isUnderWater());
    }

    @Override
    public boolean acceptsAimTarget(Entity caster, Entity target) {
        return eligible(caster, target);
    }

    @Override
    public boolean canCast(@NotNull ServerPlayer player, int level) {
        // A caster who is underwater gets an action-bar message; spectators and players already
        // held by a slam are refused without a message.
        if (player.isUnderWater()) {
            player.displayClientMessage(
                    Component.translatable("skill.eden_power.aerial_slam.underwater"), true);
            return false;
        }
        return !player.isSpectator() && !AerialSlamTracker.isControlled(player);
    }

    @Override
    public void onChannelTick(@NotNull ServerPlayer player, Entity target, int level,
                              int elapsed, int total) {
        // Checked on each channel tick so the charge breaks if the target becomes ineligible or
        // the caster goes underwater during the cast.
        if (!eligible(player, target) || player.isUnderWater()) {
            ActiveSkillManager.get().interruptOnInput(player);
        }
    }

    @Override
    public void cast(@NotNull ServerPlayer player, int level) {
        // An untargeted cast takes whatever the raycast hits within the level's range; with no hit
        // nothing happens.
        Entity target = ActiveSkillTargetingHelper.raycastTarget(player, targetRange(level));
        if (target != null) {
            tryCast(player, target, level);
        }
    }

    @Override
    public void castOnTarget(@NotNull ServerPlayer player, @NotNull Entity target, int level) {
        tryCast(player, target, level);
    }

    @Override
    public boolean tryCast(@NotNull ServerPlayer player, Entity target, int level) {
        // Both cast and castOnTarget go through this method, so the checks run here for each path.
        if (!canCast(player, level) || !eligible(player, target)) {
            return false;
        }
        double spellPower = AttributeRegistry.safeValue(player, AttributeRegistry.SPELL_POWER);
        // Both damages use the same spell power, and the tracker's boolean becomes the cast
        // result.
        return AerialSlamTracker.start(player, body(target),
                ActiveSkillScaling.spellDamage(baseSpellDamage(level), spellPower),
                ActiveSkillScaling.spellDamage(ringDamage(level), spellPower),
                radius(level));
    }
}
