/*
 * Captures vertices from any VertexConsumer-style draw as model-space records and replays them
 * later under any pose. Recorder is the capturing consumer. addVertex opens a vertex and the set
 * calls fill it; that vertex is committed only when the next addVertex, a beginBatch or finish
 * closes it. Subclasses can append whole batches with beginBatch followed by appendVertex. Going
 * past the limit invalidates the whole recording, and finish then returns the shared empty mesh.
 * render writes one colour for all vertices, while renderTinted multiplies each recorded colour by
 * a tint; both write full-bright light and no overlay.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;

/** 录制下来的一组模型空间顶点（每四个一个四边形），可用任意姿态重放。 */
public final class SoulSplitMesh {
    /**
     * This one instance stands for every empty or invalid recording, so callers test isEmpty
     * rather than null.
     */
    private static final SoulSplitMesh EMPTY = new SoulSplitMesh(List.of());

    /**
     * Every instance the class builds holds a list from List.of or List.copyOf, so the list is
     * unmodifiable and can be handed out directly.
     */
    private final List<Vertex> vertices;

    private SoulSplitMesh(List<Vertex> vertices) {
        this.vertices = vertices;
    }

    /** color 为 ARGB。 */
    public record Vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz, int color) {}

    public boolean isEmpty() {
        return vertices.isEmpty();
    }

    public List<Vertex> vertices() {
        return vertices;
    }

    /** Replays every vertex in one colour, full bright. */
    public void render(PoseStack stack, VertexConsumer out, int argb) {
        // The pose is read once, so every vertex is placed with the pose on top of the stack at
        // call time.
        PoseStack.Pose pose = stack.last();
        for (Vertex v : vertices) emit(pose, out, v, argb);
    }

    /** Replays every vertex in its recorded colour multiplied by the tint. */
    public void renderTinted(PoseStack stack, VertexConsumer out, int argb) {
        PoseStack.Pose pose = stack.last();
        for (Vertex v : vertices) emit(pose, out, v, multiply(v.color(), argb));
    }

    private static void emit(PoseStack.Pose pose, VertexConsumer out, Vertex v, int argb) {
        // Position and normal both go through the pose, the recorded UV is kept, and light and
        // overlay are replaced.
        out.addVertex(pose, v.x(), v.y(), v.z())
                .setColor(argb)
                .setUv(v.u(), v.v())
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, v.nx(), v.ny(), v.nz());
    }

    /**
     * Integer division truncates, e.g. 0x40 × 0x80 = 8192, and 8192 / 255 = 32 = 0x20; the alpha
     * byte goes through the same loop at shift 24.
     */
    private static int multiply(int a, int b) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            // Each channel is multiplied on the 0..255 scale, e.g. 0x80 × 0xFF / 255 = 0x80.
            result |= (((a >>> shift) & 0xFF) * ((b >>> shift) & 0xFF) / 255) << shift;
        }
        return result;
    }

    /**
     * 顶点录制器：逐顶点调用（addVertex 开始一个顶点，其余 set 方法填充它）或按批追加。
     * 超过上限或被作废时整段录制作废，finish 得到空网格。
     */
    public static class Recorder implements VertexConsumer {
        /**
         * Total vertices allowed across the whole recording, counting both single vertices and
         * batches.
         */
        private final int vertexLimit;
        private final List<Vertex> recorded = new ArrayList<>();
        /**
         * Sticky: only invalidate sets it, and nothing resets it, so one overflow voids the whole
         * recording.
         */
        private boolean invalid;
        /**
         * True while a vertex started by addVertex is waiting to be committed.
         */
        private boolean open;
        /**
         * Fields of the pending vertex; they are copied into a record only when close runs.
         */
        private float x, y, z, u, v, nx, ny, nz;
        private int color;

        protected Recorder(int vertexLimit) {
            this.vertexLimit = vertexLimit;
        }

        /** Never null: an invalid or empty recording gives an empty mesh. */
        public SoulSplitMesh finish() {
            // Closing first ensures that the last vertex started with addVertex is counted.
            close();
            return invalid || recorded.isEmpty() ? EMPTY : new SoulSplitMesh(List.copyOf(recorded));
        }

        /** Makes room for count vertices; false when the recording is invalid or would pass its limit. */
        protected boolean beginBatch(int count) {
            // The pending vertex is committed before counting, e.g. with limit 8192, 8191 recorded
            // and one open, size becomes 8192, and a further 1 exceeds the limit and invalidates.
            close();
            if (!invalid && recorded.size() + count > vertexLimit) invalidate();
            return !invalid;
        }

        protected void invalidate() {
            invalid = true;
            // Clearing open drops the pending vertex; later set calls then only change fields that
            // are never committed.
            open = false;
            recorded.clear();
        }

        protected void appendVertex(float x, float y, float z, float u, float v, float nx, float ny, float nz, int argb) {
            recorded.add(new Vertex(x, y, z, u, v, nx, ny, nz, argb));
        }

        private void close() {
            if (!open) return;
            open = false;
            appendVertex(x, y, z, u, v, nx, ny, nz, color);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Once the recording is invalid, no vertex is opened, and the chained set calls are
            // harmless.
            if (!beginBatch(1)) return this;
            open = true;
            this.x = x;
            this.y = y;
            this.z = z;
            // These are the defaults for anything the caller does not set: zero UV and normal,
            // opaque white.
            this.u = this.v = this.nx = this.ny = this.nz = 0.0F;
            this.color = 0xFFFFFFFF;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Masking each channel to 8 bits keeps out-of-range values from spilling into
            // neighbouring channels, e.g. red 256 becomes 0.
            color = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            nx = x;
            ny = y;
            nz = z;
            return this;
        }
    }
}
