// Stand-in for Minecraft's NarrationElementOutput: only the members this project calls.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
