/*
 * Reads LevelRenderer's private viewArea, the render-section grid that AerialSlamViewAreaAccessor
 * can search by block position.
 */
package com.dalbenia.edenpower.mixin;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelRenderer.class)
public interface AerialSlamLevelRendererAccessor {
    @Accessor("viewArea")
    ViewArea edenpower$getViewArea();
}
