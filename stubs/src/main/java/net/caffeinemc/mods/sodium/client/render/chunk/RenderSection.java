// Stand-in for Sodium's RenderSection: only the members this project calls.
package net.caffeinemc.mods.sodium.client.render.chunk;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkJob;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

/** One 16^3 section as the renderer tracks it. */
public class RenderSection {
    private final RenderRegion region;
    private final int chunkX, chunkY, chunkZ;
    private ChunkJob runningJob;
    private int lastSubmittedFrame;
    private int pendingUpdate;
    /**
     * Nothing here sets built or disposed, so isBuilt and isDisposed always give false; Sodium
     * sets them on build and on delete.
     */
    private boolean built;
    private boolean disposed;

    public RenderSection(RenderRegion region, int chunkX, int chunkY, int chunkZ) {
        this.region = region;
        this.chunkX = chunkX;
        this.chunkY = chunkY;
        this.chunkZ = chunkZ;
    }

    public RenderRegion getRegion() {
        return region;
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkY() {
        return chunkY;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    public boolean isBuilt() {
        return built;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public ChunkJob getRunningJob() {
        return runningJob;
    }

    public void setRunningJob(ChunkJob job) {
        runningJob = job;
    }

    public void setLastSubmittedFrame(int frame) {
        lastSubmittedFrame = frame;
    }

    public void clearPendingUpdate() {
        pendingUpdate = 0;
    }
}
