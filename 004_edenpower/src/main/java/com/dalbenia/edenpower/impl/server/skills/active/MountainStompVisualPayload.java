/*
 * Network message telling clients where and when a stomp landed: dimension, a per-impact id,
 * center, radius and impact tick. The codec writes the fields in a fixed order and reads them back
 * in the same order. valid bounds the radius to 1 through the logic's maximum and requires a
 * finite center within about thirty million blocks on each axis.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record MountainStompVisualPayload(ResourceLocation dimension, UUID id,
        Vec3 center, float radius, long impactTime) implements CustomPacketPayload {
    public static final Type<MountainStompVisualPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "mountain_stomp_visual"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MountainStompVisualPayload> CODEC =
        StreamCodec.of(MountainStompVisualPayload::writePayload, MountainStompVisualPayload::readPayload);

    public boolean valid() {
        // Radii produced by safeRadius always fall inside this range.
        return Float.isFinite(radius) && radius >= 1.0F
                && radius <= MountainStompLogic.MAX_RADIUS
                && Double.isFinite(center.x) && Double.isFinite(center.y) && Double.isFinite(center.z)
                && Math.abs(center.x) <= 3.00001E7D && Math.abs(center.y) <= 3.00001E7D
                && Math.abs(center.z) <= 3.00001E7D;
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    /**
     * Read order must mirror writePayload field for field.
     */
    private static MountainStompVisualPayload readPayload(RegistryFriendlyByteBuf buf) {
        return new MountainStompVisualPayload(buf.readResourceLocation(), buf.readUUID(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readFloat(), buf.readLong());
    }

    private static void writePayload(RegistryFriendlyByteBuf buf, MountainStompVisualPayload payload) {
        buf.writeResourceLocation(payload.dimension);
        buf.writeUUID(payload.id);
        buf.writeDouble(payload.center.x);
        buf.writeDouble(payload.center.y);
        buf.writeDouble(payload.center.z);
        buf.writeFloat(payload.radius);
        buf.writeLong(payload.impactTime);
    }
}
