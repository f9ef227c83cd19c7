// Stand-in for Minecraft's ItemInHandRenderer: only the members this project calls.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
