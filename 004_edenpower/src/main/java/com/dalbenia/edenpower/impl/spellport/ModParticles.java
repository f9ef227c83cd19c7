/*
 * Declares the mod's five particle types in a deferred register under eden_power. The two
 * lightning types carry option records and are anonymous ParticleType subclasses that return the
 * records' map codec, used for commands and data, and their stream codec, used for network
 * packets. The three frost mist types are option-less SimpleParticleTypes. ModClientSetup
 * registers a client provider for each of the five.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "eden_power");

    public static final DeferredHolder<ParticleType<?>, ParticleType<EldritchLightningOptions>> ELDRITCH_LIGHTNING =
            PARTICLES.register("eldritch_lightning", () -> new ParticleType<EldritchLightningOptions>(false) {

                @Override
                public MapCodec<EldritchLightningOptions> codec() {
                    return EldritchLightningOptions.CODEC;
                }

                @Override
                public StreamCodec<? super RegistryFriendlyByteBuf, EldritchLightningOptions> streamCodec() {
                    return EldritchLightningOptions.STREAM_CODEC;
                }
            });

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FROST_MIST =
            PARTICLES.register("frost_mist", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FROST_MIST_CARPET =
            PARTICLES.register("frost_mist_carpet", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FROST_MIST_WISP =
            PARTICLES.register("frost_mist_wisp", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, ParticleType<MinghaiLightningOptions>> MINGHAI_LIGHTNING =
            PARTICLES.register("minghai_lightning", () -> new ParticleType<MinghaiLightningOptions>(true) {

                @Override
                public MapCodec<MinghaiLightningOptions> codec() {
                    return MinghaiLightningOptions.CODEC;
                }

                @Override
                public StreamCodec<? super RegistryFriendlyByteBuf, MinghaiLightningOptions> streamCodec() {
                    return MinghaiLightningOptions.STREAM_CODEC;
                }
            });

    private ModParticles() {
    }
}
