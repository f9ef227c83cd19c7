/*
 * Holds hand-item geometry captured from one player render, split by texture, and replays it
 * tinted. Recorder acts as a MultiBufferSource: texture maps each requested RenderType to its
 * cutout texture, and the vertices go to one SoulSplitMesh recorder per texture. finish turns the
 * non-empty recordings into Parts. Render types that are not quads, are glint types, or expose no
 * texture all fall into DISCARD.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dalbenia.edenpower.mixin.SoulSplitRenderStateAccessor;
import com.dalbenia.edenpower.mixin.SoulSplitRenderTypeAccessor;
import com.dalbenia.edenpower.mixin.SoulSplitTextureStateAccessor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** 手持物品按纹理拆分的捕获网格；每张纹理独立重放，避免合并进错误的纹理绑定。 */
public final class SoulSplitItemMesh {
    public static final SoulSplitItemMesh EMPTY = new SoulSplitItemMesh(List.of());

    private final List<Part> parts;

    public record Part(ResourceLocation texture, SoulSplitMesh mesh) {}

    private SoulSplitItemMesh(List<Part> parts) {
        // The part list is copied into an immutable list, so a finished mesh cannot change after
        // Recorder.finish returns it.
        this.parts = List.copyOf(parts);
    }

    public List<Part> parts() {
        return parts;
    }

    public void render(PoseStack stack, MultiBufferSource buffers, int color) {
        for (Part part : parts) {
            // Each part is replayed through a translucent entity render type bound to its own
            // texture, with the colour applied as a tint.
            part.mesh.renderTinted(stack, buffers.getBuffer(RenderType.entityTranslucent(part.texture)), color);
        }
    }

    static ResourceLocation texture(RenderType type) {
        if (type.mode() != VertexFormat.Mode.QUADS || isGlint(type)) return null;
        if (!(type instanceof SoulSplitRenderTypeAccessor access)) {
            return null;
        }
        // The texture is read through mixin accessor interfaces on the render type's state; a type
        // with no cutout texture yields null and its vertices are discarded.
        RenderStateShard.EmptyTextureStateShard texture = ((SoulSplitRenderStateAccessor) (Object) access.edenpower$getState()).edenpower$getTextureState();
        return ((SoulSplitTextureStateAccessor) texture).edenpower$cutoutTexture().orElse(null);
    }

    private static boolean isGlint(RenderType type) {
        return type == RenderType.glint()
                || type == RenderType.glintTranslucent()
                || type == RenderType.entityGlint()
                || type == RenderType.entityGlintDirect()
                || type == RenderType.armorEntityGlint();
    }

    /** 丢弃不需要录制的顶点。 */
    public static final VertexConsumer DISCARD = SoulSplitVertexConsumers.discard();

    /** 多缓冲收集器：按纹理分发顶点，最后生成可绑定正确贴图重放的网格。 */
    public static final class Recorder implements MultiBufferSource {
        static final int MAX_TEXTURES = 16;
        static final int MAX_VERTICES_PER_TEXTURE = 8192;

        /**
         * Insertion order keeps the parts in the order their textures were first requested.
         */
        private final Map<ResourceLocation, SoulSplitMesh.Recorder> recordings = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return buffer(texture(type));
        }

        VertexConsumer buffer(ResourceLocation texture) {
            if (texture == null) return DISCARD;
            SoulSplitMesh.Recorder existing = recordings.get(texture);
            if (existing != null) return existing;
            // A texture already seen keeps its recorder. A seventeenth distinct texture, and any
            // after it, is dropped.
            if (recordings.size() >= MAX_TEXTURES) return DISCARD;
            SoulSplitMesh.Recorder recorder = SoulSplitVertexConsumers.recorder(MAX_VERTICES_PER_TEXTURE);
            recordings.put(texture, recorder);
            return recorder;
        }

        public SoulSplitItemMesh finish() {
            List<Part> result = new ArrayList<>();
            recordings.forEach((texture, recorder) -> {
                SoulSplitMesh mesh = recorder.finish();
                if (!mesh.isEmpty()) result.add(new Part(texture, mesh));
            });
            // A capture where every recording is empty returns the shared EMPTY instance instead
            // of a new object.
            return result.isEmpty() ? EMPTY : new SoulSplitItemMesh(result);
        }
    }
}
