/*
 * Reads and writes a fixed binary layout: the session UUID as two longs, view, sequence, a kind
 * byte (0 for full, 1 for delta), sample time, and four VarInts for part index, part count, total
 * and entry count. Each entry follows as a length-prefixed ASCII id and two VarInts. Encoding goes
 * through bytes(), which validates the header and caps the size. Decoding rejects oversized input,
 * bad headers, ids that are not in canonical form, non-minimal VarInts and trailing bytes, and
 * reports truncation as IllegalArgumentException.
 */
package com.dalbenia.edenlib.impl.network;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public final class DamageSyncCodec implements StreamCodec<FriendlyByteBuf, DamageSyncPayload> {
    public static final DamageSyncCodec INSTANCE = new DamageSyncCodec();
    public static final int MAX_BYTES = 32768;

    private DamageSyncCodec() {}

    @Override
    public DamageSyncPayload decode(FriendlyByteBuf buf) {
        // The whole readable size is checked before any parsing.
        if (buf.readableBytes() > MAX_BYTES) throw invalid("超过 32 KiB");
        try {
            UUID session = new UUID(buf.readLong(), buf.readLong());
            long view = buf.readLong(), sequence = buf.readLong();
            int kind = buf.readUnsignedByte(); if (kind > 1) throw invalid("未知批次类型");
            boolean full = kind == 0;
            long sample = buf.readLong();
            int index = varInt(buf), parts = varInt(buf), total = varInt(buf), count = varInt(buf);
            // The header is validated before the list is allocated, which bounds count to at most
            // 64.
            DamageSyncPayload.validateHeader(view, sequence, sample, index, parts, total, count, full);
            ArrayList<DamageSyncPayload.Entry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                int length = varInt(buf);
                // The length must be between 1 and 256 and must not exceed the bytes left in the
                // buffer.
                if (length < 1 || length > 256 || length > buf.readableBytes()) throw invalid("ID 字符串长度非法");
                byte[] bytes = new byte[length];
                buf.readBytes(bytes);
                // A negative byte has its high bit set, so it cannot be ASCII.
                for (byte b : bytes) if (b < 0) throw invalid("ID 必须为 ASCII");
                String text = new String(bytes, StandardCharsets.US_ASCII);
                ResourceLocation id = ResourceLocation.tryParse(text);
                // The parsed id must print back as the same text, so a short form such as "stone",
                // which prints as "minecraft:stone", is rejected.
                if (id == null || !id.toString().equals(text)) throw invalid("ID 非法或不是完整 ID");
                // Java evaluates arguments left to right, so windowTicks is read before
                // remainingTicks, in the order encode writes them; the Entry constructor then
                // checks their ranges.
                entries.add(new DamageSyncPayload.Entry(id, varInt(buf), varInt(buf)));
            }
            if (buf.isReadable()) throw invalid("存在尾随字节");
            return new DamageSyncPayload(session, view, sequence, full, sample, index, parts, total, entries);
        } catch (IndexOutOfBoundsException failure) {
            throw new IllegalArgumentException("受伤同步协议错误：截断数据", failure);
        }
    }

    /**
     * Each byte carries 7 bits, lowest group first, with 0x80 marking that more bytes follow; 300
     * arrives as 0xAC 0x02. The fifth byte may use only its low 3 bits, which limits results to 0
     * through Integer.MAX_VALUE.
     */
    private static int varInt(FriendlyByteBuf buf) {
        int result = 0;
        for (int i = 0; i < 5; i++) {
            int next = buf.readUnsignedByte();
            if (i == 4 && (next & 0xF8) != 0) throw invalid("VarInt 溢出或过长");
            result |= (next & 0x7F) << (7 * i);
            if ((next & 0x80) == 0) {
                // A zero final group after the first byte means a shorter encoding existed; for
                // example, 0x80 0x00 is rejected.
                if (i > 0 && (next & 0x7F) == 0) throw invalid("非最短 VarInt");
                return result;
            }
        }
        throw invalid("过长 VarInt");
    }

    @Override
    public void encode(FriendlyByteBuf target, DamageSyncPayload value) {
        // Routing through bytes() applies the same header check and size cap on the network path.
        byte[] bytes = bytes(value);
        target.writeBytes(bytes);
    }

    public static byte[] bytes(DamageSyncPayload value) {
        // A temporary buffer is used and released in the finally block even when validation
        // throws.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            DamageSyncPayload.validateHeader(value.view(), value.sequence(), value.sampleGameTime(), value.partIndex(),
                    value.partCount(), value.totalEntries(), value.entries().size(), value.full());
            buf.writeLong(value.sessionId().getMostSignificantBits());
            buf.writeLong(value.sessionId().getLeastSignificantBits());
            buf.writeLong(value.view());
            buf.writeLong(value.sequence());
            buf.writeByte(value.full() ? 0 : 1);
            buf.writeLong(value.sampleGameTime());
            buf.writeVarInt(value.partIndex());
            buf.writeVarInt(value.partCount());
            buf.writeVarInt(value.totalEntries());
            buf.writeVarInt(value.entries().size());
            for (DamageSyncPayload.Entry entry : value.entries()) {
                byte[] id = entry.id().toString().getBytes(StandardCharsets.US_ASCII);
                buf.writeVarInt(id.length);
                buf.writeBytes(id);
                buf.writeVarInt(entry.windowTicks());
                buf.writeVarInt(entry.remainingTicks());
            }
            if (buf.readableBytes() > MAX_BYTES) throw invalid("编码超过 32 KiB");
            byte[] result = new byte[buf.readableBytes()];
            buf.readBytes(result);
            return result;
        } finally {
            buf.release();
        }
    }

    private static IllegalArgumentException invalid(String detail) {
        return new IllegalArgumentException("受伤同步协议错误：" + detail);
    }
}
