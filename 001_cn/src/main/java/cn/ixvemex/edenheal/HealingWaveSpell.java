/*
 * Defines a charged self-heal spell and how it is unlocked. definition() registers the skill with
 * per-level value tables under four keys, and SelfHealing reads those keys back through
 * SpellValues, passing defaults derived from the same local constants. onEat runs on finished item
 * use and advances unlock progress when a server player eats a golden or enchanted golden apple. A
 * cast heals the caster, awards proficiency, then shows heart particles and plays a sound.
 */
package cn.ixvemex.edenheal;

import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.skills.active.SpellDefinition;
import com.dalbenia.edenpower.impl.server.skills.active.SpellProgression;
import com.dalbenia.edenpower.impl.server.skills.active.SpellUnlockService;
import com.dalbenia.edenpower.impl.server.skills.active.SpellValues;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillCastType;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;
import com.dalbenia.edenpower.impl.spell.ActiveSkillValueTables;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

/** Eden Heal self-healing spell. */
@EventBusSubscriber(modid = "eden_power")
public final class HealingWaveSpell {
    /**
     * Shared key for the definition, the value lookups, unlock progress and proficiency.
     */
    public static final String ID = "eden_heal:healing/wave";
    public static final String ICON = "eden_heal:textures/gui/spells/healing_wave.png";
    /**
     * Number of levels used by both the value tables and ActiveSkillScaling.levelValue.
     */
    public static final int MAX_LEVEL = 5;
    private static final String LANG = "skill.eden_heal.healing.wave";
    private static final String UNIT_HEALTH = "skill.eden_heal.unit.health";
    private static final String UNIT_SECONDS = "skill.eden_heal.unit.seconds";
    private static final String UNIT_MANA = "skill.eden_heal.unit.mana";
    /**
     * Mana grows by 0.2 per level in both the table and the manaCost default.
     */
    private static final float MANA_BASE = 50.0f;
    private static final float COOLDOWN_SECONDS = 20.0f;
    private static final float CAST_SECONDS = 1.0f;
    private static final float HEALING_BASE = 4.0f;
    private static final float HEALING_GROWTH = 0.5f;

    private HealingWaveSpell() {
    }

    /**
     * The map keys must match requiredValueKeys in SelfHealing, since cooldown, cast time, mana
     * and healing are all looked up by these names.
     */
    public static SpellDefinition definition() {
        return SpellDefinition.of(new SelfHealing(), ICON, LANG + ".displayName",
                LANG + ".description", Map.of(
                "healing", scaling(HEALING_BASE, HEALING_GROWTH, UNIT_HEALTH),
                "cooldown_seconds", constant(COOLDOWN_SECONDS, UNIT_SECONDS),
                "mana_cost", scaling(MANA_BASE, 0.2f, UNIT_MANA),
                "cast_seconds", constant(CAST_SECONDS, UNIT_SECONDS)))
                .withUnlock(LANG + ".unlock", 3);
    }

    /** Eating a golden or enchanted golden apple advances the spell's unlock progress. */
    @SubscribeEvent
    public static void onEat(LivingEntityUseItemEvent.Finish event) {
        // Non-player and client-side entities are ignored, so progress only advances on the
        // server.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getItem().is(Items.GOLDEN_APPLE)
                || event.getItem().is(Items.ENCHANTED_GOLDEN_APPLE)) {
            SpellUnlockService.advanceUnlock(player, ID);
        }
    }

    /**
     * Builds a linear per-level table over MAX_LEVEL levels from a base value and a per-level
     * growth.
     */
    private static ValueSet scaling(float base, float growth, String unit) {
        return ActiveSkillValueTables.linear(MAX_LEVEL, base, growth, unit);
    }

    /**
     * A constant value is a linear table with zero growth.
     */
    private static ValueSet constant(float value, String unit) {
        return scaling(value, 0.0f, unit);
    }

    private static final class SelfHealing implements ActiveSkill {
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
            return Set.of("healing", "cooldown_seconds", "mana_cost", "cast_seconds");
        }

        @Override
        public int cooldownTicks(int level) {
            // Seconds become ticks at 20 ticks per second; the default 20 seconds gives 400 ticks.
            return Math.round(SpellValues.value(ID, "cooldown_seconds", level,
                    COOLDOWN_SECONDS, 0.0f, 3_600.0f) * 20.0f);
        }

        @Override
        public int castTimeTicks(int level) {
            // The default 1-second charge becomes 20 ticks.
            return Math.round(SpellValues.value(ID, "cast_seconds", level,
                    CAST_SECONDS, 0.0f, 60.0f) * 20.0f);
        }

        @Override
        public float manaCost(int level) {
            return SpellValues.value(ID, "mana_cost", level,
                    ActiveSkillScaling.levelValue(MANA_BASE, 0.2f, level, MAX_LEVEL),
                    0.0f, 10_000.0f);
        }

        @Override
        public void cast(ServerPlayer player, int level) {
            // The spell only affects the caster, so a plain cast passes no target.
            tryCast(player, null, level);
        }

        @Override
        public boolean tryCast(ServerPlayer player, Entity target, int level) {
            // The heal amount defaults to the level-scaled value from HEALING_BASE and
            // HEALING_GROWTH.
            player.heal(SpellValues.value(ID, "healing", level,
                    ActiveSkillScaling.levelValue(HEALING_BASE, HEALING_GROWTH, level, MAX_LEVEL),
                    0.0f, 1_000.0f));
            SpellProgression.awardProficiency(player, ID);
            playSelfHealEffect(player);
            // No path fails, so every cast counts as successful.
            return true;
        }
    }

    private static void playSelfHealEffect(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Six hearts are spawned about one block above the feet, with a spread of 0.35/0.45/0.35
        // and a speed of 0.02.
        level.sendParticles(ParticleTypes.HEART, player.getX(), player.getY() + 1.0,
                player.getZ(), 6, 0.35, 0.45, 0.35, 0.02);
        // A null player means no one is excluded, so the caster also hears the sound.
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.4f);
    }
}
