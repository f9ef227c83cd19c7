/*
 * Sends four server settings to the client and, on the main thread, hands them to
 * ClientCache.syncConfig as a map of string keys to boxed values. The composite codec writes them
 * in component order: boolean, fixed four-byte int, int, boolean.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.ClientCache;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ConfigSyncPayload(
        boolean purchaseSys,
        int exchangeCost,
        int exchangePointMultiplier,
        boolean skywardStepsClearFall
) implements CustomPacketPayload {

    public static final Type<ConfigSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "config_sync_payload"));

    /**
     * The getter order in the composite must match the constructor's parameter order, or values
     * land in the wrong components.
     */
    public static final StreamCodec<ByteBuf, ConfigSyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, ConfigSyncPayload::purchaseSys,
            ByteBufCodecs.INT, ConfigSyncPayload::exchangeCost,
            ByteBufCodecs.INT, ConfigSyncPayload::exchangePointMultiplier,
            ByteBufCodecs.BOOL, ConfigSyncPayload::skywardStepsClearFall,
            ConfigSyncPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    public static void handle(ConfigSyncPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // A fresh HashMap is built for each packet. The string keys are the only link between
            // each component and the entry syncConfig receives, so renaming a key files the value
            // under a different name.
            Map<String, Object> configMap = new HashMap<>();
            configMap.put("purchase_system", payload.purchaseSys());
            configMap.put("sp_exchange_base_cost", payload.exchangeCost());
            configMap.put("sp_exchange_point_multiplier", payload.exchangePointMultiplier());
            configMap.put("skyward_steps_clear_fall_distance", payload.skywardStepsClearFall());
            ClientCache.syncConfig(configMap);
        });
    }
}
