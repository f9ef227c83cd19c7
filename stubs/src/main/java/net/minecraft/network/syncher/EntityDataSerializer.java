// Stand-in for Minecraft's EntityDataSerializer: only the members this project calls.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Unlike Minecraft's interface, this stub has no createAccessor(id); build an EntityDataAccessor
 * with its record constructor instead.
 */
public interface EntityDataSerializer<T> {
    StreamCodec<? super RegistryFriendlyByteBuf, T> codec();

    T copy(T value);

    static <T> EntityDataSerializer<T> forValueType(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        return of(codec, v -> v);
    }

    static <T> EntityDataSerializer<T> of(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, UnaryOperator<T> copy) {
        return new EntityDataSerializer<>() {
            public StreamCodec<? super RegistryFriendlyByteBuf, T> codec() { return codec; }
            public T copy(T value) { return copy.apply(value); }
        };
    }
}
