/*
 * Defines a charged, free-aimed spell and the server-side check that unlocks it. definition()
 * registers the skill with a per-key table of level-scaled values, and the inner skill reads those
 * values back through SpellValues, each with a clamp and a computed fallback. checkUnlock grants
 * the spell once the player's kill and craft statistics reach their thresholds. A cast resolves
 * the aim point, refuses unloaded chunks, fixes radius and damage, and hands them to
 * BlackHoleEntity.summon.
 */
package cn.ixvemex.edenheal;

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
 * Active spell: summons a black hole where the player aims.
 * <p>Unlocks after killing 3 Endermen and crafting TNT. Values scale linearly by level.</p>
 */
public final class AtomicDisintegrationSpell {

    public static final String ID = "eden_heal:atomic/disintegration";
    public static final String ICON = "eden_heal:textures/gui/spells/atomic_disintegration.png";
    public static final int MAX_LEVEL = 10;

    private static final String LANG = "skill.eden_heal.atomic.disintegration";
    private static final String UNIT_SECONDS = "skill.eden_heal.unit.seconds";
    private static final String UNIT_MANA = "skill.eden_heal.unit.mana";
    private static final String UNIT_DAMAGE = "skill.eden_heal.unit.damage";
    private static final String UNIT_BLOCKS = "skill.eden_heal.unit.blocks";
    private static final int REQUIRED_ENDERMAN_KILLS = 3;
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
     * Returned by requiredValueKeys; these are the six keys that get tables in definition() and
     * are read by name in the skill methods below.
     */
    private static final Set<String> VALUE_KEYS = Set.of(
        "cast_seconds",
        "cooldown_seconds",
        "mana_cost",
        "damage",
        "visual_radius",
        "range");

    private AtomicDisintegrationSpell() {}

    public static SpellDefinition definition() {
        return SpellDefinition.of(
            new AtomicDisintegration(),
            ICON,
            LANG + ".displayName",
            LANG + ".description",
            Map.of(
                "cast_seconds", constant(CAST_SECONDS, UNIT_SECONDS),
                "cooldown_seconds", constant(COOLDOWN_SECONDS, UNIT_SECONDS),
                "mana_cost", scaling(MANA_BASE, 0.2F, UNIT_MANA),
                "damage", scaling(DAMAGE_BASE, 0.1F, UNIT_DAMAGE),
                "visual_radius", scaling(VISUAL_RADIUS_BASE, 0.5F, UNIT_BLOCKS),
                "range", scaling(RANGE_BASE, RANGE_GROWTH, UNIT_BLOCKS)))
            .withUnlock(LANG + ".unlock", 1);
    }

    /**
     * The early return skips the statistics lookup for players who already have the spell. Both
     * conditions must hold: three Enderman kills without any crafted TNT leaves it locked.
     */
    public static void checkUnlock(ServerPlayer player) {
        if (SpellUnlockService.isUnlocked(player, ID)) {
            return;
        }
        ServerStatsCounter stats = player.getStats();
        boolean metKills = stats.getValue(Stats.ENTITY_KILLED, EntityType.ENDERMAN) >= REQUIRED_ENDERMAN_KILLS;
        boolean craftedTnt = stats.getValue(Stats.ITEM_CRAFTED, Items.TNT) >= REQUIRED_TNT_CRAFTED;
        if (metKills && craftedTnt) {
            SpellUnlockService.unlock(player, ID);
        }
    }

    /**
     * Builds a linear per-level table over MAX_LEVEL levels, passing the base, growth and unit
     * through to ActiveSkillValueTables.linear.
     */
    private static ValueSet scaling(float base, float growth, String unit) {
        return ActiveSkillValueTables.linear(MAX_LEVEL, base, growth, unit);
    }

    /**
     * Growth of zero gives the same value at every level, as used for cast time and cooldown.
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
            return ActiveSkillCastType.CHARGED;
        }

        @Override
        public Set<String> requiredValueKeys() {
            return VALUE_KEYS;
        }

        @Override
        public int castTimeTicks(int level) {
            // Seconds are clamped to 0–60 and converted at 20 ticks per second, so the default 1.5
            // s becomes 30 ticks.
            return Math.round(SpellValues.value(ID, "cast_seconds", level, CAST_SECONDS, 0.0F, 60.0F) * 20.0F);
        }

        @Override
        public int cooldownTicks(int level) {
            // The default 30 s becomes 600 ticks; configured values are limited to 3600 s.
            return Math.round(SpellValues.value(ID, "cooldown_seconds", level, COOLDOWN_SECONDS, 0.0F, 3_600.0F) * 20.0F);
        }

        @Override
        public float manaCost(int level) {
            // The fallback uses the same base and growth as the mana table in definition(), so
            // both give the same result when no configured value applies.
            return SpellValues.value(
                ID, "mana_cost", level, ActiveSkillScaling.levelValue(MANA_BASE, 0.2F, level, MAX_LEVEL), 0.0F, 10_000.0F);
        }

        @Override
        public float baseSpellDamage(int level) {
            return SpellValues.value(
                ID, "damage", level, ActiveSkillScaling.levelValue(DAMAGE_BASE, 0.1F, level, MAX_LEVEL), 0.0F, 10_000.0F);
        }

        @Override
        public ActiveSkillTargeting targeting() {
            return ActiveSkillTargeting.FREE;
        }

        @Override
        public boolean usesAimAssist() {
            return true;
        }

        @Override
        public boolean acceptsAimTarget(Entity caster, Entity target) {
            return target instanceof LivingEntity;
        }

        @Override
        public int targetRange(int level) {
            // The fallback comes from the same base and growth as the range table.
            float fallback = ActiveSkillScaling.levelValue(RANGE_BASE, RANGE_GROWTH, level, MAX_LEVEL);
            int range = Math.round(SpellValues.value(ID, "range", level, fallback, 1.0F, 128.0F));
            // The clamp to at least 1 keeps the rounded value positive; the fallback branch only
            // guards a non-positive result.
            return range > 0 ? range : Math.round(fallback);
        }

        @Override
        public void cast(ServerPlayer player, int level) {
            // No entity target is passed and the success flag from tryCast is dropped.
            tryCast(player, null, level);
        }

        @Override
        public boolean tryCast(ServerPlayer player, Entity target, int level) {
            ServerLevel server = player.serverLevel();
            // The hole is placed at the free-aim point rather than on an entity.
            Vec3 point = freeAim(player, level, 1.0F).point();
            // A point in an unloaded chunk fails the cast and spawns nothing.
            if (!server.hasChunkAt(BlockPos.containing(point))) {
                return false;
            }
            // Clamped to 0.05–16, the same range BlackHoleEntity.setRadius applies, so the value
            // stored on the entity matches this one.
            float visualRadius = SpellValues.value(ID, "visual_radius", level,
                ActiveSkillScaling.levelValue(VISUAL_RADIUS_BASE, VISUAL_RADIUS_GROWTH, level, MAX_LEVEL), 0.05F, 16.0F);
            // Damage is fixed at cast time; later buffs do not change the detonation.
            float damage = SpellDamage.scaledDamage(player, baseSpellDamage(level));
            // summon also records the server game time as the hole's start, which drives its grow,
            // collapse and burst timing.
            BlackHoleEntity.summon(server, player, point, visualRadius, damage);
            return true;
        }
    }
}
