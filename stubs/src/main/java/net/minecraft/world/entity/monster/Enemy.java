// Stand-in for Minecraft's Enemy: only the members this project calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
