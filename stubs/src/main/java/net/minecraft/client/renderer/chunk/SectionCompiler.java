// Stand-in for Minecraft's SectionCompiler: only the members this project calls.
// No block is meshed, so a compile yields empty results.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.SectionPos;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;

public class SectionCompiler {
    public SectionCompiler(BlockRenderDispatcher blockRenderer, BlockEntityRenderDispatcher blockEntityRenderer) {
    }

    public Results compile(SectionPos sectionPos, RenderChunkRegion region, VertexSorting vertexSorting,
            SectionBufferBuilderPack buffers, List<AddSectionGeometryEvent.AdditionalSectionRenderer> additionalRenderers) {
        // Every argument is ignored and no layer is meshed; Minecraft builds one mesh per render
        // type present in the region.
        return new Results();
    }

    public static final class Results {
        public final Map<RenderType, MeshData> renderedLayers = new HashMap<>();

        public void release() {
            renderedLayers.values().forEach(MeshData::close);
        }
    }
}
