/*
 * Announces a chant by a caster entity, with its total length in ticks and a nested active skill
 * channel payload. On receipt, the chant sound client gets the caster id and tick count first. The
 * client chant state tracker then gets the caster id and channel, both on the main thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.active.ChantSoundClient;
import com.dalbenia.edenpower.impl.client.animation.ClientChantStates;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SChantSoundPayload(int casterId, int totalTicks,
                                 SActiveSkillChannelPayload channel) implements CustomPacketPayload {

    public static final Type<SChantSoundPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "chant_sound"));

    /**
     * The channel goes after the two VarInts and is encoded by its own codec, so this payload's
     * wire layout ends with whatever that codec writes.
     */
    public static final StreamCodec<ByteBuf, SChantSoundPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SChantSoundPayload::casterId,
                    ByteBufCodecs.VAR_INT, SChantSoundPayload::totalTicks,
                    SActiveSkillChannelPayload.STREAM_CODEC, SChantSoundPayload::channel,
                    (casterId, totalTicks, channel) ->
                            new SChantSoundPayload(casterId, totalTicks, channel));

    /**
     * Short form for callers without channel data. The channel is filled with an empty name, four
     * zeros and false, and it is still sent in full on the wire.
     */
    public SChantSoundPayload(int casterId, int totalTicks) {
        this(casterId, totalTicks, new SActiveSkillChannelPayload("", 0, 0, 0, 0, false));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SChantSoundPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ChantSoundClient.receive(payload.casterId(), payload.totalTicks());
            ClientChantStates.receive(payload.casterId(), payload.channel());
        });
    }
}
