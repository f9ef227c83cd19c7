// Stand-in for Minecraft's PrimaryLevelData: a world's name and clock; its overworld counts as generated.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

public class PrimaryLevelData implements WorldData, ServerLevelData {
    private final String levelName;
    private long gameTime, dayTime;

    public PrimaryLevelData(String levelName) {
        this.levelName = levelName;
    }

    /** The level data read back from the Data compound of level.dat. */
    public static PrimaryLevelData parse(String levelName, CompoundTag data) {
        PrimaryLevelData levelData = new PrimaryLevelData(levelName);
        levelData.gameTime = data.getLong("Time");
        levelData.dayTime = data.getLong("DayTime");
        return levelData;
    }

    /** The Data compound of level.dat. */
    public CompoundTag createTag() {
        CompoundTag data = new CompoundTag();
        data.putString("LevelName", levelName);
        data.putLong("Time", gameTime);
        data.putLong("DayTime", dayTime);
        return data;
    }

    @Override public String getLevelName() { return levelName; }
    @Override public ServerLevelData overworldData() { return this; }
    @Override public boolean isInitialized() { return true; }
    @Override public long getGameTime() { return gameTime; }
    @Override public long getDayTime() { return dayTime; }
    public void setGameTime(long time) { gameTime = time; }
    public void setDayTime(long time) { dayTime = time; }
}
