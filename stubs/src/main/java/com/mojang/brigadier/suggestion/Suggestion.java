// Stand-in for Brigadier's Suggestion: only the members this project calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange range, String text) {
    public StringRange getRange() { return range; }

    /** The input with this suggestion put in place of its range. */
    public String apply(String input) {
        return input.substring(0, range.getStart()) + text + input.substring(Math.min(range.getEnd(), input.length()));
    }
}
