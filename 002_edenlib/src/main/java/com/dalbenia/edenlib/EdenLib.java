/*
 * Mod entry point that wires the library into NeoForge when it is constructed. Sounds are
 * registered on the mod bus, the hold and recent-damage handler classes go on the game bus, and
 * network and load-complete listeners are added.
 */
package com.dalbenia.edenlib;

import com.dalbenia.edenlib.api.audio.LibSounds;
import com.dalbenia.edenlib.impl.damage.DamageChannels;
import com.dalbenia.edenlib.impl.damage.RecentDamageEvents;
import com.dalbenia.edenlib.impl.network.DamageNetwork;
import com.dalbenia.edenlib.impl.protection.HoldEvents;
import com.dalbenia.edenlib.impl.protection.HoldRules;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(EdenLib.MOD_ID)
public final class EdenLib {
    public static final String MOD_ID = "eden_lib";

    public EdenLib(IEventBus modEventBus) {
        LibSounds.register(modEventBus);
        NeoForge.EVENT_BUS.register(HoldEvents.class);
        NeoForge.EVENT_BUS.register(RecentDamageEvents.class);
        modEventBus.addListener(this::loadComplete);
        modEventBus.addListener(DamageNetwork::register);
    }

    private void loadComplete(FMLLoadCompleteEvent event) {
        // enqueueWork defers both freeze calls to the main thread instead of running them on the
        // event's dispatch thread.
        event.enqueueWork(() -> {
            HoldRules.INSTANCE.freeze();
            DamageChannels.INSTANCE.freeze();
        });
    }
}
