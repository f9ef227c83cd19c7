/*
 * Carries one visual event for one projectile id: a stage, an attached entity id, two vectors and
 * three floats. The codec writes the fields in a fixed order that the reader must mirror exactly.
 * `valid()` bounds-checks decoded values before they are used.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record RiftPierceVisualPayload(
        ResourceLocation dimension, int id, int stage, int attachedEntity,
        Vec3 from, Vec3 to, float progress, float height, float width,
        boolean empowered) implements CustomPacketPayload {
    /**
     * The stage is written as one byte and read back unsigned, so it decodes as 0..255, and
     * `valid()` narrows it to these five values.
     */
    public static final int CHARGE = 0;
    public static final int FLIGHT = 1;
    public static final int MARK = 2;
    public static final int COLLAPSE = 3;
    public static final int STOP = 4;
    public static final CustomPacketPayload.Type<RiftPierceVisualPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "rift_pierce_visual"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RiftPierceVisualPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                // Any change to the field order here needs the same change in the reader below.
                buf.writeResourceLocation(p.dimension); buf.writeVarInt(p.id); buf.writeByte(p.stage);
                buf.writeVarInt(p.attachedEntity); writeVector(buf, p.from); writeVector(buf, p.to);
                buf.writeFloat(p.progress); buf.writeFloat(p.height); buf.writeFloat(p.width);
                buf.writeBoolean(p.empowered);
            },
            buf -> new RiftPierceVisualPayload(
                    buf.readResourceLocation(), buf.readVarInt(), buf.readUnsignedByte(), buf.readVarInt(),
                    readVector(buf), readVector(buf), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readBoolean()));

    private static void writeVector(RegistryFriendlyByteBuf buf, Vec3 p) {
        buf.writeDouble(p.x); buf.writeDouble(p.y); buf.writeDouble(p.z);
    }

    private static Vec3 readVector(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    /**
     * Progress may reach 32, twice DELAY_TICKS. Height and width must lie in 0..4, which covers
     * the mark height limit of 1.25 and the side offset limit of 3.5.
     */
    public boolean valid() {
        return stage >= CHARGE && stage <= STOP && finite(from) && finite(to)
                && Float.isFinite(progress) && progress >= 0 && progress <= RiftPierceLogic.DELAY_TICKS * 2
                && Float.isFinite(height) && height >= 0 && height <= 4
                && Float.isFinite(width) && width >= 0 && width <= 4;
    }

    private static boolean finite(Vec3 v) {
        // Each coordinate must be finite and within about 3.00001e7 in absolute value.
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z)
                && Math.abs(v.x) <= 3.0000100e7 && Math.abs(v.y) <= 3.0000100e7
                && Math.abs(v.z) <= 3.0000100e7;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
