// Stand-in for NeoForge's RegisterShadersEvent: only the members this project calls.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mods load their shaders; each is handed back to its consumer. */
public class RegisterShadersEvent extends Event implements IModBusEvent {
    private final ResourceProvider resourceProvider;

    public RegisterShadersEvent(ResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        onLoaded.accept(shader);
    }
}
