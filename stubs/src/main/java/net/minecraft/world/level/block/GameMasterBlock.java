// Stand-in for Minecraft's GameMasterBlock: only the members this project calls.
package net.minecraft.world.level.block;

public interface GameMasterBlock {
}
