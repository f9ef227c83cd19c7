/*
 * Declares the mod's mob effects in a deferred register under the eden_power namespace; the
 * holders resolve only after MOB_EFFECTS is attached to the mod event bus. ModClientSetup reads
 * SHADOW_LURK to hide players.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.server.skills.active.MoonlitReturnEffect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEffects {
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(BuiltInRegistries.MOB_EFFECT, "eden_power");

    public static final DeferredHolder<MobEffect, MobEffect> DRAGON_ROAR = MOB_EFFECTS.register("dragon_roar", DragonRoarEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> FROST_MIST_SLOW =
            MOB_EFFECTS.register("frost_mist_slow", FrostMistSlowEffect::new);

    /** Marker effect for the Shadow Lurk state; it has no behavior of its own. */
    public static final DeferredHolder<MobEffect, MobEffect> SHADOW_LURK = MOB_EFFECTS.register(
            "shadow_lurk", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x382957) {});

    public static final DeferredHolder<MobEffect, MobEffect> MOONLIT_RETURN =
            MOB_EFFECTS.register("moonlit_return", MoonlitReturnEffect::new);

    private ModEffects() {
    }
}
