/*
 * When the logical server stops, clears state held statically by the dodge handler, the
 * smelting-speed cache, pending furnace sync, and several skill-effect trackers. Most of these
 * calls receive the stopping server. No other teardown hook appears in this class, so a new
 * tracker with static state needs a line added to this method.
 */
package com.dalbenia.edenpower.impl.ability;

import com.dalbenia.edenpower.impl.dodge.DodgeServer;
import com.dalbenia.edenpower.impl.server.active.ClientSynchronizer;
import com.dalbenia.edenpower.impl.server.effects.SoulLanternTracker;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.GreenThumbEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.MyriadSwordsTracker;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SixStarGuidingTracker;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SixfoldStarRingTracker;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SmeltingSpeedEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingPreload;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Logical-server teardown fence for ability feature trackers.
 */
@EventBusSubscriber(modid = "eden_power")
public final class AbilityLifecycle {
    private AbilityLifecycle() {}

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The calls run in sequence with no try/catch, so an exception from one of them skips
        // every clear that follows it.
        DodgeServer.clear();
        SmeltingSpeedEffect.clearDecodedCache();
        ClientSynchronizer.clearPendingFurnaceChanges(event.getServer());
        SoulHomecomingEffect.clearAllInvincibility(event.getServer());
        SoulHomecomingPreload.clearAll(event.getServer());
        GreenThumbEffect.clearPendingReplants();
        SoulLanternTracker.clear(event.getServer());
        MyriadSwordsTracker.clear(event.getServer());
        SixfoldStarRingTracker.clearAll(event.getServer());
        SixStarGuidingTracker.clear(event.getServer());
    }
}
