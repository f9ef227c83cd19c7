// Stand-in for Minecraft's BlockEntityRenderDispatcher: only the members this project calls.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
