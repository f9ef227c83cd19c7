package com.dalbenia.edenpower.impl.spellport.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the protected last-hurt amount of a living entity, which decides how much of a hit
 * inside the invulnerability window still lands.
 */
@Mixin(LivingEntity.class)
public interface LivingEntityDamageAccessor {
    @Accessor("lastHurt")
    float eldritchOrb$getLastHurt();

    @Accessor("lastHurt")
    void eldritchOrb$setLastHurt(float lastHurt);
}
