/*
 * Reads the dispatcher's private toUpload queue of Runnables so both upload redirects can queue
 * their GPU work there.
 */
package com.dalbenia.edenpower.mixin;

import java.util.Queue;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** 暴露原版 GPU 上传队列，供 sort 与 rebuild 共用。 */
@Mixin(SectionRenderDispatcher.class)
public interface AerialSlamDispatcherAccessor {
    @Accessor("toUpload")
    Queue<Runnable> edenpower$uploads();
}
