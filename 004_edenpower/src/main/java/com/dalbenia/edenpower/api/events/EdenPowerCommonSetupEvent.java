/*
 * Mod-bus event that hands listeners the common registration wrapper for registering skills and
 * professions. The wrapper is fixed at construction and exposed through wrapper().
 */
package com.dalbenia.edenpower.api.events;

import com.dalbenia.edenpower.api.interfaces.IEdenPowerCommonRegistration;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class EdenPowerCommonSetupEvent extends Event implements IModBusEvent {
    private final IEdenPowerCommonRegistration wrapper;

    public EdenPowerCommonSetupEvent(IEdenPowerCommonRegistration wrapper) {
        this.wrapper = wrapper;
    }

    /**
     * 获取用于注册 Skill, Profession 等内容的包装器。
     */
    public IEdenPowerCommonRegistration wrapper() { return wrapper; }
}
