/*
 * Defines a charged, free-aimed spell that opens a BlackHoleEntity at the aimed point.
 * definition() registers per-level value tables under six keys. Each getter of the inner skill
 * reads the matching key through SpellValues, passing a level-scaled fallback and bounds.
 * checkUnlock grants the spell from the player's kill and crafting stats. tryCast checks the
 * impact chunk, resolves the radius and caster-scaled damage at that moment, and hands both to the
 * entity, which pulls and later bursts on its own ticks.
 */
package com.dalbenia.edenpower.impl.heal;

import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.skills.active.SpellDamage;
import com.dalbenia.edenpower.impl.server.skills.active.SpellDefinition;
import com.dalbenia.edenpower.impl.server.skills.active.SpellUnlockService;
import com.dalbenia.edenpower.impl.server.skills.active.SpellValues;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillCastType;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;
import com.dalbenia.edenpower.impl.spell.ActiveSkillTargeting;
import com.dalbenia.edenpower.impl.spell.ActiveSkillValueTables;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Spell: Atomic Disintegration.
 *
 * <p>A charged spell that opens a {@link BlackHoleEntity} at the aimed
 * point. The black hole pulls living entities toward its center, then
 * collapses into a burst that damages the entities inside its radius and
 * knocks them outward. The damage is fixed when the spell is cast.</p>
 */
public final class AtomicDisintegrationSpell {

    /**
     * Shared key for spell value lookups, the unlock record and the burst's damage source in
     * BlackHoleEntity, so renaming it detaches all three.
     */
    public static final String ID = "eden_power:atomic/disintegration";
    public static final String ICON = "eden_power:textures/gui/spells/atomic_disintegration.png";
    public static final int MAX_LEVEL = 10;

    /**
     * Prefix for the display name, description and unlock text keys built in definition().
     */
    private static final String LANG = "skill.eden_power.atomic.disintegration";
    private static final String UNIT_SECONDS = "skill.eden_power.unit.seconds";
    private static final String UNIT_MANA = "skill.eden_power.unit.mana";
    private static final String UNIT_DAMAGE = "skill.eden_power.unit.damage";
    private static final String UNIT_BLOCKS = "skill.eden_power.unit.blocks";

    /** Endermen the player must have killed before the spell unlocks. */
    private static final int REQUIRED_ENDERMAN_KILLS = 3;

    /** TNT the player must have crafted before the spell unlocks. */
    private static final int REQUIRED_TNT_CRAFTED = 1;

    private static final float CAST_SECONDS = 1.5F;
    private static final float COOLDOWN_SECONDS = 30.0F;
    private static final float MANA_BASE = 50.0F;
    private static final float DAMAGE_BASE = 8.0F;
    private static final float RANGE_BASE = 8.0F;
    private static final float RANGE_GROWTH = 0.125F;
    private static final float VISUAL_RADIUS_BASE = 1.0F;
    private static final float VISUAL_RADIUS_GROWTH = 0.5F;

    /**
     * Must match the keys of the tables built in definition(); requiredValueKeys hands this set to
     * the skill system.
     */
    private static final Set<String> VALUE_KEYS = Set.of(
            "cast_seconds", "cooldown_seconds", "mana_cost", "damage", "visual_radius", "range"
    );

    private AtomicDisintegrationSpell() {
    }

    public static SpellDefinition definition() {
        return SpellDefinition.of(
                new AtomicDisintegration(),
                ICON,
                LANG + ".displayName",
                LANG + ".description",
                Map.of(
                        "cast_seconds", constant(CAST_SECONDS, UNIT_SECONDS),
                        "cooldown_seconds", constant(COOLDOWN_SECONDS, UNIT_SECONDS),
                        "mana_cost", scaling(MANA_BASE, 0.20F, UNIT_MANA),
                        "damage", scaling(DAMAGE_BASE, 0.10F, UNIT_DAMAGE),
                        "visual_radius", scaling(VISUAL_RADIUS_BASE, VISUAL_RADIUS_GROWTH, UNIT_BLOCKS),
                        "range", scaling(RANGE_BASE, RANGE_GROWTH, UNIT_BLOCKS)
                )
        ).withUnlock(LANG + ".unlock", 1);
    }

    /**
     * Unlock gate: enough endermen killed and enough TNT crafted. A no-op
     * once unlocked or while either stat is short.
     */
    public static void checkUnlock(ServerPlayer player) {
        // Returning early skips the stat lookups and avoids unlocking the same spell twice.
        if (SpellUnlockService.isUnlocked(player, ID)) return;
        ServerStatsCounter stats = player.getStats();
        // Both thresholds must hold at once; with the current constants that means at least 3
        // endermen killed and at least 1 TNT crafted.
        if (stats.getValue(Stats.ENTITY_KILLED, EntityType.ENDERMAN) >= REQUIRED_ENDERMAN_KILLS
                && stats.getValue(Stats.ITEM_CRAFTED, Items.TNT) >= REQUIRED_TNT_CRAFTED) {
            SpellUnlockService.unlock(player, ID);
        }
    }

