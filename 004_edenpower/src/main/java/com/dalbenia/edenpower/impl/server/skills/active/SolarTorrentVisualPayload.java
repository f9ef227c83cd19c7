/*
 * Carries one solar torrent visual update to clients: the dimension, the caster's entity id and
 * UUID, a per-cast UUID, elapsed ticks, range and a stop flag. CODEC writes the seven fields in
 * declaration order and reads them back in that same order. valid() is a separate range check on
 * the decoded values.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SolarTorrentVisualPayload(
        ResourceLocation dimension, int casterId, UUID casterUuid, UUID castId,
        int elapsed, float range, boolean stop) implements CustomPacketPayload {
    public static final Type<SolarTorrentVisualPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "solar_torrent_visual"));
    /**
     * The writer and the reader must list the fields in the same order and with the same
     * encodings, or every field after a mismatch decodes wrongly.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SolarTorrentVisualPayload> CODEC =
            StreamCodec.of((buf, payload) -> {
                buf.writeResourceLocation(payload.dimension); buf.writeVarInt(payload.casterId);
                buf.writeUUID(payload.casterUuid); buf.writeUUID(payload.castId);
                buf.writeVarInt(payload.elapsed); buf.writeFloat(payload.range); buf.writeBoolean(payload.stop);
            }, buf -> new SolarTorrentVisualPayload(buf.readResourceLocation(), buf.readVarInt(),
                    buf.readUUID(), buf.readUUID(), buf.readVarInt(), buf.readFloat(), buf.readBoolean()));

    /**
     * Returns false for a negative casterId, for elapsed outside 0 to 80 inclusive, or for range
     * outside 1 to 16; for example, elapsed 81 or range 0.5 fails.
     */
    public boolean valid() {
        return casterId >= 0 && elapsed >= 0 && elapsed <= 80
                && Float.isFinite(range) && range >= 1f && range <= 16f;
    }
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
