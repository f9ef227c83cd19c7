// Stand-in for Minecraft's Equipable: only the members this project calls.
package net.minecraft.world.item;

public interface Equipable {
}
