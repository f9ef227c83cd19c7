// Stand-in for Brigadier's Suggestions: only the members this project calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public record Suggestions(StringRange range, List<Suggestion> suggestions) {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    public StringRange getRange() { return range; }
    public List<Suggestion> getList() { return suggestions; }
    public boolean isEmpty() { return suggestions.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** One set from several: every suggestion widened to the common range, sorted by text, no repeats. */
    public static Suggestions merge(String input, List<Suggestions> all) {
        // A list with a single Suggestions is still widened and sorted here, unlike Brigadier,
        // where merge returns a lone entry as it is.
        int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
        for (Suggestions s : all) {
            for (Suggestion x : s.suggestions) {
                start = Math.min(start, x.range().getStart());
                end = Math.max(end, x.range().getEnd());
            }
        }
        if (start > end) return EMPTY;
        StringRange range = new StringRange(start, end);
        LinkedHashSet<Suggestion> out = new LinkedHashSet<>();
        for (Suggestions s : all) {
            for (Suggestion x : s.suggestions) {
                String text = input.substring(start, x.range().getStart()) + x.text() + input.substring(x.range().getEnd(), end);
                out.add(new Suggestion(range, text));
            }
        }
        List<Suggestion> sorted = new ArrayList<>(out);
        sorted.sort(Comparator.comparing(Suggestion::text, String.CASE_INSENSITIVE_ORDER));
        return new Suggestions(range, sorted);
    }
}
