// Stand-in for Minecraft's RenderBuffers: only the members this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(786432));
    private final OutlineBufferSource outlineBufferSource = new OutlineBufferSource();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public OutlineBufferSource outlineBufferSource() {
        return outlineBufferSource;
    }
}
