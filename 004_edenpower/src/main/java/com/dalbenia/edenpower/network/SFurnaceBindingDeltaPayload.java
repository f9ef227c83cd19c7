/*
 * Carries server-side changes to furnace key ownership to the client as a list of key/owner rows.
 * The server builds it from a pending map with of. The codecs write each row as a string of at
 * most 256 characters plus an optional UUID. On the client thread, handle splits the rows into
 * bound and unbound keys and passes both to ClientCache in one call.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.ClientCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Server → Client: per-key updates of furnace bindings.
 *
 * <p>One row per changed key with a nullable owner UUID. A {@code null} owner
 * means "this key is no longer bound".
 */
public record SFurnaceBindingDeltaPayload(List<SFurnaceBindingDeltaPayload.Change> changes) implements CustomPacketPayload {

    public record Change(String key, @Nullable UUID owner) {
        /**
         * A null owner is turned into an empty Optional so the row can reuse the optional-owner
         * codec from SFurnaceBindingsPayload, and an empty Optional decodes back to null.
         */
        public static final StreamCodec<FriendlyByteBuf, Change> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(256), Change::key,
                SFurnaceBindingsPayload.OPTIONAL_OWNER_CODEC,
                c -> Optional.ofNullable(c.owner()),
                (key, owner) -> new Change(key, owner.orElse(null)));
    }

    /**
     * The list codec rejects a list with more rows than this, so more changes cannot travel in one
     * packet.
     */
    public static final int MAX_CHANGES = 4096;

    public static final Type<SFurnaceBindingDeltaPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "furnace_bindings_delta_payload"));

    public static final StreamCodec<FriendlyByteBuf, SFurnaceBindingDeltaPayload> STREAM_CODEC = StreamCodec.composite(
            Change.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_CHANGES)), SFurnaceBindingDeltaPayload::changes,
            SFurnaceBindingDeltaPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final SFurnaceBindingDeltaPayload payload, final IPayloadContext ctx) {
        // The connection check drops the work if the client has since disconnected or moved to
        // another connection, so stale bindings do not reach the cache.
        ctx.enqueueWork(() -> {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection == null || connection.getConnection() != ctx.connection()) {
                return;
            }
            Map<String, UUID> added = new HashMap<>();
            Set<String> removed = new HashSet<>();
            // If a key repeats with owners, the later owner wins in added; a null row puts the key
            // in removed whatever its position.
            for (Change change : payload.changes()) {
                if (change.owner() == null) {
                    removed.add(change.key());
                } else {
                    added.put(change.key(), change.owner());
                }
            }
            // An empty payload returns here without touching the cache.
            if (added.isEmpty() && removed.isEmpty()) {
                return;
            }
            ClientCache.applyFurnaceBindingChanges(added, removed);
        });
    }

    /**
     * A null map value becomes a removal row, so {"a"->u1, "b"->null} yields one binding and one
     * unbinding; List.copyOf makes the stored list unmodifiable.
     */
    public static SFurnaceBindingDeltaPayload of(Map<String, UUID> pending) {
        List<Change> changes = new ArrayList<>(pending.size());
        for (Map.Entry<String, UUID> entry : pending.entrySet()) {
            changes.add(new Change(entry.getKey(), entry.getValue()));
        }
        return new SFurnaceBindingDeltaPayload(List.copyOf(changes));
    }
}
