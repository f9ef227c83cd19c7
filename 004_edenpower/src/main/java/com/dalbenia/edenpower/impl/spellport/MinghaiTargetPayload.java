/*
 * Carries one warning: the dimension, the storm UUID, the numeric target id, the target UUID and
 * the start time. A negative target id instead clears the storm's marks on the client.
 */
package com.dalbenia.edenpower.impl.spellport;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** 传输单场冥海风暴内的一个服务器确定目标预警。 */
public record MinghaiTargetPayload(ResourceLocation dimension, UUID storm,
                                   int targetId, UUID target, long startTime)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<MinghaiTargetPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "eden_power", "minghai_target"));
    /**
     * The writer and reader use the same field order; changing one side without the other breaks
     * decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MinghaiTargetPayload> CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeResourceLocation(payload.dimension());
                buffer.writeUUID(payload.storm());
                buffer.writeInt(payload.targetId());
                buffer.writeUUID(payload.target());
                buffer.writeLong(payload.startTime());
            }, buffer -> new MinghaiTargetPayload(buffer.readResourceLocation(),
                    buffer.readUUID(), buffer.readInt(), buffer.readUUID(),
                    buffer.readLong()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
