// Stand-in for Minecraft's BufferUploader: only the members this project calls.
// Nothing is uploaded or drawn.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void invalidate() {
    }

    public static void draw(MeshData mesh) {
        mesh.close();
    }

    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
