// Stand-in for Sodium's ChunkJob: only the members this project calls.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext;

public interface ChunkJob {
    void execute(ChunkBuildContext context);

    boolean isStarted();

    boolean isBlocking();

    long getEstimatedSize();

    long getEstimatedDuration();

    long getEstimatedUploadDuration();

    boolean isCancelled();

    void setCancelled();
}
