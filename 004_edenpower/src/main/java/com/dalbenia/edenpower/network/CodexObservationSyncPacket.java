/*
 * Sends the client a snapshot of the remaining observation cooldown ticks for each species.
 * ClientObservationCooldown.apply receives it on the main thread when the packet arrived over the
 * client's current connection. write sends only positive entries behind a count. read checks the
 * count, every tick value and duplicate species before building the record.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.codex.client.ClientObservationCooldown;
import com.dalbenia.edenpower.codex.data.CodexProjectionRules;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CodexObservationSyncPacket(Map<ResourceLocation, Integer> remainingTicks) implements CustomPacketPayload {
    public CodexObservationSyncPacket {
        // Map.copyOf makes an immutable copy, so later changes to the caller's map don't reach the
        // packet. Null keys or values throw, and the insertion order of the LinkedHashMap built by
        // read is not kept.
        remainingTicks = Map.copyOf(remainingTicks);
    }

    public static final Type<CodexObservationSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "codex_observation_sync"));
    public static final StreamCodec<FriendlyByteBuf, CodexObservationSyncPacket> STREAM_CODEC = StreamCodec.of(
            CodexObservationSyncPacket::write, CodexObservationSyncPacket::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(FriendlyByteBuf buffer, CodexObservationSyncPacket payload) {
        // Positive entries are counted first so the prefix equals the number written: {a=30, b=0,
        // c=5} writes 2, then a/30 and c/5.
        var size = 0;
        for (var ticks : payload.remainingTicks.values()) {
            if (ticks > 0) {
                size++;
            }
        }
        buffer.writeVarInt(size);
        for (var entry : payload.remainingTicks.entrySet()) {
            if (entry.getValue() > 0) {
                buffer.writeResourceLocation(entry.getKey());
                buffer.writeVarInt(entry.getValue());
            }
        }
    }

    private static CodexObservationSyncPacket read(FriendlyByteBuf buffer) {
        var size = buffer.readVarInt();
        // The count is capped at 16384 before any entry is read; larger or negative values throw
        // IllegalArgumentException.
        if (size < 0 || size > 16384) {
            throw new IllegalArgumentException("观察冷却消息超出预算");
        }
        var remaining = new LinkedHashMap<ResourceLocation, Integer>();
        for (var i = 0; i < size; i++) {
            // Keys are stored as returned by CodexProjectionRules.id, so duplicates are judged
            // after that call.
            var species = CodexProjectionRules.id(buffer.readResourceLocation());
            var ticks = buffer.readVarInt();
            // write never sends a non-positive tick, so one here marks the packet as malformed and
            // it is rejected.
            if (ticks <= 0) {
                throw new IllegalArgumentException("观察冷却剩余刻非法");
            }
            if (remaining.putIfAbsent(species, ticks) != null) {
                throw new IllegalArgumentException("观察冷却消息物种重复");
            }
        }
        return new CodexObservationSyncPacket(remaining);
    }

    public static void handle(CodexObservationSyncPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist == net.neoforged.api.distmarker.Dist.CLIENT) {
                ClientHandler.handle(payload, context);
            }
        });
    }

    @OnlyIn(Dist.CLIENT)
    private static final class ClientHandler {
        static void handle(CodexObservationSyncPacket payload, IPayloadContext context) {
            var connection = Minecraft.getInstance().getConnection();
            if (connection != null && connection.getConnection() == context.connection()) {
                ClientObservationCooldown.apply(payload.remainingTicks());
            }
        }
    }
}
