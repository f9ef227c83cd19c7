// Stand-in for Sodium's ChunkRenderContext: only the members this project calls.
package net.caffeinemc.mods.sodium.client.world.cloned;

import java.util.List;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** What a meshing task reads: the section copies around origin, the block volume and extra renderers. */
public class ChunkRenderContext {
    private final SectionPos origin;
    private final ClonedChunkSection[] sections;
    private final BoundingBox volume;
    private final List<?> renderers;

    public ChunkRenderContext(SectionPos origin, ClonedChunkSection[] sections, BoundingBox volume, List<?> renderers) {
        this.origin = origin;
        this.sections = sections;
        this.volume = volume;
        this.renderers = renderers;
    }

    public SectionPos getOrigin() {
        return origin;
    }

    public ClonedChunkSection[] getSections() {
        return sections;
    }

    public BoundingBox getVolume() {
        return volume;
    }

    public List<?> getRenderers() {
        return renderers;
    }
}
