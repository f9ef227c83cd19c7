// Stand-in for Minecraft's ServerStatsCounter: only the members this project calls.
package net.minecraft.stats;

public class ServerStatsCounter extends StatsCounter {
}
