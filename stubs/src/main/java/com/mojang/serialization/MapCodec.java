// Stand-in for DataFixerUpper's MapCodec: only the members this project calls.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public abstract class MapCodec<A> {
    /** Reads this codec's fields from a map. */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, T map);

    /** Adds this codec's fields to a map. */
    public abstract <T> DataResult<T> encode(A value, DynamicOps<T> ops, T map);

    static <A> MapCodec<A> field(Codec<A> codec, String name, A fallback) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, T map) {
                // The key is looked up in the raw value through ops.get; DataFixerUpper's decode
                // is handed a MapLike view instead.
                DataResult<T> raw = ops.get(map, name);
                if (raw.isError() && fallback != null) return DataResult.success(fallback);
                return raw.flatMap(t -> codec.parse(ops, t));
            }

            public <T> DataResult<T> encode(A value, DynamicOps<T> ops, T map) {
                return codec.encodeStart(ops, value).flatMap(t -> ops.mergeToMap(map, name, t));
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) { return self.encode(value, ops, ops.emptyMap()); }
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return self.decode(ops, input); }
        };
    }
}
