/*
 * Reads ServerLevel's private entityManager, the section manager on which
 * ContainmentSectionInvoker can call storeChunkSections for a chunk's entities.
 */
package com.dalbenia.edenpower.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** 暴露服务端维度持有的原版实体管理器。 */
@Mixin(ServerLevel.class)
public interface ContainmentLevelAccessor {
    @Accessor("entityManager")
    PersistentEntitySectionManager<Entity> edenpower$entities();
}
