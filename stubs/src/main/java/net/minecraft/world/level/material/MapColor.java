// Stand-in for Minecraft's MapColor: only the members this project calls.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor GRASS = new MapColor(8368696);
    public static final MapColor DIRT = new MapColor(9923917);
    public static final MapColor STONE = new MapColor(7368816);
    public static final MapColor WATER = new MapColor(4210943);
    public static final MapColor FIRE = new MapColor(16711680);
    public static final MapColor ICE = new MapColor(10526975);
    public static final MapColor SNOW = new MapColor(16777215);
    public static final MapColor PLANT = new MapColor(31744);

    public final int col;

    /**
     * Takes only the colour; Minecraft's MapColor also takes and keeps an id.
     */
    private MapColor(int col) {
        this.col = col;
    }
}
