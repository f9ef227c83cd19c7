/*
 * Rate-limits restricted pet actions per pet and decides which result strings are shown to the
 * player.
 */
package com.dalbenia.edenpower.pet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 按宠物限制动作点击间隔。
 */
public final class PetClickInterval {
    /** 两次受限点击之间的最短间隔，毫秒。 */
    public static final long MILLIS = 5000L;

    /**
     * Last accepted click time per pet, in the same unit as now.
     */
    private final Map<UUID, Long> clicks = new HashMap<>();

    /**
     * 只限制动作 4 和 8。
     *
     * @return 本次点击是否通过。不通过时不更新时间戳。
     */
    public boolean acquire(int action, UUID pet, long now) {
        if (action != 4 && action != 8) {
            return true;
        }
        Long previous = clicks.get(pet);
        // Example: after a click accepted at 1000, a click at 4000 is refused (a gap of 3000) and
        // one at 6000 passes. A negative gap from a clock going backwards is not blocked.
        if (previous != null && now - previous >= 0 && now - previous < MILLIS) {
            return false;
        }
        // Expired entries are pruned on each accepted click, so the map holds only pets clicked
        // within the last interval.
        clicks.entrySet().removeIf(entry -> now - entry.getValue() >= MILLIS);
        clicks.put(pet, now);
        return true;
    }

    public void clear() {
        clicks.clear();
    }

    /**
     * 结果文本是否该显示给玩家；空结果和常规状态回执不显示。
     */
    public static boolean showResult(String result) {
        // Empty strings and the listed routine status codes are hidden; any other text is shown.
        return !result.isEmpty() && switch (result) {
            case "loading", "rate", "cooldown", "busy",
                 "summoned", "released", "ridden", "stored", "stored_already" -> false;
            default -> true;
        };
    }
}
