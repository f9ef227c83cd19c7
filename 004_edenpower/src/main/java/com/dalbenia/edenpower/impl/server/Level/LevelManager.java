/*
 * Changes a player's vanilla experience level through giveExperienceLevels, never going below
 * zero. Every public entry point funnels into changeLevel. Gains can be capped by
 * Config.MAX_LEVEL, where -1 means unlimited. addLevel applies the cap by default, setLevel skips
 * it by default, and removeLevel never applies it.
 */
package com.dalbenia.edenpower.impl.server.Level;

import com.dalbenia.edenpower.Config;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * 玩家等级管理器
 *
 */
@ApiStatus.Internal
public class LevelManager {

    /**
     * Example: level 5 with delta -8 targets max(0, -3) = 0, so 5 levels are taken away. With a
     * limit of 30, level 28 and delta +5, checkLimit allows 2, so the target becomes 30. Losses
     * skip the limit check entirely.
     */
    private static void changeLevel(ServerPlayer player, int delta, boolean applyLimits) {
        if (delta == 0) return;

        int oldLevel = getLevel(player);
        int targetedLvl = Math.max(0, oldLevel + delta);
        // Catches a removal from a player already at level 0, where clamping leaves nothing to
        // change.
        if (targetedLvl == oldLevel) return;

        int gain = targetedLvl - oldLevel;
        if (gain > 0 && applyLimits) {
            int allowedGain = checkLimit(player, gain);
            if (allowedGain <= 0) return;
            targetedLvl = oldLevel + allowedGain;
        }

        player.giveExperienceLevels(targetedLvl - oldLevel);
    }

    public static void setLevel(ServerPlayer player, int level, boolean applyLimits) {
        // The delta is taken against the clamped level, so a negative vanilla level is treated as
        // 0.
        changeLevel(player, level - getLevel(player), applyLimits);
    }

    public static void setLevel(ServerPlayer player, int level) {
        setLevel(player, level, false);
    }

    public static void addLevel(ServerPlayer player, int level, boolean applyLimits) {
        if (level <= 0) return;
        changeLevel(player, level, applyLimits);
    }

    public static void addLevel(ServerPlayer player, int level) {
        addLevel(player, level, true);
    }

    public static void removeLevel(ServerPlayer player, int level) {
        if (level <= 0) return;
        changeLevel(player, -level, false);
    }

    private static int checkLimit(ServerPlayer player, int amount) {
        int limit = Config.MAX_LEVEL.get();
        
        // -1 is the only sentinel for unlimited. Any other negative limit makes remaining
        // negative, so no gain is allowed.
        if (limit == -1) return amount;
        
        int remaining = limit - getLevel(player);
        // A player already above the limit gets a negative remaining value, so the result is 0 and
        // changeLevel adds nothing.
        return Math.max(0, Math.min(amount, remaining));
    }

    public static int getLevel(ServerPlayer player) {
        return Math.max(0, player.experienceLevel);
    }

}
