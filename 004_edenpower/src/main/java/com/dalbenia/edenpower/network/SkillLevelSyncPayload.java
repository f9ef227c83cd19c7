/*
 * Pushes one skill's new level to the client, where ClientCache.updateSkillLevels stores it on the
 * main thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.ClientCache;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 【S2C】单个技能等级变化推送。
 */
public record SkillLevelSyncPayload(String id, int level) implements CustomPacketPayload {

    public static final Type<SkillLevelSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "skill_level_sync_payload"));

    /**
     * The id is limited to 128 UTF-8 characters. The level is a VarInt: one byte for 0..127, up to
     * five bytes for larger values, and five for any negative value.
     */
    public static final StreamCodec<ByteBuf, SkillLevelSyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(128), SkillLevelSyncPayload::id,
            ByteBufCodecs.VAR_INT, SkillLevelSyncPayload::level,
            SkillLevelSyncPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SkillLevelSyncPayload payload, IPayloadContext ctx) {
        // Queued so that the cache changes on the main thread.
        ctx.enqueueWork(() -> ClientCache.updateSkillLevels(payload.id(), payload.level()));
    }
}
