/*
 * Broadcasts visual payloads to players near the field center. On receipt, the client defers each
 * one to the main thread before the renderer applies it.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.client.render.DomainCollapseRenderer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class DomainCollapseVisuals {
    public static void receive(DomainCollapseVisualPayload payload, IPayloadContext context) {
        // enqueueWork moves the renderer call off the network thread.
        context.enqueueWork(() -> DomainCollapseRenderer.apply(payload));
    }

    public static void send(ServerLevel level, DomainCollapseVisualPayload payload) {
        Vec3 c = payload.center();
        // Reaches players within 80 blocks of the center, and the null excluded player means
        // nobody is skipped.
        PacketDistributor.sendToPlayersNear(level, null, c.x, c.y, c.z, 80, payload);
    }

    private DomainCollapseVisuals() {
    }
}
