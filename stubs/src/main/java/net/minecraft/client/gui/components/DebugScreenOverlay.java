// Stand-in for Minecraft's DebugScreenOverlay: only the members this project calls.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    public boolean showDebugScreen() {
        return false;
    }
}
