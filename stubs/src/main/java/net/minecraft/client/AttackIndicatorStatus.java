// Stand-in for Minecraft's AttackIndicatorStatus: only the members this project calls.
package net.minecraft.client;

public enum AttackIndicatorStatus {
    OFF, CROSSHAIR, HOTBAR;
}
