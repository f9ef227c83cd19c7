// Stand-in for Minecraft's BoundingBox: only the members this project calls.
package net.minecraft.world.level.levelgen.structure;

public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
}
