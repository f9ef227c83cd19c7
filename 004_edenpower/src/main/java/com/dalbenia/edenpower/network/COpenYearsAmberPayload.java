/*
 * A data-free request that calls YearsAmberEffect.openBox for the sending player once it reaches
 * the server thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.YearsAmberEffect;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record COpenYearsAmberPayload() implements CustomPacketPayload {
    public static final Type<COpenYearsAmberPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "open_years_amber"));
    /**
     * Unit codec: nothing is written, and decoding returns the same instance every time.
     */
    public static final StreamCodec<ByteBuf, COpenYearsAmberPayload> STREAM_CODEC = StreamCodec.unit(new COpenYearsAmberPayload());

    @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
    public static void handle(COpenYearsAmberPayload payload, IPayloadContext ctx) {
        // Queued so openBox runs on the server main thread, not the network thread.
        ctx.enqueueWork(() -> { if(ctx.player() instanceof ServerPlayer player) YearsAmberEffect.openBox(player); });
    }
}
