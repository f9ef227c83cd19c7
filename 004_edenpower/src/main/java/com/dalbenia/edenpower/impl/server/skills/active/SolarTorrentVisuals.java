/*
 * Handles a received solar torrent payload by queuing SolarTorrentRenderer.apply through
 * enqueueWork, so rendering state changes on the main thread instead of the network thread.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.client.render.SolarTorrentRenderer;

import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class SolarTorrentVisuals {
    public static void receive(SolarTorrentVisualPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> SolarTorrentRenderer.apply(payload));
    }

    private SolarTorrentVisuals() {
    }
}
