// Stand-in for Minecraft's Path: only the members this project calls.
package net.minecraft.world.level.pathfinder;

public final class Path {
}
