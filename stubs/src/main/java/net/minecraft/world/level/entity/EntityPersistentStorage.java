// Stand-in for Minecraft's EntityPersistentStorage: only the members this project calls.
package net.minecraft.world.level.entity;

public interface EntityPersistentStorage<T> extends AutoCloseable {
    void storeEntities(ChunkEntities<T> entities);
}
