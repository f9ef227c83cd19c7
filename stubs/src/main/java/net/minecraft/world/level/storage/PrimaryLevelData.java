// Stand-in for Minecraft's PrimaryLevelData: a world's name; its overworld counts as generated.
package net.minecraft.world.level.storage;

public class PrimaryLevelData implements WorldData, ServerLevelData {
    private final String levelName;

    public PrimaryLevelData(String levelName) {
        this.levelName = levelName;
    }

    @Override public String getLevelName() { return levelName; }
    @Override public ServerLevelData overworldData() { return this; }
    @Override public boolean isInitialized() { return true; }
}
