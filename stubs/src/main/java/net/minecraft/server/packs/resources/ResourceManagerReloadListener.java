// Stand-in for Minecraft's ResourceManagerReloadListener: only the members this project calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override
    default CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller preparationsProfiler,
            ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor) {
        // Neither profiler is used here, unlike Minecraft, which profiles the apply step.
        return barrier.wait(null).thenRunAsync(() -> onResourceManagerReload(manager), gameExecutor);
    }
}
