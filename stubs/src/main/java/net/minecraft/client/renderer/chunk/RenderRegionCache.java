// Stand-in for Minecraft's RenderRegionCache: only the members this project calls.
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;

public class RenderRegionCache {
    public RenderChunkRegion createRegion(Level level, SectionPos sectionPos, boolean nullForEmpty) {
        return new RenderChunkRegion();
    }
}
