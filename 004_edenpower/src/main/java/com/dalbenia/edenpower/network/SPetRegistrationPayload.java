/*
 * Reports whether one pet entity in a given dimension is registered, together with an optional
 * owner UUID and a freeMovement flag. The codec marks the owner with a presence boolean so a null
 * owner can be sent. handle queues PetRegistration.receive on the main thread and passes it the
 * level of the context's player.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.pet.PetRegistration;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SPetRegistrationPayload(ResourceLocation dimension, java.util.UUID id, java.util.UUID owner,
                                      boolean registered, boolean freeMovement) implements CustomPacketPayload {
    /** Constructor that omits freeMovement; it defaults to true. */
    public SPetRegistrationPayload(ResourceLocation dimension, java.util.UUID id, java.util.UUID owner, boolean registered) {
        // Callers that leave out freeMovement get true.
        this(dimension, id, owner, registered, true);
    }
    public static final Type<SPetRegistrationPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "pet_registration_v2"));
    public static final StreamCodec<FriendlyByteBuf, SPetRegistrationPayload> STREAM_CODEC = new StreamCodec<>() {
        public SPetRegistrationPayload decode(FriendlyByteBuf b) {
            // A false presence flag means no owner UUID follows, and the owner decodes as null.
            // The two booleans after it are registered, then freeMovement.
            return new SPetRegistrationPayload(b.readResourceLocation(), b.readUUID(),
                    b.readBoolean() ? b.readUUID() : null, b.readBoolean(), b.readBoolean());
        }
        public void encode(FriendlyByteBuf b, SPetRegistrationPayload p) {
            b.writeResourceLocation(p.dimension); b.writeUUID(p.id);
            // Writes true plus the UUID when an owner is set, or only false when it is null;
            // decode relies on this pairing.
            b.writeBoolean(p.owner != null); if (p.owner != null) b.writeUUID(p.owner); b.writeBoolean(p.registered);
            b.writeBoolean(p.freeMovement);
        }
    };

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(SPetRegistrationPayload p, IPayloadContext c) {
        c.enqueueWork(() -> PetRegistration.receive(c.player().level(), p));
    }
}
