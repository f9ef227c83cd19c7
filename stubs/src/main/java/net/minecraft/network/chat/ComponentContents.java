// Stand-in for Minecraft's ComponentContents: only the members this project calls.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The text these contents stand for in the active language. */
    String resolve();
}
