/*
 * Tells the server to stop the soul homecoming channel with a given cast id, with a flag for
 * whether the player is reselecting. Unlike its siblings, this codec is built with StreamCodec.of.
 * It writes a boolean and then a plain 8-byte long, so the cast id always costs eight bytes
 * whatever its value.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 停止对应 castId 的回归技能蓄力。 */
public record CSoulHomecomingChargeStopPayload(boolean reselecting, long castId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CSoulHomecomingChargeStopPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "soul_homecoming_charge_stop"));

    /**
     * The reader lambda must read the boolean before the long, matching the writer's order;
     * swapping either side would garble both fields.
     */
    public static final StreamCodec<ByteBuf, CSoulHomecomingChargeStopPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeBoolean(p.reselecting()); buf.writeLong(p.castId()); },
            buf -> new CSoulHomecomingChargeStopPayload(buf.readBoolean(), buf.readLong()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CSoulHomecomingChargeStopPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // The argument order differs from the record's: stopChannelRequest takes castId
                // before reselecting.
                SoulHomecomingEffect.stopChannelRequest(player, payload.castId(), payload.reselecting());
            }
        });
    }
}
