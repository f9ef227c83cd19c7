// Stand-in for Minecraft's StatType: only the members this project calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** One kind of statistic; each value of it has one Stat. */
public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new HashMap<>();

    public StatType(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public boolean contains(T value) { return stats.containsKey(value); }

    public synchronized Stat<T> get(T value, StatFormatter formatter) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v, formatter));
    }

    public Stat<T> get(T value) {
        return get(value, StatFormatter.DEFAULT);
    }
}
