// Stand-in for Minecraft's EntityAccess: only the members this project calls.
package net.minecraft.world.level.entity;

public interface EntityAccess {
}
