// Stand-in for Sodium's ChunkBuilderTask: only the members this project calls.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.estimation.MeshTaskSizeEstimator;
import net.caffeinemc.mods.sodium.client.util.task.CancellationToken;

import org.joml.Vector3dc;

/** Work that builds one section on a worker. */
public abstract class ChunkBuilderTask<T extends BuilderTaskOutput> {
    protected final RenderSection render;
    protected final int submitTime;
    protected final Vector3dc absoluteCameraPos;

    protected ChunkBuilderTask(RenderSection render, int submitTime, Vector3dc absoluteCameraPos) {
        this.render = render;
        this.submitTime = submitTime;
        // Sodium's constructor also keeps the camera position relative to the section's origin;
        // this stub keeps only the absolute one.
        this.absoluteCameraPos = absoluteCameraPos;
    }

    public abstract T execute(ChunkBuildContext context, CancellationToken cancellationToken);

    public abstract long estimateTaskSizeWith(MeshTaskSizeEstimator estimator);

    public abstract long getEstimatedSize();

    public abstract long getEstimatedDuration();

    public abstract long getEstimatedUploadDuration();
}
