/*
 * Server-side senders and the client entry point for target warnings. sendWarning reaches players
 * within 128 blocks of the storm, clear tells the whole dimension to drop the storm's marks, and
 * receive hands each payload to the client's main thread.
 */
package com.dalbenia.edenpower.impl.spellport;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 向风暴附近的玩家发送目标预警标记。 */
public final class MinghaiTargetNetwork {
    public static void sendWarning(ServerLevel level, MinghaiStormEntity storm,
                                   LivingEntity target, long startTime) {
        MinghaiTargetPayload payload = new MinghaiTargetPayload(
                level.dimension().location(), storm.getUUID(),
                target.getId(), target.getUUID(), startTime);
        PacketDistributor.sendToPlayersNear(level, null,
                storm.getX(), storm.getY(), storm.getZ(), 128.0D, payload);
    }

    /** 清除单场风暴的目标标记。 */
    public static void clear(ServerLevel level, MinghaiStormEntity storm) {
        MinghaiTargetPayload payload = new MinghaiTargetPayload(
                level.dimension().location(), storm.getUUID(),
                -1, storm.getUUID(), level.getGameTime());
        PacketDistributor.sendToPlayersInDimension(level, payload);
    }

    public static void receive(MinghaiTargetPayload payload,
                               IPayloadContext context) {
        // enqueueWork runs the merge on the main thread instead of the network thread.
        context.enqueueWork(() -> MinghaiTargetClient.receive(payload));
    }

    private MinghaiTargetNetwork() {
    }
}
