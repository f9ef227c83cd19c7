/*
 * Draws an enchantment-glint overlay over a list of blocks in one batched call, and reuses a
 * lazily made vertex store and material across calls. draw saves the GL and render-system state,
 * has emitGroup record every block's glint quads into one buffer, builds the mesh and hands it to
 * drawMesh, which applies the material's shards, checks the depth attachment and draws. Nested
 * closeables then free the mesh, discard the store's contents and restore the saved state, in that
 * order. The busy and closed flags reject reentry and use after close, and every entry point
 * asserts the render thread.
 */
package com.dalbenia.edenlib.impl.client.render;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dalbenia.edenlib.api.client.render.BlockGlintEntry;
import com.dalbenia.edenlib.mixin.client.GlintCompositeStateAccessor;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * 方块附魔光效的可复用独占绘制会话。
 *
 * <p>同一会话的顶点格式和模板渲染类型都保持不变；每次绘制都从头记录顶点并整批绘制一次。
 */
public final class GlintPass implements AutoCloseable {
    /**
     * Created on the first draw with a non-empty list, and released only by close.
     */
    private ByteBufferBuilder storage;
    private GlintMaterial material;
    /**
     * True only while a draw is between state save and restore; requireAvailable and close both
     * check it.
     */
    private boolean busy;
    private boolean closed;

    public void draw(RenderLevelStageEvent event, List<BlockGlintEntry> entries, int rgb) {
        RenderSystem.assertOnRenderThread();
        requireAvailable();
        Objects.requireNonNull(event, "\u7ed8\u5236\u4e8b\u4ef6");
        Objects.requireNonNull(entries, "\u65b9\u5757\u6837\u672c");
        // Only the low 24 bits may be set: 0xFF8000 passes, 0x1FF8000 throws.
        if ((rgb & ~0xFFFFFF) != 0) throw new IllegalArgumentException("\u989c\u8272\u5fc5\u987b\u662f 24 \u4f4d RGB");
        // An empty list returns before busy is set or any state is captured, so nothing is
        // allocated or touched.
        if (entries.isEmpty()) return;

        busy = true;
        // The saved state is the outermost resource, so it is restored last, after the mesh and
        // batch close, and busy is cleared even if restoring throws.
        try (GlintRenderState saved = new GlintRenderState()) {
            if (storage == null) storage = new ByteBufferBuilder(65536);
            if (material == null) material = GlintMaterial.create();
            try (GlintBatch batch = new GlintBatch(storage)) {
                BufferBuilder buffer = new BufferBuilder(
                        storage, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
                RenderType type = material.type();
                // Every model part must ask for exactly this render type, compared by identity;
                // any other type fails the whole draw instead of writing into this buffer.
                MultiBufferSource source = requested -> {
                    if (requested != type) throw new IllegalArgumentException("\u65b9\u5757\u9644\u9b54\u6a21\u578b\u8bf7\u6c42\u4e86\u975e\u672c\u6279\u6750\u8d28");
                    return buffer;
                };
                emitGroup(Minecraft.getInstance().getBlockRenderer(), event.getPoseStack(),
                        source, type, event.getCamera().getPosition(), entries);

                MeshData built = buffer.build();
                // A null result means no vertices were written, so nothing is drawn.
                if (built == null) return;
                try (GlintBatch.OwnedMesh mesh = new GlintBatch.OwnedMesh(built)) {
                    drawMesh(mesh, rgb);
                }
            }
        } finally {
            busy = false;
        }
    }

    private void requireAvailable() {
        if (closed) throw new IllegalStateException("\u65b9\u5757\u9644\u9b54\u7ed8\u5236\u5b9e\u4f8b\u5df2\u5173\u95ed");
        if (busy) throw new IllegalStateException("\u65b9\u5757\u9644\u9b54\u7ed8\u5236\u5b9e\u4f8b\u4e0d\u5141\u8bb8\u91cd\u5165");
    }

    /**
     * Each block is placed relative to the camera: a block at x 10 seen from x 8.5 is shifted by
     * 1.5. The pose is pushed and popped around each block, even when rendering throws, so the
     * stack stays balanced.
     */
    static void emitGroup(BlockRenderDispatcher renderer, PoseStack poses, MultiBufferSource source,
                          RenderType type, Vec3 eye, List<BlockGlintEntry> group) {
        for (BlockGlintEntry entry : group) {
            BlockPos pos = entry.pos();
            poses.pushPose();
            try {
                poses.translate(pos.getX() - eye.x, pos.getY() - eye.y, pos.getZ() - eye.z);
                renderer.renderSingleBlock(entry.state(), poses, source, 15728880, OverlayTexture.NO_OVERLAY,
                        ModelData.EMPTY, type);
            } finally {
                poses.popPose();
            }
        }
    }

    /**
     * 以附魔光效材质的渲染状态绘制网格；深度附着与主目标不一致时跳过绘制。
     */
    private void drawMesh(MeshData mesh, int rgb) {
        // The shard list comes from the material's composite state through a mixin accessor.
        ImmutableList<RenderStateShard> states = ((GlintCompositeStateAccessor) (Object) material.state())
                .edenlib$getGlintStates();
        try (GlintNativeState nativeState = new GlintNativeState(states)) {
            nativeState.setup();
            GlintRenderState.NativeDepth nativeDepth =
                    GlintRenderState.prepareNativeDepth(nativeState.usesMainTarget());
            // Channels are split from the packed value, so 0xFF8000 gives red 1.0, green 128/255
            // (about 0.502) and blue 0.
            RenderSystem.setShaderColor((rgb >> 16 & 0xFF) / 255.0F,
                    (rgb >> 8 & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F, 1.0F);

            ShaderInstance shader = RenderSystem.getShader();
            // With no shader bound the draw is skipped, and the shards are still cleared.
            if (shader == null) return;
            try (ShaderCleanup ignored = new ShaderCleanup(shader)) {
                shader.setDefaultUniforms(mesh.drawState().mode(), RenderSystem.getModelViewMatrix(),
                        RenderSystem.getProjectionMatrix(), Minecraft.getInstance().getWindow());
                shader.apply();
                // The depth attachment is checked again after all setup, and the mesh is drawn
                // only if it still matches and the projection is finite. Uniforms are applied and
                // cleared either way.
                if (GlintRenderState.nativeDepthAvailable(nativeDepth)) BufferUploader.draw(mesh);
            }
        }
    }

    private record ShaderCleanup(ShaderInstance shader) implements AutoCloseable {
        @Override public void close() { shader.clear(); }
    }

    @Override
    public void close() {
        RenderSystem.assertOnRenderThread();
        // A second close does nothing, and closing during a draw throws. The store is detached
        // from the field before it is closed.
        if (closed) return;
        if (busy) throw new IllegalStateException("\u4e0d\u80fd\u5173\u95ed\u6b63\u5728\u7ed8\u5236\u7684\u65b9\u5757\u9644\u9b54\u5b9e\u4f8b");
        closed = true;
        ByteBufferBuilder owned = storage;
        storage = null;
        material = null;
        if (owned != null) owned.close();
    }
}
