// Stand-in for Minecraft's VertexBuffer: only the members this project calls.
// Nothing reaches the GPU.
package com.mojang.blaze3d.vertex;

public class VertexBuffer implements AutoCloseable {
    private boolean closed;

    public VertexBuffer(Usage usage) {
    }

    public static void unbind() {
    }

    public void bind() {
    }

    public void upload(MeshData mesh) {
        mesh.close();
    }

    public void uploadIndexBuffer(ByteBufferBuilder.Result indices) {
        indices.close();
    }

    /**
     * Ignores all three arguments and draws nothing, unlike Minecraft's, which loads the two
     * matrices into the shader and issues the draw call.
     */
    public void drawWithShader(org.joml.Matrix4f modelView, org.joml.Matrix4f projection,
            net.minecraft.client.renderer.ShaderInstance shader) {
    }

    public boolean isInvalid() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
