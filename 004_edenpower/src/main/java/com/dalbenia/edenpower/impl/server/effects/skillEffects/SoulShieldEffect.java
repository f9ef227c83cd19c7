package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.bootstrap.RecentDamageComposition;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.attachments.SoulShieldData;
import com.dalbenia.edenpower.impl.server.events.DamageSafetyEvents;
import com.dalbenia.edenpower.network.SSoulShieldPayload;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class SoulShieldEffect extends SkillBehavior {
    public static final String SKILL_ID  = "soul_shield";
    public static final String VALUE_KEY = "soul_hearts";

    /** Recovery interval at max level: 80t = 4s = one soul heart. */
    public static final int RECOVER_INTERVAL_AT_MAX_LEVEL   = 80;
    /** Per-level step when scaling recovery interval upward from max level. */
    public static final int RECOVER_INTERVAL_STEP_PER_LEVEL = 10;

    /**
     * These old max-health modifiers are stripped at login and respawn.
     */
    private static final ResourceLocation LEGACY_MAX_HEALTH_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("eden_power", "skill_modifier_health_boost_generic_max_health");
    private static final ResourceLocation LEGACY_MAX_HEALTH_MODIFIER_OLD =
            ResourceLocation.fromNamespaceAndPath("eden_power", "skill_modifier_health_boost");

    /** Capacity = soul_hearts value at skill level. */
    public static float capacity(@Nullable SkillView skill, int lvl) {
        if (skill == null || lvl <= 0) {
            return 0f;
        }
        ValueSet values = skill.getValueSet(VALUE_KEY);
        if (values == null) {
            return 0f;
        }
        // Negative table values give zero capacity.
        return Math.max(0f, values.getValue(lvl));
    }

    /**
     * Recovery interval in ticks.
     * <ul>
     *   <li>At max level: 80t (4s).</li>
     *   <li>Below max: +{@value RECOVER_INTERVAL_STEP_PER_LEVEL}t per missing level
     *       ({@code levelsBelowMax = maxLevel - lvl} levels).</li>
     * </ul>
     * Examples with max level 8: lvl=8 → 80t; lvl=4 → 120t; lvl=1 → 150t.
     */
    public static int recoverIntervalTicks(@Nullable SkillView skill, int lvl) {
        // A null skill counts as max level 1. Levels above max still give 80t, and level 0 with
        // max 8 gives 160t.
        int maxLevel = skill == null ? 1 : Math.max(1, skill.getMaximumLevel());
        int levelsBelowMax = Math.max(0, maxLevel - lvl);
        return RECOVER_INTERVAL_AT_MAX_LEVEL + levelsBelowMax * RECOVER_INTERVAL_STEP_PER_LEVEL;
    }

    /**
     * Recompute shield capacity from the active skill level and clamp current ethereal health to it.
     */
    public static void clampToCapacity(ServerPlayer player) {
        if (player == null) {
            return;
        }
        float cap = capacity(SkillCatalog.get().getSkill(SKILL_ID),
                SkillStateService.get().getActiveSkillLevel(player, SKILL_ID));
        SoulShieldData data = player.getData(SoulShieldData.DATA);
        data.setMaxEtherealHealth(cap);
        // Clamping only lowers ethereal health and never refills it.
        data.setEtherealHealth(Math.min(data.getEtherealHealth(), cap));
        sync(player);
    }

    /** Push the packet that drives the HUD line. */
    public static void sync(ServerPlayer player) {
        SoulShieldData data = player.getData(SoulShieldData.DATA);
        PacketDistributor.sendToPlayer(player,
                new SSoulShieldPayload(data.getMaxEtherealHealth(), data.getEtherealHealth()));
    }

    /**
     * Consume the player's ethereal health by the incoming damage and return the damage overflow:
     * {@code max(0, damage − previous ethereal health)}.
     */
    public static float hurtEtherealHealth(ServerPlayer player, float damage) {
        // NaN, infinite or negative damage throws IllegalArgumentException.
        requireNonnegativeFinite(damage, "输入伤害");
        SoulShieldData data = player.getData(SoulShieldData.DATA);
        float health = data.getEtherealHealth();
        requireNonnegativeFinite(health, "吸收前魂灵");
        data.setEtherealHealth(health - damage);
        // For example, health 4 and damage 6 return 2.
        return Math.max(0f, damage - health);
    }

    /** Restore ethereal health without exceeding the stored maximum. */
    public static void healEtherealHealth(ServerPlayer player, float amount) {
        // Negative amounts heal nothing.
        amount = Math.max(0.0F, amount);
        SoulShieldData data = player.getData(SoulShieldData.DATA);
        float cap = data.getMaxEtherealHealth();
        data.setEtherealHealth(Math.min(cap, data.getEtherealHealth() + amount));
    }

    @Override
    public void onLivingDamagePre(LivingDamageEvent.Pre event, ServerPlayer player,
                                   int lvl, SkillView skill) {
        // Damage is sanitized before any of it is read.
        DamageSafetyEvents.sanitizePre(event);
        if (event.getNewDamage() == 0f || !player.isAlive()) {
            return;
        }
        float cap = capacity(skill, lvl);
        if (cap <= 0f) {
            return;
        }

        SoulShieldData data = player.getData(SoulShieldData.DATA);
        float before = data.getEtherealHealth();
        float inputDamage = event.getNewDamage();
        requireNonnegativeFinite(before, "吸收前魂灵");
        requireNonnegativeFinite(inputDamage, "输入伤害");
        // With an empty shield or zero damage, nothing is changed or synced.
        if (before == 0f || inputDamage == 0f) {
            return;
        }

        // Ethereal health absorbs the damage first; only the overflow reaches real health.
        float reduced = hurtEtherealHealth(player, inputDamage);
        event.setNewDamage(reduced);
        sync(player);

        // Record only the amount the shield actually absorbed.
        float absorbed = before - data.getEtherealHealth();
        requireNonnegativeFinite(absorbed, "魂灵实际吸收量");
        if (absorbed > 0f) {
            RecentDamageComposition.recordShieldHit(player, event.getSource(), absorbed);
        }
    }

    private static void requireNonnegativeFinite(float value, String name) {
        if (!Float.isFinite(value) || value < 0f) {
            throw new IllegalArgumentException(name + "必须为有限非负数");
        }
    }

    @Override
    public void onPlayerTick(ServerPlayer player, int lvl, SkillView skill) {
        float cap = capacity(skill, lvl);
        if (cap <= 0f) {
            return;
        }
        SoulShieldData data = player.getData(SoulShieldData.DATA);
        if (data.getEtherealHealth() >= cap) {
            return;
        }

        // Recovery pauses while a damage cooldown is running.
        if (SoulHomecomingEffect.damageCooldownRemaining(player) > 0L) {
            return;
        }
        int interval = recoverIntervalTicks(skill, lvl);
        if (interval <= 0) {
            return;
        }
        // Healing falls on ticks where tickCount divides by interval, so the first heal can come
        // sooner than a full interval. At 80t, 2 points (one heart) are restored every 4s.
        if (player.tickCount % interval == 0) {
            // Recover one soul heart.
            healEtherealHealth(player, 2F);
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Legacy modifiers are cleared before clamping, so health is capped against the real
        // maximum.
        clearLegacyMaxHealth(player);
        clampToCapacity(player);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        clearLegacyMaxHealth(player);
        clampToCapacity(player);
    }

    /**
     * Recompute capacity and sync after the skill level changes.
     */
    public static void onLevelChanged(ServerPlayer player) {
        clampToCapacity(player);
    }

    /**
     * Recompute capacity and sync after the skill is toggled.
     */
    public static void onSkillToggled(ServerPlayer player) {
        clampToCapacity(player);
    }

    /**
     * Remove stale soul-shield max-health attribute modifiers from older builds/save data.
     */
    private static void clearLegacyMaxHealth(ServerPlayer player) {
        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) {
            return;
        }

        boolean removed = false;
        if (maxHealth.hasModifier(LEGACY_MAX_HEALTH_MODIFIER)) {
            maxHealth.removeModifier(LEGACY_MAX_HEALTH_MODIFIER);
            removed = true;
        }
        if (maxHealth.hasModifier(LEGACY_MAX_HEALTH_MODIFIER_OLD)) {
            maxHealth.removeModifier(LEGACY_MAX_HEALTH_MODIFIER_OLD);
            removed = true;
        }

        // Health is capped only when a modifier was actually removed.
        if (removed && player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }
}
