package com.dalbenia.edenpower.impl.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Whether Keen Eyes' Night Vision is active for the local player.
 */
public final class KeenEyesVision {

    private KeenEyesVision(){}

    /**
     * Whether Keen Eyes' Night Vision is currently held. Requires: the client side, the
     * local player, Keen Eyes Lv4+, and the skill enabled.
     */
    public static boolean isActive(LivingEntity entity){
        // Applies only to the local player on the client and only from level 4 up, so other
        // entities are never affected.
        return entity != null
                && entity.level().isClientSide()
                && entity == Minecraft.getInstance().player
                && ClientCache.getSkillLevel("keen_eyes") >= 4
                && ClientCache.isSkillEnabled("keen_eyes");
    }

    /** Whether the skill vision supplies the given effect: only {@code NIGHT_VISION}, and only while active. */
    public static boolean suppliesEffect(LivingEntity entity, Holder<MobEffect> effect){
        return effect.equals(MobEffects.NIGHT_VISION) && isActive(entity);
    }

    /** Whether the skill vision applies: active and no real {@code NIGHT_VISION} effect present. */
    public static boolean usesSkillVision(LivingEntity entity){
        return isActive(entity)
                && !entity.getActiveEffectsMap().containsKey(MobEffects.NIGHT_VISION);
    }

    /**
     * A synthetic, infinite-duration Night Vision instance for display only; it is never applied to the entity.
     */
    public static MobEffectInstance createRenderEffect(){
        // Duration -1, amplifier 0, with ambient, particles and icon all off.
        return new MobEffectInstance(MobEffects.NIGHT_VISION, -1, 0, false, false, false);
    }
}
