/*
 * Carries the view switch, the target's entity id, the server tick the lurk started and its length
 * in ticks.
 */
package com.dalbenia.edenpower.impl.spellport;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ShadowLurkPayload(boolean thirdPerson, int targetId, long startTick, int durationTicks)
        implements CustomPacketPayload {
    public static final Type<ShadowLurkPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "shadow_lurk_view"));
    /**
     * Writes and reads the fields in the same order: boolean, varint, long, varint. Changing one
     * side without the other corrupts decoding. startTick is a full long because it holds absolute
     * game time.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShadowLurkPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeBoolean(payload.thirdPerson());
                buf.writeVarInt(payload.targetId());
                buf.writeLong(payload.startTick());
                buf.writeVarInt(payload.durationTicks());
            },
            buf -> new ShadowLurkPayload(buf.readBoolean(), buf.readVarInt(), buf.readLong(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
