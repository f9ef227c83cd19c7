// Stand-in for Minecraft's PlayerDataStorage: only the members this project calls.
package net.minecraft.world.level.storage;

public class PlayerDataStorage {
}
