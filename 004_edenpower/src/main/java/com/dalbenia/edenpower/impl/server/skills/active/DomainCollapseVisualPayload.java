/*
 * Carries one field's visual update from server to client: its dimension, id, stage, center and
 * radius. The codec writes and reads these in one fixed order, and valid() lets a receiver reject
 * a stage, radius or coordinate that is out of range.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record DomainCollapseVisualPayload(ResourceLocation dimension, UUID id, int stage, Vec3 center,
                                          float radius) implements CustomPacketPayload {
    /**
     * Stages go over the wire as one byte and are read back unsigned, so 0..255 can arrive and
     * valid() rejects anything above STOP.
     */
    public static final int START = 0, BURST = 1, STOP = 2;
    public static final Type<DomainCollapseVisualPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "domain_collapse_visual"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DomainCollapseVisualPayload> CODEC =
            StreamCodec.of(DomainCollapseVisualPayload::writePayload, DomainCollapseVisualPayload::readPayload);

    public boolean valid() {
        // The radius bounds match safeRadius, and each coordinate must be finite and within
        // ±3.00001E07.
        return stage >= START && stage <= STOP && Float.isFinite(radius)
                && radius >= 1.0F && radius <= DomainCollapseLogic.MAX_RADIUS
                && Double.isFinite(center.x) && Double.isFinite(center.y) && Double.isFinite(center.z)
                && Math.abs(center.x) <= 3.00001E07 && Math.abs(center.y) <= 3.00001E07
                && Math.abs(center.z) <= 3.00001E07;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static DomainCollapseVisualPayload readPayload(RegistryFriendlyByteBuf buf) {
        // The read order must stay the same as the order in writePayload.
        return new DomainCollapseVisualPayload(buf.readResourceLocation(), buf.readUUID(), buf.readUnsignedByte(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readFloat());
    }

    private static void writePayload(RegistryFriendlyByteBuf buf, DomainCollapseVisualPayload payload) {
        buf.writeResourceLocation(payload.dimension);
        buf.writeUUID(payload.id);
        buf.writeByte(payload.stage);
        buf.writeDouble(payload.center.x);
        buf.writeDouble(payload.center.y);
        buf.writeDouble(payload.center.z);
        buf.writeFloat(payload.radius);
    }
}
