// Stand-in for Minecraft's StatFormatter: only the members this project calls.
package net.minecraft.stats;

@FunctionalInterface
public interface StatFormatter {
    StatFormatter DEFAULT = value -> String.format(java.util.Locale.ROOT, "%,d", value);

    String format(int value);
}
