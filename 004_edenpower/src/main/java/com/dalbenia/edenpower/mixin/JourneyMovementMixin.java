/*
 * Brackets the server's handling of a movement packet with JourneyMovementProbe.begin and finish.
 * The probe therefore sees the player before and after a step that the server accepted.
 */
package com.dalbenia.edenpower.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.dalbenia.edenpower.impl.journey.JourneyMovementProbe;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * 在服务端线程上处理带位置且无待确认传送的移动包时，前后各采样一次；
 * 处理后仍无待确认传送才记为一次被接受的移动步。
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class JourneyMovementMixin {
    @Shadow public ServerPlayer player;
    @Shadow private Vec3 awaitingPositionFromClient;

    @WrapMethod(method = "handleMovePlayer")
    private void edenpower$acceptedStep(ServerboundMovePlayerPacket packet, Operation<Void> original) {
        // Packets off the server thread, packets without a position, and packets arriving while a
        // teleport awaits confirmation pass straight through unsampled.
        if (!player.server.isSameThread() || !packet.hasPosition() || awaitingPositionFromClient != null) {
            original.call(packet); return;
        }
        JourneyMovementProbe.Step before = JourneyMovementProbe.begin(player);
        original.call(packet);
        // If handling set a pending teleport, the move was not accepted as sent, so no step is
        // recorded.
        if (awaitingPositionFromClient == null) JourneyMovementProbe.finish(player, before);
    }
}
