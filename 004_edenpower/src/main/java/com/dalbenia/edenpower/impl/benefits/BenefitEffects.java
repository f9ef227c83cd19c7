/*
 * Declares two beneficial status effects in the eden_power namespace through a NeoForge deferred
 * register, and the holders resolve only after EFFECTS has been registered with an event bus.
 */
package com.dalbenia.edenpower.impl.benefits;

import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BenefitEffects {
    /**
     * Only fixes the beneficial category; the integer is the effect's display color.
     */
    private static final class ScrollEffect extends MobEffect {
        ScrollEffect(int color) {
            super(MobEffectCategory.BENEFICIAL, color);
        }
    }

    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "eden_power");

    public static final DeferredHolder<MobEffect, MobEffect> TIDE =
            EFFECTS.register("tide", () -> new ScrollEffect(0x42BADA));
    /**
     * While active, this adds a flat 100 to the villager reputation attribute through a modifier
     * with a fixed id.
     */
    public static final DeferredHolder<MobEffect, MobEffect> REPUTATION =
            EFFECTS.register("merchant_reputation", () -> new ScrollEffect(0xE9B84F)
                    .addAttributeModifier(AttributeRegistry.VILLAGER_REPUTATION,
                            ResourceLocation.fromNamespaceAndPath("eden_power", "benefit_reputation"),
                            100.0D, AttributeModifier.Operation.ADD_VALUE));

    /**
     * Holds only static registrations and is never instantiated.
     */
    private BenefitEffects() {
    }
}
