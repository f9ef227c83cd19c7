// Stand-in for Minecraft's SimpleParticleType: only the members this project calls.
package net.minecraft.core.particles;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A particle type with no options: the type is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    private final MapCodec<SimpleParticleType> codec = new MapCodec<>() {
        public <T> DataResult<SimpleParticleType> decode(DynamicOps<T> ops, T map) { return DataResult.success(SimpleParticleType.this); }
        public <T> DataResult<T> encode(SimpleParticleType value, DynamicOps<T> ops, T map) { return DataResult.success(map); }
    };
    private final StreamCodec<RegistryFriendlyByteBuf, SimpleParticleType> streamCodec = StreamCodec.unit(this);

    public SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }

    @Override public SimpleParticleType getType() { return this; }
    @Override public MapCodec<SimpleParticleType> codec() { return codec; }
    @Override public StreamCodec<? super RegistryFriendlyByteBuf, SimpleParticleType> streamCodec() { return streamCodec; }
}
