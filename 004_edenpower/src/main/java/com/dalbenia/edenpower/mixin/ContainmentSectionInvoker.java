/*
 * Invokes PersistentEntitySectionManager's private storeChunkSections for one key, passing the
 * consumer through and returning vanilla's boolean result unchanged.
 */
package com.dalbenia.edenpower.mixin;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** 调用原版单个区块的实体保存入口。 */
@Mixin(PersistentEntitySectionManager.class)
public interface ContainmentSectionInvoker {
    @Invoker("storeChunkSections")
    boolean edenpower$storeChunk(long sectionKey, Consumer<Entity> removedOutput);
}
