/*
 * Network message that carries one scorch mark's dimension, surface point, impact time and seed.
 * CODEC writes these as a resource location, three doubles and two longs, and reads them back in
 * the same order.
 */
package com.dalbenia.edenpower.impl.spellport;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record MinghaiScorchPayload(ResourceLocation dimension, Vec3 point, long impactTime, long seed) implements CustomPacketPayload {
    public static final Type<MinghaiScorchPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "minghai_scorch"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MinghaiScorchPayload> CODEC = StreamCodec.of((buffer, payload) -> {
        buffer.writeResourceLocation(payload.dimension());
        buffer.writeDouble(payload.point().x);
        buffer.writeDouble(payload.point().y);
        buffer.writeDouble(payload.point().z);
        buffer.writeLong(payload.impactTime());
        buffer.writeLong(payload.seed());
    }, buffer -> new MinghaiScorchPayload(buffer.readResourceLocation(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readLong(), buffer.readLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
