/*
 * Calls ViewArea's private getRenderSectionAt, which gives the render section containing a block
 * position, so callers can reach that section directly.
 */
package com.dalbenia.edenpower.mixin;

import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ViewArea.class)
public interface AerialSlamViewAreaAccessor {
    @Invoker("getRenderSectionAt")
    SectionRenderDispatcher.RenderSection edenpower$getRenderSectionAt(BlockPos pos);
}
