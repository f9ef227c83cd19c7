/*
 * Pushes one skill's enabled flag from server to client. It is encoded as an id of at most 128
 * UTF-8 characters followed by a boolean.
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
 * 【S2C】单个技能开关变化推送。
 */
public record SkillTogglePayload(String id, boolean enabled) implements CustomPacketPayload {

    public static final Type<SkillTogglePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "skill_toggle_payload"));

    /**
     * The id is written first, then the flag.
     */
    public static final StreamCodec<ByteBuf, SkillTogglePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(128),
                    SkillTogglePayload::id,
                    ByteBufCodecs.BOOL,
                    SkillTogglePayload::enabled,
                    SkillTogglePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SkillTogglePayload payload, IPayloadContext ctx) {
        // enqueueWork makes ClientCache.setSkillEnabled run on the main client thread, not the
        // network thread.
        ctx.enqueueWork(() -> ClientCache.setSkillEnabled(payload.id(), payload.enabled()));
    }
}
