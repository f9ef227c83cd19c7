/*
 * Mixin accessor that lets client code read the states list of a RenderType composite state.
 */
package com.dalbenia.edenlib.mixin.client;

import com.google.common.collect.ImmutableList;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.CompositeState.class)
public interface GlintCompositeStateAccessor {
  /** 读取 RenderType 组合状态的渲染状态列表。 */
  @Accessor("states")
  ImmutableList<RenderStateShard> edenlib$getGlintStates();
}
