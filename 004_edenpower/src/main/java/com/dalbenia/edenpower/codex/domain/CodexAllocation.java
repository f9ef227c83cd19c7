/*
 * Validates perk point investments and scales values by level, using only ints and caller-chosen
 * keys. compute resolves each key through the definition function, clamps the request to what the
 * perk allows at this level, and totals the points spent; linearScale turns a level into a
 * multiplier.
 */
package com.dalbenia.edenpower.codex.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * 图鉴点投入的纯演算法。
 *
 * <p>该类只处理 int 和通用键，不接触 Minecraft 类型。
 */
public final class CodexAllocation {

    public record Perk<K>(K id, int maxLevel, int levelsPerPoint) {
    }

    /**
     * spent 只含合法且夹到上限内的投入，0 点会被剔除；unknown 记录未知键且不影响其它项。
     */
    public record Result<K>(Map<K, Integer> spent, int remaining, List<K> unknown) {
        public Result {
            spent = Map.copyOf(spent);
            unknown = List.copyOf(unknown);
        }
    }

    public static <K> Result<K> compute(int level, int totalPoints,
                                        Map<K, Integer> invested,
                                        Function<K, Perk<K>> definition) {
        Map<K, Integer> spent = invested.isEmpty() ? Map.of() : new HashMap<>();
        List<K> unknown = new ArrayList<>();
        long used = 0L;

        for (Map.Entry<K, Integer> input : invested.entrySet()) {
            Perk<K> perk = definition.apply(input.getKey());
            if (perk == null) {
                unknown.add(input.getKey());
                continue;
            }
            // A levelsPerPoint of 0 or below leaves maxLevel as the only cap; e.g. level 25,
            // levelsPerPoint 10, maxLevel 5 caps at min(5, 2) = 2.
            int max = perk.levelsPerPoint() <= 0
                    ? perk.maxLevel()
                    : Math.min(perk.maxLevel(), level / perk.levelsPerPoint());
            int wanted = input.getValue() == null
                    ? 0
                    : Math.max(0, Math.min(input.getValue(), max));
            if (wanted == 0) {
                continue;
            }

            // Spent is keyed by perk.id(), so input keys resolving to one perk keep only the
            // largest request and add just the difference to used.
            int current = spent.getOrDefault(perk.id(), 0);
            if (wanted > current) {
                spent.put(perk.id(), wanted);
                used += (long) wanted - current;
            }
        }

        // 总投入超出可用点数时整批置空。
        if (used > totalPoints) {
            spent = Map.of();
            used = 0L;
        }
        return new Result<>(spent, totalPoints - (int) used, unknown);
    }

    /**
     * 按等级占最大等级的比例线性放大或缩小，比例夹在 [0, 1] 内。
     */
    public static float linearScale(int level, double perMaxLevel, int maxLevel, boolean increase) {
        // Level 5 with maxLevel 10 gives rate 0.5; with perMaxLevel 0.2 that yields 1.1 when
        // increasing or 0.9 when decreasing.
        double rate = (double) Math.max(0, level) / Math.max(1, maxLevel);
        rate = Math.max(0D, Math.min(1D, rate));
        return (float) (increase ? 1D + perMaxLevel * rate : 1D - perMaxLevel * rate);
    }

    private CodexAllocation() {
    }
}
