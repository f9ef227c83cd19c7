/*
 * Recognises the dummmmmmy mod's target_dummy entity by comparing the registry key of the entity's
 * type, and a null entity yields false.
 */
package com.dalbenia.edenpower.impl.server.compat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * 训练假人模组（dummmmmmy）的兼容判定：假人不是 Enemy，但技能仍可把它当作目标。
 */
public final class TargetDummyCompat {

    private static final ResourceLocation TARGET_DUMMY_ID =
        ResourceLocation.fromNamespaceAndPath("dummmmmmy", "target_dummy");

    private TargetDummyCompat() {
    }

    public static boolean isTargetDummy(Entity entity) {
        return entity != null && TARGET_DUMMY_ID.equals(EntityType.getKey(entity.getType()));
    }
}
