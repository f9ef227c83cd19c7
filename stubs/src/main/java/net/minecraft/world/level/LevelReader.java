// Stand-in for Minecraft's LevelReader: only the members this project calls.
package net.minecraft.world.level;

public interface LevelReader extends BlockAndTintGetter {
}
