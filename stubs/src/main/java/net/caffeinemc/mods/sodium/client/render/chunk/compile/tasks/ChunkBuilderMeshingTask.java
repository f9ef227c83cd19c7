// Stand-in for Sodium's ChunkBuilderMeshingTask: only the members this project calls.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;

import org.joml.Vector3dc;

/** Meshes a section's blocks: Sodium's renderer, not rebuilt here. */
public abstract class ChunkBuilderMeshingTask extends ChunkBuilderTask<ChunkBuildOutput> {
    protected ChunkBuilderMeshingTask(RenderSection render, int submitTime, Vector3dc absoluteCameraPos) {
        super(render, submitTime, absoluteCameraPos);
    }
}
