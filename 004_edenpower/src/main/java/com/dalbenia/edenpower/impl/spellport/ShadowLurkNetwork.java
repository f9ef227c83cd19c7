/*
 * Sends a client the lurk view state, stamped with the server's current game time, and hands
 * received payloads to ShadowLurkClient on the main thread through enqueueWork. The short form
 * sends target -1 and duration 0, a shape for which ShadowLurkTimeline.targetId returns -1.
 */
package com.dalbenia.edenpower.impl.spellport;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ShadowLurkNetwork {
    public static void sendView(ServerPlayer player, boolean thirdPerson) {
        sendView(player, thirdPerson, -1, 0);
    }

    public static void sendView(ServerPlayer player, boolean thirdPerson, int targetId, int durationTicks) {
        PacketDistributor.sendToPlayer(player, new ShadowLurkPayload(thirdPerson, targetId,
                player.serverLevel().getGameTime(), durationTicks));
    }

    public static void onView(ShadowLurkPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ShadowLurkClient.acceptView(payload));
    }

    private ShadowLurkNetwork() {}
}
