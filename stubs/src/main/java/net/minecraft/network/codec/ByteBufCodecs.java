// Stand-in for Minecraft's ByteBufCodecs: only the members this project calls.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxChars) {
        return StreamCodec.of((b, s) -> Utf8String.write(b, s, maxChars), b -> Utf8String.read(b, maxChars));
    }

    /**
     * Throws IllegalArgumentException both when writing and when reading; Minecraft throws
     * EncoderException for a collection that is too large on write and DecoderException on read.
     */
    private static int checkCount(int n, int max) {
        if (n > max) throw new IllegalArgumentException("Collection of " + n + " entries, over the limit of " + max);
        return n;
    }

    private static int readCount(ByteBuf buf, int max) {
        return checkCount(VarInt.read(buf), max);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) {
        return codec -> StreamCodec.of((b, list) -> {
            VarInt.write(b, checkCount(list.size(), max));
            for (V v : list) codec.encode(b, v);
        }, b -> {
            int n = readCount(b, max);
            List<V> list = new ArrayList<>(Math.min(n, 65536));
            for (int i = 0; i < n; i++) list.add(codec.decode(b));
            return list;
        });
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values, int max) {
        return StreamCodec.of((b, map) -> {
            VarInt.write(b, checkCount(map.size(), max));
            map.forEach((k, v) -> { keys.encode(b, k); values.encode(b, v); });
        }, b -> {
            int n = readCount(b, max);
            M map = factory.apply(Math.min(n, 65536));
            for (int i = 0; i < n; i++) {
                K k = keys.decode(b);
                map.put(k, values.decode(b));
            }
            return map;
        });
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((b, o) -> {
            b.writeBoolean(o.isPresent());
            o.ifPresent(v -> codec.encode(b, v));
        }, b -> b.readBoolean() ? Optional.of(codec.decode(b)) : Optional.empty());
    }
}
