// Stand-in for Minecraft's ClientLevel: only the members this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.model.data.ModelDataManager;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final ModelDataManager modelDataManager = new ModelDataManager(this);

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public ModelDataManager getModelDataManager() {
        return modelDataManager;
    }

    public Iterable<Entity> entitiesForRendering() {
        return liveEntities();
    }

    /**
     * This stub always answers false, whereas Minecraft answers true for a debug-mode world.
     */
    public boolean isDebug() {
        return false;
    }
}
