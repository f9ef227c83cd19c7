/*
 * Serializes one shock-arc segment between two points, plus chain bookkeeping, and hands it to
 * ShockArcClient.receive on the client thread. Arcs of one cast share a castId and are ordered by
 * step, and finish builds the closing packet of a chain with finished set. The convenience
 * constructors fill the chain fields with NO_CHAIN, step 0, no target entity and a default target
 * size.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.ShockArcClient;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SShockArcPayload(Vec3 start, Vec3 end, long seed, boolean chainImpactSound, UUID castId, int step,
                               boolean hold, boolean finished, int targetId, float width, float height)
                               implements CustomPacketPayload {
    public static final UUID NO_CHAIN = new UUID(0L, 0L);

    // ---- 便捷构造：无链号、无目标实体 ----
    public SShockArcPayload(Vec3 start, Vec3 end, long seed) {
        // Delegates with chainImpactSound false; the remaining fields come from the four-argument
        // constructor.
        this(start, end, seed, false);
    }

    public SShockArcPayload(Vec3 start, Vec3 end, long seed, boolean chainImpactSound) {
        // Defaults are castId NO_CHAIN, step 0, hold and finished false, targetId -1 (no target
        // entity), width 0.6 and height 1.8.
        this(start, end, seed, chainImpactSound, NO_CHAIN, 0, false, false, -1, 0.6F, 1.8F);
    }

    // 一条链的"收尾"包：finished=true，起止点都取 at。
    public static SShockArcPayload finish(UUID castId, int step, Vec3 at) {
        // Seed, width and height are zero here, chainImpactSound is true and hold stays false.
        return new SShockArcPayload(at, at, 0L, true, castId, step, false, true, -1, 0.0F, 0.0F);
    }

    public static final Type<SShockArcPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "shock_arc"));

    /**
     * The layout is fixed-size with no VarInts: six doubles, a long, a boolean, two UUID longs, an
     * int, two booleans, an int and two floats. That makes 48+8+1+16+4+2+4+8 = 91 bytes per
     * packet.
     */
    public static final StreamCodec<ByteBuf, SShockArcPayload> STREAM_CODEC = StreamCodec.of(
        (b, p) -> {
            b.writeDouble(p.start.x); b.writeDouble(p.start.y); b.writeDouble(p.start.z);
            b.writeDouble(p.end.x); b.writeDouble(p.end.y); b.writeDouble(p.end.z);
            b.writeLong(p.seed);
            b.writeBoolean(p.chainImpactSound);
            // 链号与拍序
            b.writeLong(p.castId.getMostSignificantBits());
            b.writeLong(p.castId.getLeastSignificantBits());
            b.writeInt(p.step);
            b.writeBoolean(p.hold);
            b.writeBoolean(p.finished);
            b.writeInt(p.targetId);        // -1=无目标实体；否则为实体 id
            b.writeFloat(p.width);         // 目标宽(m)
            b.writeFloat(p.height);        // 目标高(m)
        },
        b -> new SShockArcPayload(new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
            new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readLong(), b.readBoolean(),
            new UUID(b.readLong(), b.readLong()), b.readInt(), b.readBoolean(), b.readBoolean(),
            b.readInt(), b.readFloat(), b.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SShockArcPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ShockArcClient.receive(payload));
    }
}
