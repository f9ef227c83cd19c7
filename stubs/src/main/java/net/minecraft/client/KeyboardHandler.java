// Stand-in for Minecraft's KeyboardHandler: only the members this project calls.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text;
    }
}
