// Stand-in for Minecraft's DimensionType: only the members this project calls.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean ultraWarm) {
}
