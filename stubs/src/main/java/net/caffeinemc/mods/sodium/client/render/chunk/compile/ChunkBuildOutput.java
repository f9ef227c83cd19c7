// Stand-in for Sodium's ChunkBuildOutput: only the members this project calls.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import java.nio.ByteBuffer;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;

/** A built section: its vertex data per render pass, with the section info and translucency data. */
public class ChunkBuildOutput extends BuilderTaskOutput {
    public final Object translucentData;
    public final Object info;
    public final Map<Object, ByteBuffer> meshes;
    private Object sorter;

    public ChunkBuildOutput(RenderSection render, int buildTime, Object translucentData, Object info,
                            Map<Object, ByteBuffer> meshes) {
        super(render, buildTime);
        this.translucentData = translucentData;
        this.info = info;
        this.meshes = meshes;
    }

    public Object getSorter() {
        return sorter;
    }

    public void setSorter(Object sorter) {
        this.sorter = sorter;
    }

    /** Bytes of vertex data held. */
    public long getResultSize() {
        long size = 0;
        for (ByteBuffer mesh : meshes.values()) size += mesh.remaining();
        return size;
    }
}
