// Stand-in for Minecraft's PlayerRideable: only the members this project calls.
package net.minecraft.world.entity;

public interface PlayerRideable {
}
