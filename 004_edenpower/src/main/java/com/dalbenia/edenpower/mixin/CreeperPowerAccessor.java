/*
 * Gives static access to Creeper's private DATA_IS_POWERED key, usable with an entity's synced
 * data to read or set its charged state.
 */
package com.dalbenia.edenpower.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * 暴露原版苦力怕的充能数据键。
 */
@Mixin(Creeper.class)
public interface CreeperPowerAccessor {
    @Accessor("DATA_IS_POWERED")
    static EntityDataAccessor<Boolean> edenPower$poweredData() {
        // Mixin replaces this body, so the error is thrown only if the accessor was never applied.
        throw new AssertionError("苦力怕充能访问器未应用");
    }
}
