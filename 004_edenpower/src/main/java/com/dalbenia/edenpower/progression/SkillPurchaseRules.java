/*
 * Pure checks for buying and refunding skill levels, where the price at index i is the cost of
 * going from level i to level i+1.
 */
package com.dalbenia.edenpower.progression;

import com.dalbenia.edenpower.impl.core.skill.BulkPurchaseResult;

import java.util.List;

public final class SkillPurchaseRules {
    private static final BulkPurchaseResult NONE = new BulkPurchaseResult(0, 0);

    private SkillPurchaseRules() {}

    public static boolean available(int requiredPlayerLevel, int playerLevel,
                                    List<String> prerequisites, List<String> incompatible,
                                    List<String> owned) {
        // A player level of -1 skips the level check, as does a required level of 1 or less; empty
        // lists impose nothing.
        if (requiredPlayerLevel > 1 && playerLevel != -1 && playerLevel < requiredPlayerLevel) {
            return false;
        }
        for (var id : prerequisites) {
            if (!owned.contains(id)) return false;
        }
        for (var id : owned) {
            if (incompatible.contains(id)) return false;
        }
        return true;
    }

    public static boolean canBuy(List<Integer> prices, int maximumLevel, int level, int points,
                                 boolean purchasable, boolean enabled, boolean available) {
        if (!enabled || !purchasable || !available || level < 0 || level >= maximumLevel
                || level >= prices.size()) return false;
        var price = prices.get(level);
        return price >= 0 && price <= points;
    }

    public static boolean canRefund(List<Integer> prices, int level, boolean refundable) {
        return refundable && level > 0 && level <= prices.size();
    }

    public static BulkPurchaseResult buy(List<Integer> prices, int maximumLevel, int level,
                                         int points, boolean purchasable, boolean enabled,
                                         boolean available) {
        // Buys levels one after another until points run out, a negative price appears, or the
        // maximum or the end of prices is reached; spent never exceeds points since each price is
        // taken from remaining first. Example: prices 3, 5, 8 from level 0 with 10 points buy two
        // levels for 8.
        if (!enabled || !purchasable || !available || level < 0 || level >= maximumLevel) return NONE;
        int gained = 0; int spent = 0; int remaining = points;
        for (int index = level; index < Math.min(maximumLevel, prices.size()); index++) {
            int price = prices.get(index);
            if (price < 0 || remaining < price) break;
            remaining -= price; spent += price; gained++;
        }
        return gained == 0 ? NONE : new BulkPurchaseResult(gained, spent);
    }

    public static int refund(List<Integer> prices, int level, boolean refundable) {
        if (!refundable || level <= 0) return 0;
        long total = 0L;
        // Refunds the prices of owned levels, ignoring levels past the price list and negative
        // prices, and saturates at Integer.MAX_VALUE.
        for (int index = Math.min(level, prices.size()) - 1; index >= 0; index--) {
            total += Math.max(0, prices.get(index));
            if (total > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        }
        return (int) total;
    }
}
