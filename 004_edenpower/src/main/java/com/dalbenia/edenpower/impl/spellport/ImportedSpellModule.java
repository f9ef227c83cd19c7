/*
 * Attaches the entity, sound, particle and mob-effect registers to the given mod bus. It then
 * subscribes the ShadowLurkManager and BoneGripRestraint handlers to the global NeoForge game bus,
 * so lifecycle and gameplay events reach them.
 */
package com.dalbenia.edenpower.impl.spellport;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;

public final class ImportedSpellModule {
    public static void register(IEventBus modBus) {
        ModEntities.ENTITIES.register(modBus);
        ModSounds.SOUNDS.register(modBus);
        ModParticles.PARTICLES.register(modBus);
        ModEffects.MOB_EFFECTS.register(modBus);
        // These go on NeoForge.EVENT_BUS, not modBus. addListener works out each event type from
        // the handler's parameter.
        NeoForge.EVENT_BUS.addListener(ShadowLurkManager::onServerTick);
        NeoForge.EVENT_BUS.addListener(ShadowLurkManager::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(ShadowLurkManager::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(ShadowLurkManager::onPlayerClone);
        NeoForge.EVENT_BUS.addListener(ShadowLurkManager::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(ShadowLurkManager::onServerStopping);
        NeoForge.EVENT_BUS.addListener(BoneGripRestraint::onEntityTickPre);
        NeoForge.EVENT_BUS.addListener(BoneGripRestraint::onEntityTickPost);
        NeoForge.EVENT_BUS.addListener(BoneGripRestraint::onServerStopped);
    }

    private ImportedSpellModule() {}
}
