/*
 * Carries a dimension id, an optional sub-level UUID, two positions and a preparing flag in one
 * custom payload. The handler passes the decoded record to SoulHomecomingSable.receive together
 * with the player the network context reports. The stream codec writes the five components in
 * declaration order, so the record and the codec must change together.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.compat.SoulHomecomingSable;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SSoulHomecomingSablePayload(ResourceLocation dimension,
                                          Optional<UUID> subLevelId,
                                          Vec3 position,
                                          Vec3 localFeet,
                                          boolean preparing) implements CustomPacketPayload {
    public static final Type<SSoulHomecomingSablePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "soul_homecoming_sable"));

    /**
     * Writes a Vec3 as three raw doubles, x then y then z, 24 bytes in all. The reader's
     * constructor arguments are evaluated left to right, so the values come back in the order they
     * were written.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Vec3> VEC = StreamCodec.of(
            (buf, vec) -> {
                buf.writeDouble(vec.x);
                buf.writeDouble(vec.y);
                buf.writeDouble(vec.z);
            },
            buf -> new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())
    );

    /**
     * The composite codec's field order must match the canonical constructor. The optional UUID
     * goes out as a presence boolean, followed by the 16 UUID bytes only when a value is present.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SSoulHomecomingSablePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ResourceLocation.STREAM_CODEC, SSoulHomecomingSablePayload::dimension,
                    ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), SSoulHomecomingSablePayload::subLevelId,
                    VEC, SSoulHomecomingSablePayload::position,
                    VEC, SSoulHomecomingSablePayload::localFeet,
                    ByteBufCodecs.BOOL, SSoulHomecomingSablePayload::preparing,
                    SSoulHomecomingSablePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Not wrapped in enqueueWork: receive is called directly with the context's player.
     */
    public static void handle(SSoulHomecomingSablePayload payload, IPayloadContext context) {
        SoulHomecomingSable.receive(context.player(), payload);
    }
}
