// Stand-in for DataFixerUpper's PrimitiveCodec: only the members this project calls.
package com.mojang.serialization;

import java.util.function.Function;

public interface PrimitiveCodec<A> extends Codec<A> {
    <T> DataResult<A> read(DynamicOps<T> ops, T input);

    <T> T write(DynamicOps<T> ops, A value);

    @Override
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return DataResult.success(write(ops, value));
    }

    @Override
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return read(ops, input);
    }

    /** Numbers; a boolean is written as the byte 1 or 0. */
    record Num<A>(Function<Number, A> cast) implements PrimitiveCodec<A> {
        public <T> DataResult<A> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(cast); }
        public <T> T write(DynamicOps<T> ops, A value) { return ops.createNumeric(value instanceof Boolean b ? (Number) (byte) (b ? 1 : 0) : (Number) value); }
    }
}
