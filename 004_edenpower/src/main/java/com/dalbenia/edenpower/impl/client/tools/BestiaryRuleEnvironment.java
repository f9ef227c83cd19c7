/*
 * Counts how often the client receives tags from the server in a shared counter. Each instance
 * remembers the value it last saw, so its update returns true once after each change.
 */
package com.dalbenia.edenpower.impl.client.tools;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class BestiaryRuleEnvironment {
    private static long tagRevision;

    /**
     * Starts at -1 so the first update returns true even before any tag event, since the counter
     * starts at 0.
     */
    private long revision = -1L;

    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        if (event.getUpdateCause() == TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED) {
            tagRevision++;
        }
    }

    public boolean update() {
        if (this.revision == tagRevision) {
            return false;
        }
        this.revision = tagRevision;
        return true;
    }
}
