/*
 * Routes the transparency resort task's index-buffer upload through
 * AerialSlamVanillaUpload.enqueue, the same path the rebuild mixin uses for vertex data. It passes
 * the dispatcher's shared upload queue, the task's cancelled flag, an action that uploads the
 * sorted indices into the section buffer, and indices::close as the release-only action.
 */
package com.dalbenia.edenpower.mixin;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.dalbenia.edenpower.impl.client.render.AerialSlamVanillaUpload;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "net.minecraft.client.renderer.chunk.SectionRenderDispatcher$RenderSection$ResortTransparencyTask")
public abstract class AerialSlamVanillaSortMixin {
    @Redirect(method = "doTask", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher;uploadSectionIndexBuffer(Lcom/mojang/blaze3d/vertex/ByteBufferBuilder$Result;Lcom/mojang/blaze3d/vertex/VertexBuffer;)Ljava/util/concurrent/CompletableFuture;"))
    private CompletableFuture<Void> edenpower$guardIndex(SectionRenderDispatcher dispatcher,
                                                         ByteBufferBuilder.Result indices,
                                                         VertexBuffer buffer) {
        // The cast to AerialSlamCompileTaskAccessor works because the resort task is a CompileTask
        // as well, so the same cancel flag is checked.
        return AerialSlamVanillaUpload.enqueue(((AerialSlamDispatcherAccessor) dispatcher).edenpower$uploads(),
                ((AerialSlamCompileTaskAccessor) this).edenpower$cancelled(),
                () -> {
                    // An invalid buffer gets no upload, and its indices are closed instead. For a
                    // valid buffer, the finally block unbinds it even if uploadIndexBuffer throws.
                    if (!buffer.isInvalid()) {
                        buffer.bind();
                        try {
                            buffer.uploadIndexBuffer(indices);
                        } finally {
                            VertexBuffer.unbind();
                        }
                    } else {
                        indices.close();
                    }
                }, indices::close);
    }
}
