// Stand-in for Sodium's ChunkBuilder: only the members this project calls.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

import java.util.function.Consumer;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask;

/** Runs build tasks; with no worker threads here, each runs when it is scheduled. */
public class ChunkBuilder {
    public <T extends BuilderTaskOutput> void scheduleTask(ChunkBuilderTask<T> task, boolean important,
                                                           Consumer<ChunkJobResult<T>> consumer, boolean blocking) {
        consumer.accept(ChunkJobResult.successfully(task.execute(new ChunkBuildContext(), () -> false)));
    }
}
