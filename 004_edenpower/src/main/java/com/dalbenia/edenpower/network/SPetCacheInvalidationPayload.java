/*
 * Tells the client which cached data to discard for one pet id: its appearance, its roster entry,
 * or both. The codec sends the UUID and then the two flags, 18 bytes in all, and handle passes
 * them to PetClientDispatch.invalidate on the main thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.pet.PetClientDispatch;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 仅携带宠物外观与名册的缓存失效标记。
 */
public record SPetCacheInvalidationPayload(
        UUID id, boolean appearance, boolean roster) implements CustomPacketPayload {

    public static final Type<SPetCacheInvalidationPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "pet_cache_invalidation"));
    public static final StreamCodec<FriendlyByteBuf, SPetCacheInvalidationPayload> STREAM_CODEC =
            new StreamCodec<>() {
                // The read order is the id, then appearance, then roster, the same order encode
                // writes. Swapping the booleans on only one side would invalidate the wrong cache.
                @Override public SPetCacheInvalidationPayload decode(FriendlyByteBuf b) {
                    return new SPetCacheInvalidationPayload(
                            b.readUUID(), b.readBoolean(), b.readBoolean());
                }
                @Override public void encode(FriendlyByteBuf b, SPetCacheInvalidationPayload p) {
                    b.writeUUID(p.id); b.writeBoolean(p.appearance); b.writeBoolean(p.roster);
                }
            };

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(SPetCacheInvalidationPayload p, IPayloadContext c) {
        // Both flags are passed through unchanged, so a packet with both set to false still
        // reaches invalidate.
        c.enqueueWork(() -> PetClientDispatch.invalidate(p.id(), p.appearance(), p.roster()));
    }
}
