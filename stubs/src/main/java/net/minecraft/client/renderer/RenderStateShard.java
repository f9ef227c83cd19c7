// Stand-in for Minecraft's RenderStateShard: only the members this project calls.
// A shard runs its setup and clear actions; the built-in shards have no GL work to do here.
package net.minecraft.client.renderer;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class RenderStateShard {
    public static final RenderStateShard NO_TRANSPARENCY = named("no_transparency");
    public static final RenderStateShard TRANSLUCENT_TRANSPARENCY = named("translucent_transparency");
    public static final RenderStateShard GLINT_TRANSPARENCY = named("glint_transparency");
    public static final RenderStateShard LIGHTNING_TRANSPARENCY = named("lightning_transparency");
    public static final RenderStateShard LEQUAL_DEPTH_TEST = named("lequal_depth_test");
    public static final RenderStateShard COLOR_WRITE = named("color_write");
    public static final RenderStateShard COLOR_DEPTH_WRITE = named("color_depth_write");
    public static final RenderStateShard NO_CULL = named("no_cull");
    public static final RenderStateShard POLYGON_OFFSET_LAYERING = named("polygon_offset_layering");
    public static final RenderStateShard GLINT_TEXTURING = named("glint_texturing");
    public static final RenderStateShard MAIN_TARGET = named("main_target");
    public static final RenderStateShard LIGHTMAP = named("lightmap");
    public static final RenderStateShard OVERLAY = named("overlay");
    public static final ShaderStateShard RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_LIGHTNING_SHADER = new ShaderStateShard(() -> null);

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    private static RenderStateShard named(String name) {
        return new RenderStateShard(name, () -> {}, () -> {});
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<net.minecraft.client.renderer.ShaderInstance> shader) {
            super("shader", () -> com.mojang.blaze3d.systems.RenderSystem.setShader(shader), () -> {});
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setupState, Runnable clearState) {
            super("texture", setupState, clearState);
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // This stub ignores blur and mipmap, whereas Minecraft also sets the texture's filter
            // from them before binding it.
            super(() -> com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, texture), () -> {});
        }
    }
}
