// Stand-in for Minecraft's PlayerRideableJumping: only the members this project calls.
package net.minecraft.world.entity;

public interface PlayerRideableJumping extends PlayerRideable {
    boolean canJump();
}
