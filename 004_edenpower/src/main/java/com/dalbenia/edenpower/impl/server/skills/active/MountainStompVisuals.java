/*
 * Sends the visual payload to players within 64 blocks of the impact in its level, and on receipt
 * hands it to the renderer via enqueueWork, which schedules it on the main thread.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.client.render.MountainStompRenderer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class MountainStompVisuals {
    public static void receive(MountainStompVisualPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> MountainStompRenderer.apply(payload));
    }

    public static void send(ServerLevel level, MountainStompVisualPayload payload) {
        Vec3 c = payload.center();
        // A null excluded player means the caster is sent the payload too.
        PacketDistributor.sendToPlayersNear(level, null, c.x, c.y, c.z, 64.0D, payload);
    }

    private MountainStompVisuals() {}
}
