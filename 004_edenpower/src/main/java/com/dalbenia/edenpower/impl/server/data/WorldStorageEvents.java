/*
 * Opens world data when the server starts and flushes and closes it when the server stops. Start
 * creates FurnaceOwnershipData and the trial inbox early, while stop flushes the inbox if one
 * exists and then closes the furnace ownership data even when the flush throws.
 */
package com.dalbenia.edenpower.impl.server.data;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/** 服务器启动时装载世界数据，停止时落盘并关闭。 */
@EventBusSubscriber(modid = "eden_power")
public final class WorldStorageEvents {
    private WorldStorageEvents() {}

    @SubscribeEvent
    public static void start(ServerStartingEvent event) {
        FurnaceOwnershipData.get(event.getServer());
        WorldTrialInbox.get(event.getServer());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // peek is used instead of get so that stopping never creates or opens an inbox.
        WorldTrialInbox inbox = WorldTrialInbox.peek(event.getServer());
        try {
            if (inbox != null) inbox.flush();
        } finally {
            FurnaceOwnershipData.close(event.getServer());
        }
    }
}
