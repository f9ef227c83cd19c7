/*
 * Holds the wall_walk step-height table: BASE_STEP plus each level's bonus gives 1.0, 1.5 and 2.0
 * for levels 1 to 3.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;

import java.util.List;

/**
 * 攀墙训练: 提高玩家可直接跨越的台阶高度。
 * <p>
 * 每级台阶高度 = {@code BASE_STEP} + 对应等级的加成, 超出最高等级时取最高档.
 */
public class WallWalkEffect extends SkillBehavior {
    public static final String SKILL_ID = "wall_walk";
    public static final String STEP_VALUE = "step_height";

    public static final float BASE_STEP = 0.5f;
    public static final List<Float> STEP_BONUS = List.of(0.5f, 1.0f, 1.5f);
    public static final List<Float> STEP_HEIGHTS = STEP_BONUS.stream()
            .map(bonus -> BASE_STEP + bonus)
            .toList();

    public static float stepHeightForLevel(int lvl) {
        // Non-positive levels return -1 instead of a height.
        if (lvl <= 0) return -1.0f;
        // Levels past the table are clamped. Example: level 5 gives min(5, 3) - 1 = index 2, which
        // is 2.0.
        int index = Math.min(lvl, STEP_HEIGHTS.size()) - 1;
        return STEP_HEIGHTS.get(index);
    }
}
