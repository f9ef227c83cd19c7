/*
 * Carries a soul split snapshot under its own payload type so the client sends it to
 * SoulSplitRenderer.receiveAfterimage. Both encoding and decoding are delegated to
 * SSoulSplitPayload.SNAPSHOT_CODEC, so this payload's wire format is that snapshot's format, with
 * nothing added around it.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.render.SoulSplitRenderer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SPhasingAfterimagePayload(SSoulSplitPayload state) implements CustomPacketPayload {
    public static final Type<SPhasingAfterimagePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "phasing_afterimage"));

    /**
     * The wrapper adds no bytes of its own, so any change to SNAPSHOT_CODEC changes this payload
     * too.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SPhasingAfterimagePayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) ->
                            SSoulSplitPayload.SNAPSHOT_CODEC.encode(buffer, payload.state),
                    buffer -> new SPhasingAfterimagePayload(
                            SSoulSplitPayload.SNAPSHOT_CODEC.decode(buffer)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork runs the renderer call on the main thread, off the network thread.
     */
    public static void handle(SPhasingAfterimagePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> SoulSplitRenderer.receiveAfterimage(payload.state));
    }
}
