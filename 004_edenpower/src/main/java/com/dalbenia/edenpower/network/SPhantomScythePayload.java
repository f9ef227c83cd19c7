/*
 * Describes one phantom scythe cast for the client renderer: cast id, owner, name, dimension,
 * start and end points, yaw, scale, age in ticks and a stopped flag. A stopped payload puts only
 * the cast id and the flag on the wire. at() copies a payload with a new age and stopped state,
 * and handle queues PhantomScytheRenderer.receive on the main thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.render.PhantomScytheRenderer;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SPhantomScythePayload(UUID cast, UUID owner, String name, ResourceLocation dimension, Vec3 start, Vec3 end,
                                    float yaw, float scale, int age, boolean stopped)
        implements CustomPacketPayload {
    public static final Type<SPhantomScythePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "phantom_scythe"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SPhantomScythePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeUUID(payload.cast);
                // The flag is written second so decode knows at once whether the remaining fields
                // follow.
                buffer.writeBoolean(payload.stopped);
                // For a stopped cast the encoder stops here, and every field after this point is
                // dropped.
                if (payload.stopped) return;
                buffer.writeUUID(payload.owner);
                buffer.writeUtf(payload.name, 64);
                buffer.writeResourceLocation(payload.dimension);
                write(buffer, payload.start);
                write(buffer, payload.end);
                buffer.writeFloat(payload.yaw);
                buffer.writeFloat(payload.scale);
                buffer.writeVarInt(payload.age);
            },
            buffer -> {
                UUID cast = buffer.readUUID();
                // When the flag is true, decode fills the record with a zero UUID, empty name,
                // minecraft:overworld, zero vectors, yaw 0, scale 1, age 0 and stopped true; only
                // cast carries data from the sender.
                if (buffer.readBoolean()) {
                    return new SPhantomScythePayload(cast, new UUID(0, 0), "",
                            ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"), Vec3.ZERO, Vec3.ZERO, 0F, 1F, 0, true);
                }
                // Argument order matches the encoder: owner, name (at most 64 characters),
                // dimension, start, end, yaw, scale, age.
                return new SPhantomScythePayload(cast, buffer.readUUID(), buffer.readUtf(64),
                        buffer.readResourceLocation(), read(buffer), read(buffer),
                        buffer.readFloat(), buffer.readFloat(), buffer.readVarInt(), false);
            });

    /**
     * Writes x, y, z as three doubles; read() takes them back in the same order.
     */
    private static void write(RegistryFriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.x);
        buffer.writeDouble(vec.y);
        buffer.writeDouble(vec.z);
    }

    private static Vec3 read(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * For example, at(20, false) gives the same cast at age 20; with stopped true, the age and all
     * other fields after the flag are not sent.
     */
    public SPhantomScythePayload at(int ageTicks, boolean stopped) {
        return new SPhantomScythePayload(cast, owner, name, dimension, start, end, yaw, scale, ageTicks, stopped);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SPhantomScythePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> PhantomScytheRenderer.receive(payload));
    }
}
