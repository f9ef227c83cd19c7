/*
 * Connects the client side of the heal feature on the mod event bus: entity renderers for the
 * black hole and tornado types, the visual settings reload listener, and the black hole
 * post-processing shader. The shader is built from the eden_power:black_hole definition with a
 * position-only vertex format, which matches the full-screen quad BlackHolePostRenderer draws.
 * Once loaded, the shader is handed to BlackHolePostRenderer through setShader.
 */
package com.dalbenia.edenpower.impl.heal.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.dalbenia.edenpower.impl.heal.ModEntities;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = "eden_power", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class EdenHealClient {
    private EdenHealClient() {}

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.BLACK_HOLE.get(), BlackHoleRenderer::new);
        event.registerEntityRenderer(ModEntities.TORNADO.get(), TornadoRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // Registering the listener makes the settings load with the resources and reload with each
        // resource reload; until the first load, values() returns the defaults.
        event.registerReloadListener(BlackHoleVisualSettings.INSTANCE);
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(
                event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("eden_power", "black_hole"),
                DefaultVertexFormat.POSITION
        ), BlackHolePostRenderer::setShader);
    }
}
