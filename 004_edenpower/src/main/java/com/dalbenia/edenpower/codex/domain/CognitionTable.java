/*
 * Maps levels to cognition thresholds and back. from compiles the formula and caches its ceiled
 * values, cognitionAt reads that cache or evaluates the formula for levels outside it, and levelAt
 * binary-searches those thresholds.
 */
package com.dalbenia.edenpower.codex.domain;

import com.dalbenia.edenpower.codex.util.Formula;

/** 预先求值的认知阈值表；表外等级回退到公式求值。 */
public final class CognitionTable {
    private static final int MAX_TABLE_ENTRIES = 65_536;

    private final Formula formula;
    private final int[] cognition;

    private CognitionTable(Formula formula, int[] cognition) {
        this.formula = formula;
        this.cognition = cognition;
    }

    /** 公式在 0..maxLevel+1 范围内求值，表长至少 2、至多 MAX_TABLE_ENTRIES。 */
    public static CognitionTable from(String cognitionFormula, int maxLevel) {
        Formula formula = Formula.compile(cognitionFormula);
        // maxLevel + 2L is computed as a long so a maxLevel near Integer.MAX_VALUE cannot
        // overflow; e.g. maxLevel 100 gives 102 entries, and a negative maxLevel still gives 2.
        int entries = (int) Math.min(
                MAX_TABLE_ENTRIES,
                Math.max(2L, maxLevel + 2L));
        int[] cognition = new int[entries];
        for (int level = 0; level < entries; level++) {
            cognition[level] = (int) Math.ceil(formula.evaluate(level));
        }
        return new CognitionTable(formula, cognition);
    }

    /** 超出表范围时直接回退到公式求值。 */
    public int cognitionAt(int level) {
        if (level >= 0 && level < cognition.length) {
            return cognition[level];
        }
        return (int) Math.ceil(formula.evaluate(level));
    }

    /** 认知阈值单调，二分找出 [0, levelCap] 内阈值不超过给定认知的最高等级。 */
    public int levelAt(int computability, int levelCap) {
        if (computability < cognitionAt(0)) {
            return 0;
        }
        if (computability >= cognitionAt(levelCap)) {
            return levelCap;
        }

        int low = 0;
        int high = levelCap;
        while (low < high) {
            // The midpoint is rounded up so that low = middle always moves forward; with low 3 and
            // high 4 it picks 4, avoiding an endless loop. The >>> 1 also halves a sum that has
            // passed Integer.MAX_VALUE correctly.
            int middle = (low + high + 1) >>> 1;
            if (cognitionAt(middle) <= computability) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return low;
    }
}
