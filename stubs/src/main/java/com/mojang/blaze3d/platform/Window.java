// Stand-in for Minecraft's Window: only the members this project calls.
// No OS window is opened.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width = 854;
    private final int height = 480;
    private final double guiScale = 2.0D;

    public long getWindow() { return 0L; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
