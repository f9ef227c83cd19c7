/*
 * A mixin accessor that reads a render type composite state's texture shard and its list of state
 * shards.
 */
package com.dalbenia.edenpower.mixin;

import com.google.common.collect.ImmutableList;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the render-state fields needed for Soul Split rendering. */
@Mixin(RenderType.CompositeState.class)
public interface SoulSplitRenderStateAccessor {
	@Accessor("textureState")
	RenderStateShard.EmptyTextureStateShard edenpower$getTextureState();

	/**
	 * The list is a Guava ImmutableList, so callers can read the shards but cannot change them.
	 */
	@Accessor("states")
	ImmutableList<RenderStateShard> edenpower$getStates();
}
