/*
 * Gives mixin code access to the private isCancelled flag of a section compile task, which the
 * upload redirects hand to AerialSlamVanillaUpload.enqueue.
 */
package com.dalbenia.edenpower.mixin;

import java.util.concurrent.atomic.AtomicBoolean;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** 访问编译任务的取消标记。 */
@Mixin(targets = "net.minecraft.client.renderer.chunk.SectionRenderDispatcher$RenderSection$CompileTask")
public interface AerialSlamCompileTaskAccessor {
    @Accessor("isCancelled")
    AtomicBoolean edenpower$cancelled();
}
