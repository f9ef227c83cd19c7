/*
 * Decides on the server whether a running chant is shielded from being interrupted by hits.
 * protects(player, ...) looks up the skill view and the player's active level, then the view-based
 * overload compares the chant's remaining ticks with a window that protectionTicks reads from the
 * skill's value set. A missing, dead or removed player, an invalid tick span, a missing value set
 * or a non-positive value all give no protection.
 */
package com.dalbenia.edenpower.impl.server.skills;

import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * 解析自由法师“吟唱护体”的服务器侧判定。此类不引用魔法实现。
 */
public final class UnbrokenChantProtection {

    public static final String ID = "unbroken_chant";
    public static final String VALUE = "chant_protection_seconds";
    public static final int MAX_LEVEL = 8;

    public static final List<Float> SECONDS = List.of(0.5F, 1.0F, 1.5F, 2.0F, 2.5F, 3.0F, 3.5F, 4.0F);

    private UnbrokenChantProtection() {
    }

    /**
     * 判断当前吟唱是否受保护、不因受击而中断。
     *
     * <p>吟唱剩余 tick 不超过保护时长时返回 true。</p>
     */
    public static boolean protects(ServerPlayer player, int totalTicks, int elapsedTicks) {
        if (player == null || !player.isAlive() || player.isRemoved()) {
            return false;
        }
        return protects(SkillCatalog.get().getISkill(ID), SkillStateService.get().getActiveSkillLevel(player, ID),
            totalTicks, elapsedTicks);
    }

    /** 将秒向下取整为 tick。 */
    public static int protectionTicks(SkillView skill, int level) {
        if (skill == null || level <= 0 || skill.getMaximumLevel() <= 0) {
            return 0;
        }
        ValueSet values = skill.getValueSet(VALUE);
        if (values == null) {
            return 0;
        }
        // The level is capped by both MAX_LEVEL and the skill's own maximum; for example, level 12
        // on a skill whose maximum is 10 reads the value for level 8.
        int effectiveLevel = Math.min(level, Math.min(MAX_LEVEL, skill.getMaximumLevel()));
        float seconds = values.getValue(effectiveLevel);
        if (!Float.isFinite(seconds) || seconds <= 0f) {
            return 0;
        }
        // Seconds become ticks at 20 per second, rounded down, so 1.5 gives 30 and 0.525 gives 10;
        // the cap keeps very large values from overflowing the int cast.
        return (int) Math.min(Integer.MAX_VALUE, Math.floor(seconds * 20d));
    }

    public static boolean protects(SkillView skill, int level, int totalTicks, int elapsedTicks) {
        // A chant with no length, with negative progress, or that has already reached its total is
        // never protected.
        if (totalTicks <= 0 || elapsedTicks < 0 || elapsedTicks >= totalTicks) {
            return false;
        }
        int remainingTicks = totalTicks - elapsedTicks;
        int protectedTicks = protectionTicks(skill, level);
        // Protection applies only near the end. With total 60, protection 30 and elapsed 35, 25
        // ticks remain, so the chant is protected; at elapsed 20, 40 ticks remain, so it is not.
        return remainingTicks <= protectedTicks;
    }
}
