// Stand-in for Minecraft's RelativeMovement: only the members this project calls.
package net.minecraft.world.entity;

public enum RelativeMovement { X, Y, Z, Y_ROT, X_ROT; public static final java.util.Set<RelativeMovement> ROTATION = java.util.Set.of(Y_ROT, X_ROT); }
