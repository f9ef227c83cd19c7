// Stand-in for Minecraft's Pose: only the members this project calls.
package net.minecraft.world.entity;

public enum Pose { STANDING, FALL_FLYING, SWIMMING, CROUCHING }
