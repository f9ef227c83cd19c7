/*
 * Sends a full CodexClientConfigStore snapshot to the client and installs it through
 * CodexClientConfigStore.sync on the main thread. encode and decode walk the same fields in the
 * same order and types, because the wire format has no field names or tags. Adding, removing or
 * reordering a field on only one side shifts every later read.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.codex.client.CodexClientConfigStore;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ConfigSyncPacket(CodexClientConfigStore config) implements CustomPacketPayload {
    public static final Type<ConfigSyncPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "config_sync"));
    
    public static final StreamCodec<FriendlyByteBuf, ConfigSyncPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> ConfigSyncPacket.encode(buf, packet),
            buf -> ConfigSyncPacket.decode(buf)
    );

    private static void encode(FriendlyByteBuf buf, ConfigSyncPacket packet) {
        CodexClientConfigStore config = packet.config();
        // The fixed part is 12 ints and 5 doubles, 48 + 40 = 88 bytes, plus the formula string
        // with its length prefix.
        buf.writeInt(config.maxLevel);
        // The formula is the only variable-length field, and both sides cap it at 256 characters;
        // writeUtf throws for a longer one.
        buf.writeUtf(config.cognitionFormula, 256);
        buf.writeDouble(config.damageFormulaMaxBonus);
        buf.writeInt(config.damageFormulaMaxLevel);
        buf.writeDouble(config.resistanceFormulaMaxReduction);
        buf.writeInt(config.resistanceFormulaMaxLevel);
        buf.writeInt(config.levelsPerSpecialBuffPoint);
        buf.writeInt(config.maxSpecialBuffPoints);
        buf.writeInt(config.rerollMaxLevel);
        buf.writeInt(config.rerollLevelsPerPoint);
        buf.writeInt(config.executeMaxLevel);
        buf.writeInt(config.executeLevelsPerPoint);
        buf.writeInt(config.lifestealMaxLevel);
        buf.writeInt(config.lifestealLevelsPerPoint);
        buf.writeInt(config.reflexMaxLevel);
        buf.writeDouble(config.executeBuffPerLevel);
        buf.writeDouble(config.lifestealBuffPerLevel);
        buf.writeDouble(config.reflexBuffPerLevel);
    }

    private static ConfigSyncPacket decode(FriendlyByteBuf buf) {
        // decode fills a fresh store field by field, so each read must match the type written at
        // the same position.
        CodexClientConfigStore config = new CodexClientConfigStore();
        config.maxLevel = buf.readInt();
        config.cognitionFormula = buf.readUtf(256);
        config.damageFormulaMaxBonus = buf.readDouble();
        config.damageFormulaMaxLevel = buf.readInt();
        config.resistanceFormulaMaxReduction = buf.readDouble();
        config.resistanceFormulaMaxLevel = buf.readInt();
        config.levelsPerSpecialBuffPoint = buf.readInt();
        config.maxSpecialBuffPoints = buf.readInt();
        config.rerollMaxLevel = buf.readInt();
        config.rerollLevelsPerPoint = buf.readInt();
        config.executeMaxLevel = buf.readInt();
        config.executeLevelsPerPoint = buf.readInt();
        config.lifestealMaxLevel = buf.readInt();
        config.lifestealLevelsPerPoint = buf.readInt();
        config.reflexMaxLevel = buf.readInt();
        config.executeBuffPerLevel = buf.readDouble();
        config.lifestealBuffPerLevel = buf.readDouble();
        config.reflexBuffPerLevel = buf.readDouble();
        return new ConfigSyncPacket(config);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    public static void handle(ConfigSyncPacket payload, IPayloadContext context) {
        // No side check is made here; the store is replaced on the main thread rather than on the
        // network thread.
        context.enqueueWork(() -> {
             // Client side config update
             CodexClientConfigStore.sync(payload.config());
        });
    }
}
