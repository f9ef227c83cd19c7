// Stand-in for Minecraft's ViewArea: only the members this project calls.
package net.minecraft.client.renderer;

public class ViewArea {
}
