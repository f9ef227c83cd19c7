// Stand-in for Minecraft's SimpleRegionStorage: only the members this project calls.
package net.minecraft.world.level.chunk.storage;

import java.util.concurrent.CompletableFuture;

public class SimpleRegionStorage {
    /** Nothing is buffered here, so every write is already on disk. */
    public CompletableFuture<Void> synchronize(boolean flush) {
        return CompletableFuture.completedFuture(null);
    }
}
