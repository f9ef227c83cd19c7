/*
 * Brackets each GameRenderer.renderLevel call with PetMountCameraAnimation.beginFrame and
 * endFrame, feeding beginFrame the frame's real-time tick delta.
 */
package com.dalbenia.edenpower.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.dalbenia.edenpower.pet.client.PetMountCameraAnimation;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(GameRenderer.class)
public abstract class PetMountCameraFrameMixin {

    @WrapMethod(method = "renderLevel")
    private void edenpower$mountCameraFrame(final DeltaTracker deltaTracker, final Operation<Void> original) {
        PetMountCameraAnimation.beginFrame(deltaTracker.getRealtimeDeltaTicks());
        // The finally block makes endFrame run even if rendering throws, so every beginFrame is
        // paired with an endFrame.
        try {
            original.call(deltaTracker);
        } finally {
            PetMountCameraAnimation.endFrame();
        }
    }
}
