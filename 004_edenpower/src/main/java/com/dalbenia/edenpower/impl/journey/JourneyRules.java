/*
 * Stores the unavailable journey nodes as bits of a long, where bit i is the node with ordinal i.
 * From those bits it derives the available direction nodes, the number of directions that
 * summaries G02 and G03 require, and the translation key shown for any node.
 */
package com.dalbenia.edenpower.impl.journey;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Journey nodes marked unavailable, stored as a bitmask over node ordinals. */
public record JourneyRules(long unavailable) {
    public static final JourneyRules DEFAULT = new JourneyRules(0L);

    /** Direction nodes counted by the multi-direction summaries. */
    public static final List<JourneyNode> DIRECTIONS = List.of(
            JourneyNode.B05, JourneyNode.C08, JourneyNode.D08,
            JourneyNode.E10, JourneyNode.F04);

    /**
     * With 50 nodes this sets the low 50 bits. The shift only gives a mask while there are fewer
     * than 64 nodes.
     */
    private static final long VALID_BITS = (1L << JourneyNode.values().length) - 1L;

    public JourneyRules {
        // Bits beyond the last node are cleared, so a raw -1L marks exactly every node.
        unavailable &= VALID_BITS;
    }

    public static JourneyRules excluding(Set<JourneyNode> nodes) {
        long bits = 0L;
        for (JourneyNode node : nodes) {
            // For example, {A01, A03} sets bits 1 and 3, giving 10L.
            bits |= 1L << node.ordinal();
        }
        return new JourneyRules(bits);
    }

    public boolean available(JourneyNode node) {
        return (unavailable & (1L << node.ordinal())) == 0L;
    }

    public Set<JourneyNode> directions() {
        EnumSet<JourneyNode> result = EnumSet.noneOf(JourneyNode.class);
        for (JourneyNode direction : DIRECTIONS) {
            if (available(direction)) {
                result.add(direction);
            }
        }
        return Set.copyOf(result);
    }

    public int required(JourneyNode summary) {
        if (summary != JourneyNode.G02 && summary != JourneyNode.G03) {
            throw new IllegalArgumentException("不是多方向总结：" + summary);
        }
        // G02 normally needs 2 directions and G03 needs 3, each capped by how many of the five
        // directions stay available. With four of them disabled, G02 needs 1 and G03 also needs 1.
        int normal = summary == JourneyNode.G02 ? 2 : 3;
        return Math.min(normal, directions().size());
    }

    /** Translation key describing the node, or why it is unavailable. */
    public String descriptionKey(JourneyNode node) {
        if (available(node)) {
            // A summary whose requirement was lowered by the cap gets the open-directions key
            // instead of its normal description.
            if (node == JourneyNode.G02 || node == JourneyNode.G03) {
                int normal = node == JourneyNode.G02 ? 2 : 3;
                if (required(node) < normal) {
                    return "advancement.eden_power.journey.rules.open_directions";
                }
            }
            // "journey/e09" becomes "advancement.eden_power.journey.e09.description".
            return "advancement.eden_power." + node.path().replace('/', '.') + ".description";
        }
        // A07 and G01 count as basic nodes, and G02 or G03 report the same reason whenever G01 is
        // unavailable.
        if (node == JourneyNode.A07 || node == JourneyNode.G01
                || ((node == JourneyNode.G02 || node == JourneyNode.G03)
                && !available(JourneyNode.G01))) {
            return "advancement.eden_power.journey.rules.basic_disabled";
        }
        if (node == JourneyNode.G02 || node == JourneyNode.G03) {
            return "advancement.eden_power.journey.rules.no_directions";
        }
        return "advancement.eden_power.journey.rules.unavailable";
    }
}
