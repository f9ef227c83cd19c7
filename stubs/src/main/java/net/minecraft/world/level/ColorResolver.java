// Stand-in for Minecraft's ColorResolver: only the members this project calls.
package net.minecraft.world.level;

public interface ColorResolver {
}
