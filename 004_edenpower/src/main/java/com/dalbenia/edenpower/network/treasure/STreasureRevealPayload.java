/*
 * Carries one server-to-client page of treasure reveal positions, with a hand-written codec whose
 * encode and decode must keep the same field order: session, version, dimension, the ore flag and
 * eleven bound ints, total and pages, then operation, page, remaining, change sequence and the
 * counted positions. The compact constructor copies and size-checks positions, so both a locally
 * built and a decoded payload obey the page limit. handle hands the payload to
 * BenefitRevealRenderer.accept on the receiving side's main thread, while ore, session and
 * dimension only read through to the snapshot.
 */
package com.dalbenia.edenpower.network.treasure;

import com.dalbenia.edenpower.impl.benefits.BenefitRevealProtocol;
import com.dalbenia.edenpower.impl.client.render.BenefitRevealRenderer;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 【S2C】珍宝揭示分页。操作：0 开始、1 分页、2 完成、3 删除、4 关闭、5 保活。每个包都带完整快照，
 * 解码时经快照构造器校验；remaining 为 -1 表示不带剩余时间。
 */
public record STreasureRevealPayload(BenefitRevealProtocol.Snapshot snapshot, int operation, long page,
                                     int remaining, long changeSequence, List<Long> positions)
        implements CustomPacketPayload {

    /**
     * The payload id eden_power:treasure_reveal, returned by type() so the networking layer can
     * match this payload to its codec and handler.
     */
    public static final Type<STreasureRevealPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "treasure_reveal"));

    public static final StreamCodec<ByteBuf, STreasureRevealPayload> STREAM_CODEC = StreamCodec.of(
            STreasureRevealPayload::encode, STreasureRevealPayload::decode);

    /**
     * Copying detaches the list from the caller's list and makes it unmodifiable, so the size
     * checked here is the size later encoded; List.copyOf also rejects null elements with a
     * NullPointerException.
     */
    public STreasureRevealPayload {
        positions = List.copyOf(positions);
        if (positions.size() > BenefitRevealProtocol.PAGE_SIZE) throw new IllegalArgumentException("揭示页过大");
    }

    public boolean ore() {
        return snapshot.bounds().ore();
    }

    public long session() {
        return snapshot.session();
    }

    public String dimension() {
        return snapshot.dimension();
    }

    private static void encode(ByteBuf buffer, STreasureRevealPayload payload) {
        BenefitRevealProtocol.Snapshot snapshot = payload.snapshot;
        BenefitRevealProtocol.Bounds bounds = snapshot.bounds();
        buffer.writeLong(snapshot.session());
        buffer.writeInt(snapshot.version());
        // decode reads the dimension with the same 256 limit, so both sides must change it
        // together.
        ByteBufCodecs.stringUtf8(256).encode(buffer, snapshot.dimension());
        buffer.writeBoolean(bounds.ore());
        // These eleven ints are in the order decode passes v[0] to v[10] into Bounds; reordering
        // one side alone silently swaps coordinates.
        for (int value : new int[] {bounds.cx(), bounds.cy(), bounds.cz(), bounds.floor(), bounds.ceiling(),
                bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ()}) {
            buffer.writeInt(value);
        }
        buffer.writeLong(snapshot.total());
        buffer.writeLong(snapshot.pages());
        // writeByte keeps only the low eight bits and decode reads them back unsigned, so
        // operation values 0 to 255 round-trip unchanged.
        buffer.writeByte(payload.operation);
        buffer.writeLong(payload.page);
        buffer.writeInt(payload.remaining);
        buffer.writeLong(payload.changeSequence);
        // The count goes out as a VarInt, e.g. 100 positions cost one byte because values under
        // 128 fit in one, then each position is a fixed eight-byte long.
        ByteBufCodecs.VAR_INT.encode(buffer, payload.positions.size());
        for (long pos : payload.positions) buffer.writeLong(pos);
    }

    /** An invalid snapshot, operation or page size fails the whole packet. */
    private static STreasureRevealPayload decode(ByteBuf buffer) {
        long session = buffer.readLong();
        int version = buffer.readInt();
        String dimension = ByteBufCodecs.stringUtf8(256).decode(buffer);
        boolean ore = buffer.readBoolean();
        int[] v = new int[11];
        for (int i = 0; i < v.length; i++) v[i] = buffer.readInt();
        BenefitRevealProtocol.Bounds bounds = new BenefitRevealProtocol.Bounds(ore, v[0], v[1], v[2], v[3], v[4],
                v[5], v[6], v[7], v[8], v[9], v[10]);
        // Java evaluates arguments left to right, so total is read before pages, matching the
        // order encode writes them.
        BenefitRevealProtocol.Snapshot snapshot = new BenefitRevealProtocol.Snapshot(session, version, dimension,
                bounds, buffer.readLong(), buffer.readLong());
        int operation = buffer.readUnsignedByte();
        // The unsigned read cannot yield a negative value, so only the upper bound needs checking.
        if (operation > BenefitRevealProtocol.ALIVE) throw new IllegalArgumentException("揭示操作非法");
        long page = buffer.readLong();
        int remaining = buffer.readInt();
        long changeSequence = buffer.readLong();
        int count = ByteBufCodecs.VAR_INT.decode(buffer);
        // Checked before the ArrayList is sized, so an oversized count fails without allocating; a
        // VarInt can decode negative, hence the lower bound.
        if (count < 0 || count > BenefitRevealProtocol.PAGE_SIZE) throw new IllegalArgumentException("揭示页过大");
        List<Long> positions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) positions.add(buffer.readLong());
        return new STreasureRevealPayload(snapshot, operation, page, remaining, changeSequence, positions);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(STreasureRevealPayload payload, IPayloadContext ctx) {
        // enqueueWork defers the renderer call from the network thread to the main thread.
        ctx.enqueueWork(() -> BenefitRevealRenderer.accept(payload));
    }
}
