/*
 * Reroutes two steps of the vanilla section rebuild task. The compile call goes to
 * AerialSlamVanillaHandoff with the section position and a supplier that performs the vanilla
 * compile, except when other section geometry renderers are registered. Each compiled layer's GPU
 * upload goes through AerialSlamVanillaUpload.enqueue. That call receives the dispatcher's upload
 * queue, the task's cancelled flag, an action that uploads the mesh, and mesh::close as the action
 * that only frees it.
 */
package com.dalbenia.edenpower.mixin;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.dalbenia.edenpower.impl.client.render.AerialSlamVanillaHandoff;
import com.dalbenia.edenpower.impl.client.render.AerialSlamVanillaUpload;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.SectionPos;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** 接入 rebuild task 的 compile 调用与原版 upload 调用。 */
@Mixin(targets = "net.minecraft.client.renderer.chunk.SectionRenderDispatcher$RenderSection$RebuildTask")
public abstract class AerialSlamVanillaRebuildMixin {
    @Redirect(method = "doTask", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/chunk/SectionCompiler;compile(Lnet/minecraft/core/SectionPos;Lnet/minecraft/client/renderer/chunk/RenderChunkRegion;Lcom/mojang/blaze3d/vertex/VertexSorting;Lnet/minecraft/client/renderer/SectionBufferBuilderPack;Ljava/util/List;)Lnet/minecraft/client/renderer/chunk/SectionCompiler$Results;"))
    private SectionCompiler.Results edenpower$prepared(SectionCompiler compiler, SectionPos pos, RenderChunkRegion region,
                                                       VertexSorting sorting, SectionBufferBuilderPack buffers,
                                                       List<AddSectionGeometryEvent.AdditionalSectionRenderer> renderers) {
        // When any AddSectionGeometryEvent renderers exist, compilation runs exactly as vanilla
        // does, with no handoff.
        if (!renderers.isEmpty()) return compiler.compile(pos, region, sorting, buffers, renderers);
        // The supplier captures every original argument, so invoking it yields the same Results
        // that vanilla would have produced for this section.
        return AerialSlamVanillaHandoff.compile(pos, () -> compiler.compile(pos, region, sorting,
                buffers, renderers));
    }

    /**
     * Targets the uploadSectionLayer call that doTask's lambda makes for each compiled layer.
     */
    @Redirect(method = "lambda$doTask$0", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher;uploadSectionLayer(Lcom/mojang/blaze3d/vertex/MeshData;Lcom/mojang/blaze3d/vertex/VertexBuffer;)Ljava/util/concurrent/CompletableFuture;"))
    private CompletableFuture<Void> edenpower$guardUpload(SectionRenderDispatcher dispatcher, MeshData mesh,
                                                          VertexBuffer buffer) {
        // The target is a CompileTask subclass, so this can be cast to the cancel-flag accessor.
        // The shared queue is the same one that the resort redirect feeds.
        return AerialSlamVanillaUpload.enqueue(((AerialSlamDispatcherAccessor) dispatcher).edenpower$uploads(),
                ((AerialSlamCompileTaskAccessor) this).edenpower$cancelled(),
                () -> {
                    // A buffer invalidated after queueing is never bound; the mesh is closed
                    // instead so its memory is still released.
                    if (!buffer.isInvalid()) {
                        buffer.bind();
                        // The try/finally leaves no vertex buffer bound, even if the upload
                        // throws.
                        try {
                            buffer.upload(mesh);
                        } finally {
                            VertexBuffer.unbind();
                        }
                    } else {
                        mesh.close();
                    }
                }, mesh::close);
    }
}
