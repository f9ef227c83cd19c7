// Stand-in for Sodium's ChunkJobCollector: only the members this project calls.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

import java.util.function.Consumer;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;

/** Gathers the results of the jobs submitted through it. */
public class ChunkJobCollector {
    private final Consumer<ChunkJobResult<? extends BuilderTaskOutput>> collector;

    public ChunkJobCollector(Consumer<ChunkJobResult<? extends BuilderTaskOutput>> collector) {
        this.collector = collector;
    }

    /** Jobs run when scheduled here, so all have finished. */
    public void awaitCompletion(ChunkBuilder builder) {
    }
}
