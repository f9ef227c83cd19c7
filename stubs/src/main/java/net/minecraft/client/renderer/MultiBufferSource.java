// Stand-in for Minecraft's MultiBufferSource: only the members this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    static BufferSource immediate(ByteBufferBuilder storage) {
        return new BufferSource(storage);
    }

    /** Hands out builders that take vertices; ending a batch draws nothing. */
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;

        protected BufferSource(ByteBufferBuilder sharedBuffer) {
            this.sharedBuffer = sharedBuffer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return new BufferBuilder(sharedBuffer, renderType.mode(), renderType.format());
        }

        public void endBatch() {
        }

        public void endBatch(RenderType renderType) {
        }
    }
}
