/*
 * Brackets GameRenderer.renderLevel with WorldEffectRenderer.beginFrame and endFrame, passing the
 * main camera and this frame's partial tick; in vanilla this call encloses
 * LevelRenderer.renderLevel, so the view opened there nests inside this frame.
 */
package com.dalbenia.edenpower.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.dalbenia.edenpower.impl.client.render.effect.WorldEffectRenderer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(GameRenderer.class)
public abstract class WorldEffectGameFrameMixin {
    @WrapMethod(method = "renderLevel")
    private void edenpower$effectGameFrame(DeltaTracker deltaTracker, Operation<Void> original) {
        // The cast through Object is needed because the mixin class is not statically a
        // GameRenderer.
        GameRenderer self = (GameRenderer)(Object)this;
        WorldEffectRenderer.beginFrame(self.getMainCamera(), deltaTracker.getGameTimeDeltaPartialTick(false));
        try {
            original.call(deltaTracker);
        } finally {
            WorldEffectRenderer.endFrame();
        }
    }
}
