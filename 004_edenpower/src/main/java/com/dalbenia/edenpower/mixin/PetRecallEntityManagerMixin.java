/*
 * Routes chunk entity writes through PetAutoStore and tells unloads apart from ordinary saves.
 * processChunkUnload's call to storeChunkSections is redirected to raise an unloading flag for its
 * duration. Inside storeChunkSections, the storeEntities call then either lets
 * PetAutoStore.beforeUnload replace the entity list or runs PetAutoStore.beforeSave on it before
 * writing.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.pet.PetAutoStore;

import java.util.function.Consumer;

import net.minecraft.world.level.entity.ChunkEntities;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * 区块实体写入前交给 {@link PetAutoStore} 处理：卸载时可替换写入内容，普通保存时只做预处理。
 */
@Mixin(PersistentEntitySectionManager.class)
public abstract class PetRecallEntityManagerMixin<T extends EntityAccess> {
    /**
     * True only while a storeChunkSections call started from processChunkUnload is running.
     */
    @Unique
    private boolean edenPet$unloading;

    @Shadow
    private boolean storeChunkSections(final long chunkPos, final Consumer<T> copy) {
        throw new AssertionError("实体管理器影子方法不应直接执行");
    }

    @Redirect(method = "processChunkUnload",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/entity/PersistentEntitySectionManager;storeChunkSections(JLjava/util/function/Consumer;)Z"))
    private boolean edenPet$duringUnload(final PersistentEntitySectionManager<T> manager,
            final long chunkPos, final Consumer<T> copy) {
        // The previous value is saved and restored in finally, so nested calls and exceptions
        // leave the flag as it was instead of stuck at true.
        final boolean previous = this.edenPet$unloading;
        this.edenPet$unloading = true;
        try {
            return this.storeChunkSections(chunkPos, copy);
        } finally {
            this.edenPet$unloading = previous;
        }
    }

    @Redirect(method = "storeChunkSections",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/entity/EntityPersistentStorage;storeEntities(Lnet/minecraft/world/level/entity/ChunkEntities;)V"))
    private void edenPet$storeWithoutCaptured(final EntityPersistentStorage<T> storage, ChunkEntities<T> entities) {
        if (this.edenPet$unloading) {
            // On unload, the list returned by beforeUnload is what gets written; on an ordinary
            // save, the original list is written after beforeSave runs.
            entities = PetAutoStore.beforeUnload(entities);
        } else {
            PetAutoStore.beforeSave(entities);
        }
        storage.storeEntities(entities);
    }
}
