/*
 * Contract for an active skill. Each skill must supply an id, a cooldown and cast, and the
 * defaults describe an instant, free-aimed spell with no mana cost or damage. tryCast sends the
 * call to castOnTarget when a target is given and to cast otherwise, and it always reports
 * success. castOnTarget does nothing by default, so a skill that handles targets has to override
 * it. Channelled styles use castTimeTicks and the onChannel hooks, which are empty by default.
 * freeAim passes targetRange through rangeOrDefault, so a non-positive range becomes 32 blocks,
 * and filters candidates with acceptsAimTarget.
 */
package com.dalbenia.edenpower.api.skill.active;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ActiveSkill {
    @NotNull
    String id();

    default int maximumLevel() {
        return 10;
    }

    @NotNull
    default Set<String> requiredValueKeys() {
        return Set.of();
    }

    int cooldownTicks(int level);

    void cast(@NotNull ServerPlayer player, int level);

    default boolean tryCast(@NotNull ServerPlayer player, @Nullable Entity target, int level) {
        if (target != null) {
            castOnTarget(player, target, level);
        } else {
            cast(player, level);
        }
        return true;
    }

    default ActiveSkillCastType castType() {
        return ActiveSkillCastType.INSTANT;
    }

    default int castTimeTicks(int level) {
        return 0;
    }

    default void onChannelStart(@NotNull ServerPlayer player, @Nullable Entity target, int level) {
    }

    default void onChannelTick(@NotNull ServerPlayer player, @Nullable Entity target, int level, int elapsedTicks, int totalTicks) {
    }

    default void onChannelFinish(@NotNull ServerPlayer player, @Nullable Entity target, int level) {
    }

    default void onChannelCancel(@NotNull ServerPlayer player, int level) {
    }

    default ActiveSkillTargeting targeting() {
        return ActiveSkillTargeting.FREE;
    }

    /**
     * Only TARGETED skills get aim assist unless this is overridden.
     */
    default boolean usesAimAssist() {
        return targeting() == ActiveSkillTargeting.TARGETED;
    }

    default boolean acceptsAimTarget(Entity caster, Entity target) {
        return true;
    }

    default ActiveSkillTargetingHelper.AimPoint freeAim(Entity caster, int level, float partial) {
        return ActiveSkillTargetingHelper.freeAim(caster, ActiveSkillTargetingHelper.rangeOrDefault(targetRange(level)),
                partial, target -> acceptsAimTarget(caster, target));
    }

    default int targetRange(int level) {
        return 32;
    }

    default void castOnTarget(@NotNull ServerPlayer player, @NotNull Entity target, int level) {
    }

    /**
     * By default only spectators are refused.
     */
    default boolean canCast(@NotNull ServerPlayer player, int level) {
        return !player.isSpectator();
    }

    default float manaCost(int level) {
        return 0f;
    }

    default boolean sustainedChannel() {
        return false;
    }

    /**
     * Falls back to the full manaCost unless overridden.
     */
    default float initialManaCost(int level) {
        return manaCost(level);
    }

    default float baseSpellDamage(int level) {
        return 0f;
    }
}
