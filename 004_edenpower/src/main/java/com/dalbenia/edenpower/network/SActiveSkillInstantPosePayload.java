/*
 * Server-to-client notice that an entity started an instant active-skill cast. The codec carries
 * the entity id as a VarInt and the skill id capped at 128 characters. On the main thread the
 * handler starts the pose through MoBendsCompat for any entity. Only when that entity is the local
 * player does it also tell the selected-spell HUD that the cast began.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.animation.MoBendsCompat;
import com.dalbenia.edenpower.impl.client.render.SelectedSpellHudOverlay;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SActiveSkillInstantPosePayload(int entityId, String skillId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SActiveSkillInstantPosePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "active_skill_instant_pose"));

    public static final StreamCodec<ByteBuf, SActiveSkillInstantPosePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SActiveSkillInstantPosePayload::entityId,
                    ByteBufCodecs.stringUtf8(128), SActiveSkillInstantPosePayload::skillId,
                    SActiveSkillInstantPosePayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SActiveSkillInstantPosePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            MoBendsCompat.start(payload.entityId(), payload.skillId());

            // Pose playback applies to any entity id received, but the HUD notice is limited to
            // the local player. A null local player also stops here.
            if (Minecraft.getInstance().player == null || Minecraft.getInstance().player.getId() != payload.entityId()) {
                return;
            }
            SelectedSpellHudOverlay.onCastStarted(payload.skillId());
        });
    }
}
