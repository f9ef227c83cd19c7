/*
 * Reads EntityRenderDispatcher's shouldRenderShadow flag, so pet preview rendering can check
 * whether shadows are currently enabled.
 */
package com.dalbenia.edenpower.mixin;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * 读取 {@code EntityRenderDispatcher.shouldRenderShadow}，供宠物预览使用。
 */
@Mixin(EntityRenderDispatcher.class)
public interface PetPreviewDispatcherAccessor {
    @Accessor("shouldRenderShadow")
    boolean edenpower$previewShadow();
}
