/*
 * Sends one long holding the journey unavailability rules from server to client as eight fixed
 * bytes, and hands it to JourneyClientRules.accept on the main thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.JourneyClientRules;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 同步旅程不可用规则的网络对象。 */
public record SJourneyRulesPayload(long unavailable) implements CustomPacketPayload {

    public static final Type<SJourneyRulesPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "journey_rules"));

    public static final StreamCodec<ByteBuf, SJourneyRulesPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public SJourneyRulesPayload decode(ByteBuf buffer) {
            // Reads a raw fixed-width long to match writeLong in encode, with no range check on
            // the value.
            return new SJourneyRulesPayload(buffer.readLong());
        }
        @Override
        public void encode(ByteBuf buffer, SJourneyRulesPayload payload) {
            buffer.writeLong(payload.unavailable());
        }
    };


    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SJourneyRulesPayload payload, IPayloadContext context) {
        // enqueueWork defers the update to the main thread, so JourneyClientRules is not touched
        // from the network thread.
        context.enqueueWork(() -> JourneyClientRules.accept(payload.unavailable()));
    }
}
