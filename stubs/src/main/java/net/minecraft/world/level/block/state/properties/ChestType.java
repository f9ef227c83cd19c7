// Stand-in for Minecraft's ChestType: only the members this project calls.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE,
    LEFT,
    RIGHT
}
