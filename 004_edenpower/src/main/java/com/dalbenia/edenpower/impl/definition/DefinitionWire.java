/*
 * Size limits and low-level read and write helpers shared by the skill definition codecs. Every
 * list and map goes on the wire as a varint count followed by its elements. Readers check that
 * count against a limit before they allocate anything. Id, text and float checkers are used both
 * before writing and after reading, and encodeBounded and bytes enforce byte budgets.
 */
package com.dalbenia.edenpower.impl.definition;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;

/** 共享的技能定义线缆边界与基础编解码原语。 */
public final class DefinitionWire {
    public static final int MAX_ID = 128;
    public static final int MAX_TEXT = 4096;
    public static final int MAX_TABLE = 99;
    public static final int MAX_SKILLS = 4096;
    public static final int MAX_SKILL_BYTES = 64 * 1024;
    public static final int MAX_SNAPSHOT_BYTES = 512 * 1024;

    private DefinitionWire() {}

    public static int count(FriendlyByteBuf buffer, int limit) {
        // A varint can decode to a negative number, so both ends of the range are checked before
        // the count is used as a capacity.
        int count = buffer.readVarInt();
        if (count < 0 || count > limit)
            throw new IllegalArgumentException("定义列表数量超预算：" + count);
        return count;
    }

    public static <T> List<T> list(FriendlyByteBuf buffer, int limit,
                                   Function<FriendlyByteBuf, T> reader) {
        int count = count(buffer, limit);
        ArrayList<T> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++)
            result.add(Objects.requireNonNull(reader.apply(buffer)));
        return List.copyOf(result);
    }

    public static <T> void list(FriendlyByteBuf buffer, Collection<T> values, int limit,
                                BiConsumer<FriendlyByteBuf, T> writer) {
        // The size is checked before any bytes are written, so an oversize collection adds nothing
        // to the buffer.
        if (values.size() > limit) throw new IllegalArgumentException("定义列表数量超预算");
        buffer.writeVarInt(values.size());
        for (T value : values) writer.accept(buffer, Objects.requireNonNull(value));
    }

    /**
     * Each entry is an id followed by its value. The result keeps wire order, and a repeated key
     * throws.
     */
    public static <T> Map<String, T> map(FriendlyByteBuf buffer, int limit,
                                         Function<FriendlyByteBuf, T> reader) {
        int count = count(buffer, limit);
        LinkedHashMap<String, T> result = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            String id = id(buffer.readUtf(MAX_ID));
            if (result.putIfAbsent(id, Objects.requireNonNull(reader.apply(buffer))) != null)
                throw new IllegalArgumentException("定义映射重复标识：" + id);
        }
        return Collections.unmodifiableMap(result);
    }

    public static <T> void map(FriendlyByteBuf buffer, Map<String, T> values, int limit,
                               BiConsumer<FriendlyByteBuf, T> writer) {
        if (values.size() > limit) throw new IllegalArgumentException("定义映射数量超预算");
        buffer.writeVarInt(values.size());
        values.forEach((id, value) -> {
            buffer.writeUtf(id(id), MAX_ID);
            writer.accept(buffer, Objects.requireNonNull(value));
        });
    }

    /**
     * An id may have one optional namespace, without '/', followed by a path.
     * "edenpower:fire_ball" passes. "Fire" fails the lowercase check. "a:b:c" fails the pattern
     * because the path may not contain ':'. The id "phasing" and any id starting with "edenheal:"
     * are always rejected.
     */
    public static String id(String value) {
        if (value == null || value.isBlank() || value.length() > MAX_ID
                || !value.equals(value.toLowerCase(Locale.ROOT))
                || !value.matches("(?:[a-z0-9_.-]+:)?[a-z0-9_./-]+")
                || value.equals("phasing") || value.startsWith("edenheal:"))
            throw new IllegalArgumentException("定义标识非法或属于旧版本：" + value);
        return value;
    }

    public static float finite(FriendlyByteBuf buffer) {
        float value = buffer.readFloat();
        if (!Float.isFinite(value)) throw new IllegalArgumentException("定义数值非有限");
        return value;
    }

    /**
     * The HashSet comparison finds duplicates: for ["a","b","a"], the set has 2 entries against 3
     * in the list, so it throws.
     */
    public static List<String> ids(FriendlyByteBuf buffer, int limit) {
        List<String> values = list(buffer, limit, b -> id(b.readUtf(MAX_ID)));
        if (new HashSet<>(values).size() != values.size())
            throw new IllegalArgumentException("定义标识列表重复");
        return values;
    }

    /**
     * The limit counts UTF-16 chars. Each high surrogate must be followed directly by a low
     * surrogate, which the i++ then skips. A low surrogate found on its own throws.
     */
    public static String text(String value, int limit) {
        if (value == null || value.length() > limit)
            throw new IllegalArgumentException("定义文本超预算");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isHighSurrogate(c)) {
                i++;
                if (i >= value.length() || !Character.isLowSurrogate(value.charAt(i)))
                    throw new IllegalArgumentException("定义文本包含孤立代理字符");
            } else if (Character.isLowSurrogate(c))
                throw new IllegalArgumentException("定义文本包含孤立代理字符");
        }
        return value;
    }

    public static <T> void encodeBounded(FriendlyByteBuf output, T value, int limit,
                                         BiConsumer<FriendlyByteBuf, T> encoder) {
        // The scratch buffer's maximum capacity is the byte limit, and Netty throws
        // IndexOutOfBoundsException when a write would go past it.
        var candidate = new FriendlyByteBuf(Unpooled.buffer(Math.min(256, limit), limit));
        try {
            try {
                encoder.accept(candidate, value);
            } catch (IndexOutOfBoundsException overflow) {
                throw new IllegalArgumentException("定义编码字节预算超限", overflow);
            }
            // Bytes reach the output only after the whole value encodes, so a failure leaves the
            // output unchanged. The finally block releases the scratch buffer on every path.
            output.writeBytes(candidate);
        } finally {
            candidate.release();
        }
    }

    /**
     * Checks the span between two buffer indices against a byte budget. An end before the start
     * also fails.
     */
    public static void bytes(int start, int end, int limit) {
        if (end < start || end - start > limit)
            throw new IllegalArgumentException("定义消息字节预算超限");
    }
}
