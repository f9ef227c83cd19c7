// Stand-in for NeoForge's AddSectionGeometryEvent: only the members this project calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;

/** Asks for extra geometry to build into a chunk section. */
public class AddSectionGeometryEvent extends Event {
    private final List<AdditionalSectionRenderer> renderers = new ArrayList<>();

    public void addRenderer(AdditionalSectionRenderer renderer) {
        renderers.add(renderer);
    }

    public List<AdditionalSectionRenderer> getAdditionalRenderers() {
        return renderers;
    }

    /** Draws extra geometry into a section while it is built; no geometry is built here. */
    @FunctionalInterface
    public interface AdditionalSectionRenderer {
        void render();
    }
}
