// Stand-in for Minecraft's OutlineBufferSource: only the members this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class OutlineBufferSource implements MultiBufferSource {
    private final MultiBufferSource.BufferSource outlineBufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(1536));

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        return outlineBufferSource.getBuffer(renderType);
    }

    /**
     * This stub ignores the colour, whereas Minecraft stores it and writes it to every outline
     * vertex.
     */
    public void setColor(int red, int green, int blue, int alpha) {
    }

    public void endOutlineBatch() {
        outlineBufferSource.endBatch();
    }
}
