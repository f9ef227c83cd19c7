/*
 * Server-to-client update of an active skill's channel state: the skill id, remaining, total and
 * elapsed ticks, the target entity id, and whether the channel was interrupted. The codec writes
 * the six fields in record order, with the id capped at 128 UTF-8 characters and the numbers as
 * VarInts. On the main thread the handler forwards them unchanged to ActiveSkillClient.setChannel.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.active.ActiveSkillClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SActiveSkillChannelPayload(String id, int remainingTicks, int totalTicks, int targetEntityId,
                                         int elapsedTicks, boolean interrupted) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SActiveSkillChannelPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "active_skill_channel"));
    /**
     * VarInts are compact for small non-negative values. Negative ints, such as a -1 target id,
     * are still encoded but take the full five bytes.
     */
    public static final StreamCodec<ByteBuf, SActiveSkillChannelPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(128), SActiveSkillChannelPayload::id,
            ByteBufCodecs.VAR_INT, SActiveSkillChannelPayload::remainingTicks,
            ByteBufCodecs.VAR_INT, SActiveSkillChannelPayload::totalTicks,
            ByteBufCodecs.VAR_INT, SActiveSkillChannelPayload::targetEntityId,
            ByteBufCodecs.VAR_INT, SActiveSkillChannelPayload::elapsedTicks,
            ByteBufCodecs.BOOL, SActiveSkillChannelPayload::interrupted,
            SActiveSkillChannelPayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SActiveSkillChannelPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ActiveSkillClient.setChannel(payload.id(), payload.remainingTicks(), payload.totalTicks(),
                payload.targetEntityId(), payload.elapsedTicks(), payload.interrupted()));
    }
}
