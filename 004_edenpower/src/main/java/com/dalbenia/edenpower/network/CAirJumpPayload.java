/*
 * Turns a client's air-jump request into a call to CloudRidingManager.tryAirJump on the server
 * thread, then answers with an SAirJumpPayload holding CloudRidingManager.remaining for that
 * player.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.CloudRidingManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CAirJumpPayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CAirJumpPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "eden_power", "air_jump_request"));

    /**
     * The payload carries no data: nothing is written, and each decode returns the same empty
     * instance.
     */
    public static final StreamCodec<ByteBuf, CAirJumpPayload> STREAM_CODEC = StreamCodec.unit(new CAirJumpPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CAirJumpPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                CloudRidingManager.tryAirJump(sp);
                // The reply is sent after every request, whether or not tryAirJump changed
                // anything, and it reads the remaining count after the attempt.
                PacketDistributor.sendToPlayer(sp,
                        new SAirJumpPayload(CloudRidingManager.remaining(sp)));
            }
        });
    }
}
