// Stand-in for Minecraft's Saddleable: only the members this project calls.
package net.minecraft.world.entity;

public interface Saddleable {
    boolean isSaddled();
}
