// Stand-in for NeoForge's RegisterClientReloadListenersEvent: only the members this project calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener listener) {
        // Only listed here; NeoForge adds it to the client resource manager.
        listeners.add(listener);
    }

    public List<PreparableReloadListener> getListeners() {
        return listeners;
    }
}
