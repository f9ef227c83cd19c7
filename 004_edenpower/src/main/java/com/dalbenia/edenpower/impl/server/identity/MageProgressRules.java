/*
 * Turns paid mana into whole growth units plus a carried fraction, and groups known spell ids into
 * fixed-size batches that are not yet processed. Both methods are static, pure and keep no state.
 */
package com.dalbenia.edenpower.impl.server.identity;

import java.util.ArrayList;
import java.util.List;

public final class MageProgressRules {
    private MageProgressRules() { }

    public static ManaPayout spend(float currentProgress, float paid, int costPerGrowth) {
        float current = !Float.isFinite(currentProgress) ? 0 : Math.max(0, currentProgress);
        if (!Float.isFinite(paid) || paid <= 0) return new ManaPayout(0, current);
        // The sum is taken in double. For example, progress 30, paid 100 and cost 50 give a total
        // of 130, so growth is 2 and the remainder is 30. Progress that is not finite or is
        // negative counts as 0, and a cost below 1 is raised to 1.
        double total = current + (double) paid;
        int unit = Math.max(1, costPerGrowth);
        int growth = (int) Math.min(Integer.MAX_VALUE, Math.floor(total / unit));
        return new ManaPayout(growth, (float) (total % unit));
    }

    public static List<Entry> pendingEntries(List<String> knownSpells,
            List<String> processed, int perEntry) {
        // Ids that contain ':' are dropped, and duplicates keep their first position.
        List<String> spells = knownSpells.stream()
                .filter(id -> id != null && !id.contains(":")).distinct().toList();
        int step = Math.max(1, perEntry);
        List<Entry> entries = new ArrayList<>();
        // Only full groups are built. With 7 spells and step 3, groups active_spell:1 and
        // active_spell:2 are made, and the seventh spell waits for more.
        for (int index = 1; index <= spells.size() / step; index++) {
            String groupId = "active_spell:" + index;
            if (!processed.contains(groupId)) entries.add(new Entry(groupId,
                    List.copyOf(spells.subList((index - 1) * step, index * step))));
        }
        return List.copyOf(entries);
    }

    public record ManaPayout(int count, float remainder) { }

    public record Entry(String id, List<String> spells) { }
}
