// Stand-in for Minecraft's PersistentEntitySectionManager: only the members this project calls. Keeps
// entities by chunk and hands a chunk's entities to the storage when the chunk is stored.
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.world.level.ChunkPos;

public class PersistentEntitySectionManager<T> {
    private final EntityPersistentStorage<T> permanentStorage;
    private final Map<Long, List<T>> chunks = new HashMap<>();

    public PersistentEntitySectionManager(Class<T> type, EntityPersistentStorage<T> permanentStorage) {
        this.permanentStorage = permanentStorage;
    }

    public void addEntity(long chunk, T entity) {
        chunks.computeIfAbsent(chunk, key -> new ArrayList<>()).add(entity);
    }

    private boolean storeChunkSections(long chunk, Consumer<T> removed) {
        List<T> entities = chunks.remove(chunk);
        List<T> stored = entities == null ? List.of() : entities;
        permanentStorage.storeEntities(new ChunkEntities<>(new ChunkPos(chunk), stored));
        stored.forEach(removed);
        return true;
    }
}
