/*
 * A mixin invoker that calls a texture state shard's private cutoutTexture method and returns an
 * Optional, so callers must handle a shard that yields no texture.
 */
package com.dalbenia.edenpower.mixin;

import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invokes the texture state shard's private cutoutTexture lookup. */
@Mixin(RenderStateShard.EmptyTextureStateShard.class)
public interface SoulSplitTextureStateAccessor {
	@Invoker("cutoutTexture")
	Optional<ResourceLocation> edenpower$cutoutTexture();
}
