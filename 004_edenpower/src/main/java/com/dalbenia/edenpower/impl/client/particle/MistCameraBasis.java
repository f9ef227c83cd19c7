/*
 * Caches the camera's right, up and forward axes, made by rotating unit X, Y and Z by the camera
 * quaternion, and uses them to emit quads facing the camera. forCamera updates one shared mutable
 * instance, so the basis returned stays current only until the next forCamera or update call.
 * emitSlice reads the cached axes, so it must follow an update.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;

import org.joml.Quaternionfc;
import org.joml.Vector3f;

/**
 * 雾气切片按相机朝向取面。相机旋转不变时复用同一组旋转后的基向量，
 * 只有旋转变化时才重新计算。
 */
public final class MistCameraBasis {

    private static final MistCameraBasis SHARED = new MistCameraBasis();

    private final Vector3f right = new Vector3f();
    private final Vector3f up = new Vector3f();
    private final Vector3f normal = new Vector3f();
    /**
     * NaN never compares equal, so the first update always computes the axes.
     */
    private float qx = Float.NaN;
    private float qy;
    private float qz;
    private float qw;

    public static MistCameraBasis forCamera(Camera camera) {
        return SHARED.update(camera.rotation());
    }

    public MistCameraBasis update(Quaternionfc rotation) {
        // Components are compared exactly, so any change in any of them recomputes all three axes.
        if (qx != rotation.x() || qy != rotation.y() || qz != rotation.z() || qw != rotation.w()) {
            qx = rotation.x();
            qy = rotation.y();
            qz = rotation.z();
            qw = rotation.w();
            right.set(1, 0, 0).rotate(rotation);
            up.set(0, 1, 0).rotate(rotation);
            normal.set(0, 0, 1).rotate(rotation);
        }
        return this;
    }

    public void emitSlice(
            VertexConsumer consumer,
            double centerX, double centerY, double centerZ,
            double normalOffset, double width, double height,
            float u, float v, float red, float green, float blue, float alpha,
            int light
    ) {
        // The center is pushed along the view normal by normalOffset. width and height are
        // half-extents along the right and up axes.
        double x = centerX + normal.x() * normalOffset;
        double y = centerY + normal.y() * normalOffset;
        double z = centerZ + normal.z() * normalOffset;
        double rightX = right.x() * width;
        double rightY = right.y() * width;
        double rightZ = right.z() * width;
        double upX = up.x() * height;
        double upY = up.y() * height;
        double upZ = up.z() * height;
        // Corners go bottom-left, bottom-right, top-right, top-left. The bottom corners take v + 1
        // and the right corners u + 1, so the quad spans one full UV unit from (u, v).
        vertex(consumer, x - rightX - upX, y - rightY - upY, z - rightZ - upZ, u, v + 1f, red, green, blue, alpha, light);
        vertex(consumer, x + rightX - upX, y + rightY - upY, z + rightZ - upZ, u + 1f, v + 1f, red, green, blue, alpha, light);
        vertex(consumer, x + rightX + upX, y + rightY + upY, z + rightZ + upZ, u + 1f, v, red, green, blue, alpha, light);
        vertex(consumer, x - rightX + upX, y - rightY + upY, z - rightZ + upZ, u, v, red, green, blue, alpha, light);
    }

    private static void vertex(
            VertexConsumer consumer,
            double x, double y, double z,
            float u, float v,
            float red, float green, float blue, float alpha,
            int light
    ) {
        // Each vertex is written as position, UV, colour and light, in that order.
        consumer.addVertex((float) x, (float) y, (float) z)
                .setUv(u, v)
                .setColor(red, green, blue, alpha)
                .setLight(light);
    }
}
