/*
 * Mod-bus event that hands listeners the client registration wrapper, through which tabs and
 * sorting types are registered. The wrapper is fixed when the event is constructed.
 */
package com.dalbenia.edenpower.api.events;

import com.dalbenia.edenpower.api.interfaces.IEdenPowerClientRegistration;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class EdenPowerClientSetupEvent extends Event implements IModBusEvent {
    private final IEdenPowerClientRegistration wrapper;

    public EdenPowerClientSetupEvent(IEdenPowerClientRegistration wrapper) {
        this.wrapper = wrapper;
    }

    public IEdenPowerClientRegistration wrapper() { return wrapper; }
}
