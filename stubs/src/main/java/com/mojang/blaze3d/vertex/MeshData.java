// Stand-in for Minecraft's MeshData: only the members this project calls.
// A mesh holds no bytes.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final DrawState drawState;

    public MeshData(ByteBufferBuilder.Result vertexBuffer, DrawState drawState) {
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return ByteBuffer.allocate(0);
    }

    public ByteBuffer indexBuffer() {
        return null;
    }

    public DrawState drawState() {
        return drawState;
    }

    public void sortQuads(ByteBufferBuilder storage, VertexSorting sorting) {
    }

    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format, int vertexCount, VertexFormat.Mode mode) {
    }
}
