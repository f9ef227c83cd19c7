// Stand-in for NeoForge's RegisterGuiLayersEvent: only the members this project calls.
package net.neoforged.neoforge.client.event;

import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Orders the HUD layers, bottom to top; mods add theirs relative to the vanilla ones. */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers;

    /** @param layers the vanilla layers, bottom to top; the event adds to it */
    public RegisterGuiLayersEvent(List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers) {
        this.layers = layers;
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        layers.add(indexOf(other) + 1, entry(id, layer));
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        layers.add(entry(id, layer));
    }

    public void wrapLayer(ResourceLocation id, UnaryOperator<LayeredDraw.Layer> wrapper) {
        int index = indexOf(id);
        layers.set(index, Map.entry(id, wrapper.apply(layers.get(index).getValue())));
    }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).getKey().equals(id)) return i;
        throw new IllegalArgumentException("No layer " + id);
    }

    private Map.Entry<ResourceLocation, LayeredDraw.Layer> entry(ResourceLocation id, LayeredDraw.Layer layer) {
        for (Map.Entry<ResourceLocation, LayeredDraw.Layer> existing : layers) {
            if (existing.getKey().equals(id)) throw new IllegalArgumentException("Layer already registered: " + id);
        }
        return Map.entry(id, layer);
    }
}
