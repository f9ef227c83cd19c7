/*
 * Tells the client that a skill was triggered. The handler passes the id to
 * SkillTriggerOverlay.Show on the main thread to display the overlay.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.screen.SkillTriggerOverlay;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 【S2C】技能触发提示：客户端显示触发浮层。
 */
public record SkillTriggerPayload(String id) implements CustomPacketPayload {

    public static final Type<SkillTriggerPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "skill_trigger_payload"));

    /**
     * The only field is the skill id, at most 128 UTF-8 characters; a longer id fails to encode or
     * decode.
     */
    public static final StreamCodec<ByteBuf, SkillTriggerPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(128), SkillTriggerPayload::id,
            SkillTriggerPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SkillTriggerPayload payload, IPayloadContext ctx) {
        // Runs on the main thread because it changes what the overlay shows.
        ctx.enqueueWork(() -> SkillTriggerOverlay.Show(payload.id()));
    }
}
