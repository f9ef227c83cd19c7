// Stand-in for Minecraft's RenderChunkRegion: only the members this project calls.
package net.minecraft.client.renderer.chunk;

public class RenderChunkRegion {
    RenderChunkRegion() {
    }
}
