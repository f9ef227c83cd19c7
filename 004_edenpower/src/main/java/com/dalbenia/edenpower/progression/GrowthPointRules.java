/*
 * Point-cap arithmetic where a cap of Integer.MAX_VALUE means unlimited and negative inputs count
 * as zero.
 */
package com.dalbenia.edenpower.progression;

import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.SkillOwner;

public final class GrowthPointRules {
    private GrowthPointRules() {}

    public static long total(int unspent, int allocated) {
        return Math.max(0L, unspent) + Math.max(0L, allocated);
    }

    public static boolean capped(int cap, int unspent, int allocated) {
        return cap != Integer.MAX_VALUE && total(unspent, allocated) >= Math.max(0, cap);
    }

    /**
     * Clips a request to the headroom below Integer.MAX_VALUE for unspent points and to what the
     * cap still allows; example: cap 20, unspent 5, allocated 12, request 10 gives 3.
     */
    public static int permittedGain(int requested, int cap, int unspent, int allocated) {
        long gain = Math.min(Math.max(0, requested), Integer.MAX_VALUE - Math.max(0, unspent));
        if (cap != Integer.MAX_VALUE) {
            gain = Math.min(gain, Math.max(0L, cap - total(unspent, allocated)));
        }
        return (int) gain;
    }

    /**
     * Sums the first level prices of an ability-owned skill, counting negative prices as 0 and
     * stopping at the end of the price list; other skills count 0.
     */
    public static long allocated(SkillView skill, int level) {
        if (skill == null || skill.getOwner() != SkillOwner.ABILITY) return 0L;
        long total = 0L;
        var prices = skill.getPrices();
        for (int index = 0; index < level && index < prices.size(); index++) {
            total += Math.max(0, prices.get(index));
        }
        return total;
    }
}
