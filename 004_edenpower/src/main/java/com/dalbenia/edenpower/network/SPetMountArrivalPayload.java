/*
 * Tells the client where a mounted pet entity arrived: its dimension, network entity id, UUID,
 * exact position, yaw, pitch and an active flag. of() takes all of these from a live entity, and
 * handle queues PetClientDispatch.arrival on the main thread. valid() and matches() let the
 * receiver reject non-finite values and confirm that a local entity is the same one the server
 * described. The codec itself checks neither.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.pet.PetClientDispatch;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SPetMountArrivalPayload(ResourceLocation dimension, int entityId, UUID id, Vec3 position,
                                      float yaw, float pitch, boolean active) implements CustomPacketPayload {
    public static final Type<SPetMountArrivalPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "pet_mount_arrival"));

    /**
     * Yaw comes from getYRot and pitch from getXRot, which is the order the codec writes them.
     */
    public static SPetMountArrivalPayload of(Entity entity, boolean active) {
        return new SPetMountArrivalPayload(entity.level().dimension().location(), entity.getId(), entity.getUUID(),
                entity.position(), entity.getYRot(), entity.getXRot(), active);
    }

    /**
     * Returns false if any coordinate or angle is NaN or infinite; for example position (4.5, NaN,
     * -2) gives false.
     */
    public boolean valid() {
        return Double.isFinite(position.x) && Double.isFinite(position.y) && Double.isFinite(position.z)
                && Float.isFinite(yaw) && Float.isFinite(pitch);
    }

    /**
     * A null or removed entity never matches; otherwise its current dimension, id and UUID are
     * compared.
     */
    public boolean matches(Entity entity) {
        return entity != null && !entity.isRemoved() && matches(
                entity.level().dimension().location(), entity.getId(), entity.getUUID());
    }

    /**
     * All three must agree, so an entity with the same numeric id in another dimension, or with a
     * different UUID, does not match.
     */
    public boolean matches(ResourceLocation currentDimension, int currentEntityId, UUID currentId) {
        return dimension.equals(currentDimension) && entityId == currentEntityId && id.equals(currentId);
    }

    public static final StreamCodec<FriendlyByteBuf, SPetMountArrivalPayload> STREAM_CODEC = new StreamCodec<>() {
        public SPetMountArrivalPayload decode(FriendlyByteBuf b) {
            // Arguments are read left to right, matching encode: dimension, id, UUID, then x, y,
            // z, yaw, pitch, active.
            return new SPetMountArrivalPayload(b.readResourceLocation(), b.readVarInt(), b.readUUID(),
                    new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readFloat(), b.readFloat(), b.readBoolean());
        }

        public void encode(FriendlyByteBuf b, SPetMountArrivalPayload p) {
            b.writeResourceLocation(p.dimension);
            b.writeVarInt(p.entityId);
            b.writeUUID(p.id);
            b.writeDouble(p.position.x);
            b.writeDouble(p.position.y);
            b.writeDouble(p.position.z);
            b.writeFloat(p.yaw);
            b.writeFloat(p.pitch);
            b.writeBoolean(p.active);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SPetMountArrivalPayload p, IPayloadContext c) {
        c.enqueueWork(() -> PetClientDispatch.arrival(p));
    }
}
