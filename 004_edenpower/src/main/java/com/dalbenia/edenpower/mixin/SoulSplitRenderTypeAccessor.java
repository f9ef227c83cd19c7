/*
 * A mixin accessor that returns the CompositeState held by a CompositeRenderType, which
 * SoulSplitRenderStateAccessor can then read.
 */
package com.dalbenia.edenpower.mixin;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accesses the private state of a Minecraft CompositeRenderType. */
@Mixin(targets = "net.minecraft.client.renderer.RenderType$CompositeRenderType")
public interface SoulSplitRenderTypeAccessor {
	@Accessor("state")
	RenderType.CompositeState edenpower$getState();
}
