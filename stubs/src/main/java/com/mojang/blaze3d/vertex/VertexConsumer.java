// Stand-in for Minecraft's VertexConsumer: only the members this project calls.
// The default methods do the plain transforms and unpacking before handing on to the abstract
// setters.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default void addVertex(float x, float y, float z, int color, float u, float v, int packedOverlay, int packedLight,
            float normalX, float normalY, float normalZ) {
        addVertex(x, y, z).setColor(color).setUv(u, v).setOverlay(packedOverlay).setLight(packedLight)
                .setNormal(normalX, normalY, normalZ);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer setOverlay(int packedOverlay) {
        return setUv1(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, Vector3f position) {
        return addVertex(pose.pose(), position.x(), position.y(), position.z());
    }

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f position = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(position.x(), position.y(), position.z());
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(normal.x(), normal.y(), normal.z());
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
            int packedLight, int packedOverlay) {
        putBulkData(pose, quad, new float[] {1.0F, 1.0F, 1.0F, 1.0F}, red, green, blue, alpha,
                new int[] {packedLight, packedLight, packedLight, packedLight}, packedOverlay, false);
    }

    /** Reads the quad's four vertices (eight ints each: x, y, z, colour, u, v, light, normal). */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float red, float green,
            float blue, float alpha, int[] lights, int packedOverlay, boolean readExistingColor) {
        int[] data = quad.getVertices();
        Vector3f normal = pose.transformNormal(quad.getDirection().getStepX(), quad.getDirection().getStepY(),
                quad.getDirection().getStepZ(), new Vector3f());
        // Stops after four vertices even when the array holds more, unlike Minecraft's, which runs
        // over every whole eight-int vertex in the array.
        for (int i = 0; i < 4 && i * 8 + 7 < data.length; i++) {
            int at = i * 8, color = data[at + 3];
            float r = red * brightness[i], g = green * brightness[i], b = blue * brightness[i];
            if (readExistingColor) {
                r *= (color & 0xFF) / 255.0F;
                g *= (color >> 8 & 0xFF) / 255.0F;
                b *= (color >> 16 & 0xFF) / 255.0F;
            }
            Vector3f position = pose.pose().transformPosition(Float.intBitsToFloat(data[at]),
                    Float.intBitsToFloat(data[at + 1]), Float.intBitsToFloat(data[at + 2]), new Vector3f());
            addVertex(position.x(), position.y(), position.z(),
                    (int) (alpha * 255.0F) << 24 | (int) (r * 255.0F) << 16 | (int) (g * 255.0F) << 8 | (int) (b * 255.0F),
                    Float.intBitsToFloat(data[at + 4]), Float.intBitsToFloat(data[at + 5]), packedOverlay, lights[i],
                    normal.x(), normal.y(), normal.z());
        }
    }
}
