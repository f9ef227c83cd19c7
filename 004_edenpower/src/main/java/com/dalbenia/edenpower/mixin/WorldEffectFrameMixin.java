/*
 * Wraps the level renderer's whole-level pass and each per-entity render so WorldEffectRenderer
 * always knows the current camera view and the entity being drawn. beginView and endView bracket
 * renderLevel. enterEntity and leaveEntity bracket renderEntity. Both wrappers close in a finally
 * block, so the end call runs even when the wrapped render throws.
 */
package com.dalbenia.edenpower.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.dalbenia.edenpower.impl.client.render.effect.WorldEffectRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(LevelRenderer.class)
public abstract class WorldEffectFrameMixin {
    @WrapMethod(method = "renderLevel")
    private void edenpower$effectFrame(
        DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera,
        GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f modelView,
        Matrix4f projection, Operation<Void> original
    ) {
        // The view is opened before the original render runs, so every entity render inside this
        // pass sees this camera.
        WorldEffectRenderer.beginView(camera);
        try {
            original.call(deltaTracker, renderBlockOutline, camera, gameRenderer, lightTexture, modelView, projection);
        } finally {
            WorldEffectRenderer.endView();
        }
    }

    @WrapMethod(method = "renderEntity")
    private void edenpower$effectEntity(
        Entity entity, double cameraX, double cameraY, double cameraZ,
        float partialTick, PoseStack pose, MultiBufferSource buffer,
        Operation<Void> original
    ) {
        // enterEntity returns the prior entity state, and leaveEntity restores it rather than
        // clearing it, so a nested renderEntity call unwinds back to the outer entity.
        var previous = WorldEffectRenderer.enterEntity(entity);
        try {
            original.call(entity, cameraX, cameraY, cameraZ, partialTick, pose, buffer);
        } finally {
            WorldEffectRenderer.leaveEntity(previous);
        }
    }
}
