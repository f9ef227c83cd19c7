/*
 * Contract for the server pet feature: one hook for mod setup and one for network payload
 * registration.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public interface PetFeature {
    void install(IEventBus modBus, ModContainer container);
    void registerPackets(PayloadRegistrar registrar);
}
