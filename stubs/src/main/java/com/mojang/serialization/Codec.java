// Stand-in for DataFixerUpper's Codec: only the members this project calls.
package com.mojang.serialization;

import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<String> STRING = new PrimitiveCodec<>() {
        public <T> T write(DynamicOps<T> ops, String value) { return ops.createString(value); }
        public <T> DataResult<String> read(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
    };
    Codec<Integer> INT = new PrimitiveCodec.Num<>(Number::intValue);
    Codec<Long> LONG = new PrimitiveCodec.Num<>(Number::longValue);
    Codec<Float> FLOAT = new PrimitiveCodec.Num<>(Number::floatValue);
    Codec<Double> DOUBLE = new PrimitiveCodec.Num<>(Number::doubleValue);
    Codec<Boolean> BOOL = new PrimitiveCodec.Num<>(n -> n.byteValue() != 0);

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, B value) { return self.encodeStart(ops, from.apply(value)); }
            public <T> DataResult<B> parse(DynamicOps<T> ops, T input) { return self.parse(ops, input).map(to); }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(this, name, null);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        // Unlike DataFixerUpper, this writes the field even when the value equals the default; the
        // library leaves it out.
        return MapCodec.field(this, name, defaultValue);
    }
}
