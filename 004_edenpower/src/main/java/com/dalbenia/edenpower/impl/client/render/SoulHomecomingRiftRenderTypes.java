/*
 * Loads the rift's three shaders when shaders are registered, into package-level fields the portal
 * renderer reads, and binds its two textures. ready gates drawing until every shader has arrived.
 * register first drops the renderer's cached resources and nulls all three fields, so a reload
 * never mixes old and new programs. Each shader field is filled by its receiver callback when the
 * event delivers it.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

public final class SoulHomecomingRiftRenderTypes {
    static ShaderInstance dark;
    static ShaderInstance energy;
    static ShaderInstance sparks;
    static final ResourceLocation VEIL = texture("veil");
    static final ResourceLocation EMBER = texture("ember");

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("eden_power", "textures/effect/homecoming/" + name + ".png");
    }

    public static void register(RegisterShadersEvent event) {
        SoulHomecomingPortalRenderer.invalidateResources();
        sparks = energy = dark = null;
        load(event, "portal_dark", value -> dark = value);
        load(event, "portal_energy", value -> energy = value);
        load(event, "portal_sparks", value -> sparks = value);
    }

    /**
     * An unreadable shader file becomes an IllegalStateException naming the shader, which aborts
     * registration instead of leaving a field null.
     */
    private static void load(RegisterShadersEvent event, String name, Consumer<ShaderInstance> receiver) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("eden_power", "homecoming/" + name), DefaultVertexFormat.POSITION_TEX_COLOR), receiver);
        } catch (IOException failure) {
            throw new IllegalStateException("魂归故里材质加载失败：" + name, failure);
        }
    }

    /**
     * Stroke passes sample the ember texture through EmberTexture, and all other passes sample the
     * veil through VeilTexture.
     */
    static void material(ShaderInstance shader, boolean stroke) {
        TextureManager manager = Minecraft.getInstance().getTextureManager();
        shader.setSampler(stroke ? "EmberTexture" : "VeilTexture", manager.getTexture(stroke ? EMBER : VEIL));
    }

    static boolean ready() {
        return dark != null && energy != null && sparks != null;
    }

    private SoulHomecomingRiftRenderTypes() {}
}
