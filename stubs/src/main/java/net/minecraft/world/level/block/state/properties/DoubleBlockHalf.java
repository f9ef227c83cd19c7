// Stand-in for Minecraft's DoubleBlockHalf: only the members this project calls.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER,
    LOWER
}
