// Stand-in for FML's ModLoader: only the members this project calls.
package net.neoforged.fml;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Hands a mod-bus event to the bus of every loaded mod, in load order. */
public final class ModLoader {
    private ModLoader() {}

    public static <T extends Event & IModBusEvent> void postEvent(T event) {
        ModList.get().forEachModContainer((modId, mod) -> mod.getEventBus().post(event));
    }
}