    /**
     * Every table spans MAX_LEVEL levels, so the tables and maximumLevel() stay in step.
     */
    private static ValueSet scaling(float base, float growth, String unit) {
        return ActiveSkillValueTables.linear(MAX_LEVEL, base, growth, unit);
    }

    /**
     * A table with zero growth, used for cast time and cooldown.
     */
    private static ValueSet constant(float value, String unit) {
        return scaling(value, 0.0F, unit);
    }

    private static final class AtomicDisintegration implements ActiveSkill {
        @Override
        public String id() {
            return ID;
        }

        @Override
        public int maximumLevel() {
            return MAX_LEVEL;
        }

        @Override
        public ActiveSkillCastType castType() {
            // Charged, so castTimeTicks sets how long the player charges before tryCast runs.
            return ActiveSkillCastType.CHARGED;
        }

        @Override
        public Set<String> requiredValueKeys() {
            return VALUE_KEYS;
        }

        @Override
        public int castTimeTicks(int level) {
            // Seconds become ticks at 20 per second; the 1.5 s fallback gives Math.round(1.5 * 20)
            // = 30 ticks.
            return Math.round(SpellValues.value(ID, "cast_seconds", level, CAST_SECONDS, 0F, 60F) * 20F);
        }

        @Override
        public int cooldownTicks(int level) {
            // The 30 s fallback gives 600 ticks, with an upper bound of 3600 s.
            return Math.round(SpellValues.value(ID, "cooldown_seconds", level, COOLDOWN_SECONDS, 0F, 3600F) * 20F);
        }

        @Override
        public float manaCost(int level) {
            // The fallback uses the same base and growth as the mana_cost table, so an untuned
            // value matches the table.
            float fallback = ActiveSkillScaling.levelValue(MANA_BASE, 0.20F, level, MAX_LEVEL);
            return SpellValues.value(ID, "mana_cost", level, fallback, 0F, 10000F);
        }

        @Override
        public float baseSpellDamage(int level) {
            float fallback = ActiveSkillScaling.levelValue(DAMAGE_BASE, 0.10F, level, MAX_LEVEL);
            return SpellValues.value(ID, "damage", level, fallback, 0F, 10000F);
        }

        @Override
        public ActiveSkillTargeting targeting() {
            return ActiveSkillTargeting.FREE;
        }

        @Override
        public boolean usesAimAssist() {
            return true;
        }

        /** Any living entity can serve as the aim target. */
        @Override
        public boolean acceptsAimTarget(Entity aimer, Entity target) {
            return target instanceof LivingEntity;
        }

        @Override
        public int targetRange(int level) {
            float fallback = ActiveSkillScaling.levelValue(RANGE_BASE, RANGE_GROWTH, level, MAX_LEVEL);
            int range = Math.round(SpellValues.value(ID, "range", level, fallback, 1F, 128F));
            // A rounded range that is not positive falls back to the rounded level fallback, so
            // targeting never gets zero or a negative reach.
            return range > 0 ? range : Math.round(fallback);
        }

        @Override
        public void cast(ServerPlayer player, int level) {
            // Casting without an aimed entity goes through the same path; the success flag from
            // tryCast is dropped.
            tryCast(player, null, level);
        }

        @Override
        public boolean tryCast(ServerPlayer player, Entity aimed, int level) {
            ServerLevel serverLevel = player.serverLevel();
            // The impact point comes from free aim, not from the aimed entity.
            Vec3 impact = freeAim(player, level, 1.0F).point();
            // Loaded chunks only.
            if (!serverLevel.hasChunkAt(BlockPos.containing(impact))) {
                // Returning false spawns nothing, and the caller gets a failed cast.
                return false;
            }

            // The 0.05 to 16 bounds match the clamp in BlackHoleEntity.setRadius; the entity uses
            // this radius for the burst, and its pull reach is three times the current scale.
            float renderRadius = SpellValues.value(ID, "visual_radius", level,
                    ActiveSkillScaling.levelValue(VISUAL_RADIUS_BASE, VISUAL_RADIUS_GROWTH, level, MAX_LEVEL),
                    0.05F, 16F);
            // Damage is fixed at cast time and applied when the black hole bursts.
            float damage = SpellDamage.scaledDamage(player, baseSpellDamage(level));
            // The entity stores the caster's UUID and the game time at spawn. It bursts after
            // GROW_TICKS + COLLAPSE_TICKS = 72 ticks and is discarded at 82.
            BlackHoleEntity.summon(serverLevel, player, impact, renderRadius, damage);
            return true;
        }
    }
}
