/*
 * Tells the client whether one skill, given by id, is now bookmarked. The handler writes that flag
 * into ClientCache on the main thread.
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
 * 【S2C】单个技能收藏状态推送。
 */
public record SkillBookmarksPayload(String id, boolean bookmarked) implements CustomPacketPayload {

    public static final Type<SkillBookmarksPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "skill_bookmarks_payload"));

    /**
     * The wire layout is the id, then one boolean. The id is at most 128 UTF-8 characters; a
     * longer id fails to encode or decode.
     */
    public static final StreamCodec<ByteBuf, SkillBookmarksPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(128), SkillBookmarksPayload::id,
            ByteBufCodecs.BOOL, SkillBookmarksPayload::bookmarked,
            SkillBookmarksPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SkillBookmarksPayload payload, IPayloadContext ctx) {
        // The cache update runs on the main thread, not on the network thread that decoded the
        // packet.
        ctx.enqueueWork(() -> ClientCache.syncBookmark(payload.id(), payload.bookmarked()));
    }
}
