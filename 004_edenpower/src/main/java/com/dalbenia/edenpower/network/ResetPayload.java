/*
 * Server-to-client signal telling the client which kind of cached runtime data to drop. The reset
 * type travels as its ordinal in a VarInt and is mapped back through a cached values() array. The
 * handler then clears ClientCache for that type on the main thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.core.skill.Enums;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S -> C: reset local cached runtime data.
 */
public record ResetPayload(Enums.ResetType resetType) implements CustomPacketPayload {

    public static final Type<ResetPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "reset_payload"));

    /**
     * Cached once so decoding does not allocate a new array per packet. Each index must match the
     * enum order on the sending side.
     */
    private static final Enums.ResetType[] RESET_TYPES = Enums.ResetType.values();

    public static final StreamCodec<ByteBuf, ResetPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT.map(ResetPayload::resetTypeFromOrdinal, Enums.ResetType::ordinal),
                    ResetPayload::resetType,
                    ResetPayload::new
            );

    private static Enums.ResetType resetTypeFromOrdinal(int ordinal) {
        // Out-of-range ordinals, for example -1 or values().length, decode as METADATA instead of
        // throwing.
        return ordinal >= 0 && ordinal < RESET_TYPES.length ? RESET_TYPES[ordinal] : Enums.ResetType.METADATA;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ResetPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientCache.clearCache(payload.resetType()));
    }
}
