/*
 * Records vertices that Sodium pushes as raw memory blocks into a SoulSplitMesh recorder. For each
 * vertex, push reads position, UV, normal and an optional color at the format's byte offsets and
 * hands them to appendVertex. Every batch first goes through beginBatch. A null pointer, or a
 * format missing position, UV or normal, calls invalidate instead of reading. DISCARD is a
 * consumer that ignores Sodium's bulk writes as well.
 */
package com.dalbenia.edenpower.impl.client.render.compat;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.dalbenia.edenpower.impl.client.render.SoulSplitMesh;
import com.dalbenia.edenpower.impl.client.render.SoulSplitVertexConsumers;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * 通过 Sodium 的 VertexBufferWriter 批量写入路径，把内存中的顶点记录到 SoulSplitMesh。
 */
public final class SodiumSoulSplitRecorder extends SoulSplitMesh.Recorder implements VertexBufferWriter {

    /**
     * DISCARD also implements VertexBufferWriter with an empty push, so batched writes to it are
     * dropped too.
     */
    public static final VertexConsumer DISCARD = new Discard();

    public SodiumSoulSplitRecorder(final int vertexLimit) {
        super(vertexLimit);
    }

    @Override
    public boolean canUseIntrinsics() {
        // This reports true for every case; the per-format check happens inside push through the
        // overload below.
        return true;
    }

    public boolean canUseIntrinsics(final VertexFormat format) {
        return format != null
                && format.contains(VertexFormatElement.POSITION)
                && format.contains(VertexFormatElement.UV0)
                && format.contains(VertexFormatElement.NORMAL);
    }

    @Override
    public void push(final MemoryStack stack, long pointer, final int count,
            final VertexFormat format) {
        // beginBatch runs before the zero check, so it is told about every batch, empty ones
        // included.
        if (!this.beginBatch(count) || count == 0) return;
        if (pointer == 0L || !this.canUseIntrinsics(format)) {
            this.invalidate();
            return;
        }

        // The offsets are bytes from the start of a vertex, and the pointer advances one stride
        // per vertex.
        final int stride = format.getVertexSize();
        final int positionOffset = format.getOffset(VertexFormatElement.POSITION);
        final int uvOffset = format.getOffset(VertexFormatElement.UV0);
        final int normalOffset = format.getOffset(VertexFormatElement.NORMAL);
        final int colorOffset = format.contains(VertexFormatElement.COLOR)
                ? format.getOffset(VertexFormatElement.COLOR)
                : -1;

        for (int vertex = 0; vertex < count; vertex++, pointer += stride) {
            // When the format has no color element, the vertex is recorded as opaque white.
            final int color = colorOffset < 0 ? 0xFFFFFFFF : rgba(pointer + colorOffset);
            // Each normal component is a signed byte divided by 127, so 127 becomes 1.0 and -127
            // becomes -1.0.
            this.appendVertex(
                    MemoryUtil.memGetFloat(pointer + positionOffset),
                    MemoryUtil.memGetFloat(pointer + positionOffset + 4L),
                    MemoryUtil.memGetFloat(pointer + positionOffset + 8L),
                    MemoryUtil.memGetFloat(pointer + uvOffset),
                    MemoryUtil.memGetFloat(pointer + uvOffset + 4L),
                    MemoryUtil.memGetByte(pointer + normalOffset) / 127.0F,
                    MemoryUtil.memGetByte(pointer + normalOffset + 1L) / 127.0F,
                    MemoryUtil.memGetByte(pointer + normalOffset + 2L) / 127.0F,
                    color);
        }
    }

    /** ByteBuffer 中的 Minecraft 颜色是 RGBA，不是 Java ARGB。 */
    private static int rgba(final long pointer) {
        // Example: bytes R=0x11, G=0x22, B=0x33, A=0x44 in memory produce the int 0x44112233.
        return (MemoryUtil.memGetByte(pointer + 3L) & 0xFF) << 24
                | (MemoryUtil.memGetByte(pointer) & 0xFF) << 16
                | (MemoryUtil.memGetByte(pointer + 1L) & 0xFF) << 8
                | MemoryUtil.memGetByte(pointer + 2L) & 0xFF;
    }

    private static final class Discard extends SoulSplitVertexConsumers.VanillaDiscard
            implements VertexBufferWriter {
        @Override
        public void push(final MemoryStack stack, final long pointer, final int count, final VertexFormat format) {
        }
    }
}
