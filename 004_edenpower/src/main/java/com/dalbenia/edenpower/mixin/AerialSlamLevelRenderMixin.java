/*
 * Hooks LevelRenderer so TerrainEffectRenderer gets one call per frame before the level is drawn
 * and one call after each section layer. The frame hook receives the partial tick, and each layer
 * hook receives the layer, camera position and matrices. Within a frame, the frame hook therefore
 * always runs before any layer hook.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.client.render.TerrainEffectRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class AerialSlamLevelRenderMixin {
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void edenpower$beforeTerrain(DeltaTracker delta, boolean outline, Camera camera,
                                         GameRenderer gameRenderer, LightTexture light, Matrix4f view,
                                         Matrix4f projection, CallbackInfo ci) {
        // Runs at HEAD of renderLevel, before any terrain layer is drawn, so anything prepared
        // here is in place for every layer callback below.
        TerrainEffectRenderer.beforeLevelRender(delta.getGameTimeDeltaPartialTick(false));
    }

    @Inject(method = "renderSectionLayer", at = @At("RETURN"))
    private void edenpower$renderBlocks(RenderType layer, double x, double y, double z, Matrix4f view,
                                        Matrix4f projection, CallbackInfo ci) {
        // Injected at RETURN, so the extra geometry is drawn after vanilla has finished that
        // layer, using the same camera offset and matrices.
        TerrainEffectRenderer.render(layer, x, y, z, view, projection);
    }
}
