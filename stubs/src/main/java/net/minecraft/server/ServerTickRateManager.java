// Stand-in for Minecraft's ServerTickRateManager: only the members this project calls.
package net.minecraft.server;

public class ServerTickRateManager {
    /** The game runs at 20 ticks a second and is never frozen here. */
    public float tickrate() { return 20.0F; }
    public boolean isFrozen() { return false; }
}
