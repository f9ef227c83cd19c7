/*
 * Carries a client's request for missing pages of a treasure reveal: the session, the version,
 * whether it concerns the ore set, the recovery round and the wanted pages. On the server main
 * thread the handler checks that the sender is a server player and then passes the request to
 * TreasureReveal.retry.
 */
package com.dalbenia.edenpower.network.treasure;

import com.dalbenia.edenpower.impl.benefits.BenefitRevealProtocol;
import com.dalbenia.edenpower.impl.benefits.treasure.TreasureReveal;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 【C2S】珍宝揭示补页请求：会话、版本、集合类型、恢复轮次与缺失页（最多 128 页）。
 */
public record CTreasureRevealRetryPayload(long session, int version, boolean ore, int round, List<Long> pages)
        implements CustomPacketPayload {

    public static final Type<CTreasureRevealRetryPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "treasure_reveal_retry"));

    /**
     * Fields go on the wire in declaration order. The page list is capped at
     * BenefitRevealProtocol.PAGE_SIZE entries, and a longer list fails to encode or decode.
     */
    public static final StreamCodec<ByteBuf, CTreasureRevealRetryPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, CTreasureRevealRetryPayload::session,
            ByteBufCodecs.VAR_INT, CTreasureRevealRetryPayload::version,
            ByteBufCodecs.BOOL, CTreasureRevealRetryPayload::ore,
            ByteBufCodecs.VAR_INT, CTreasureRevealRetryPayload::round,
            ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(BenefitRevealProtocol.PAGE_SIZE)), CTreasureRevealRetryPayload::pages,
            CTreasureRevealRetryPayload::new
    );

    public CTreasureRevealRetryPayload {
        // List.copyOf leaves the record holding an unmodifiable copy, so later changes to the
        // caller's list do not reach it. A null list or a null element throws here.
        pages = List.copyOf(pages);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CTreasureRevealRetryPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The instanceof check skips the retry when the context holds no server player.
            if (ctx.player() instanceof ServerPlayer player) TreasureReveal.retry(player, payload);
        });
    }
}
