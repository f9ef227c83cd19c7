/*
 * Draws a glowing orb as 40 layers of fans centred on the origin. Each layer's fixed rotations and
 * its Z rotation driven by `rotationByAge` are applied to the pose without popping, so each
 * layer's orientation builds on all earlier ones. Every layer emits three groups of four vertices.
 * Each group has two vertices at the origin, coloured white and the inner colour at the given
 * alpha, plus two rim vertices at alpha 0, so each fan fades outward. The whole orb is uniformly
 * scaled and wrapped in a push and pop.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** 由多层随机朝向的三角扇组成的发光球体。各层朝向用固定种子生成一次，渲染时只叠加随时间变化的旋转。 */
public final class RadiantOrb {
    private static final float HALF_SQRT_3 = (float) (Math.sqrt(3.0) / 2.0);
    private static final OrbLayer[] LAYERS = createLayers();

    private record OrbLayer(Quaternionf[] fixedRotations, float zDegrees,
                            float hOffset, float vOffset) {
    }

    private static OrbLayer[] createLayers() {
        // A fixed seed of 432, so every run produces the same layers.
        Random random = new Random(432L);
        OrbLayer[] layers = new OrbLayer[40];
        for (int index = 0; index < layers.length; index += 1) {
            Quaternionf[] rotations = new Quaternionf[] {
                Axis.XP.rotationDegrees(random.nextFloat() * 360.0F),
                Axis.YP.rotationDegrees(random.nextFloat() * 360.0F),
                Axis.ZP.rotationDegrees(random.nextFloat() * 360.0F),
                Axis.XP.rotationDegrees(random.nextFloat() * 360.0F),
                Axis.YP.rotationDegrees(random.nextFloat() * 360.0F)
            };
            float zDegrees = random.nextFloat() * 360.0F;
            // Every third layer draws `hOffset` from up to 0.55, the others from up to 0.25.
            float hOffset = index % 3 == 0
                ? random.nextFloat() * 0.55F
                : random.nextFloat() * 0.25F;
            float vOffset = random.nextFloat() * 0.25F;
            layers[index] = new OrbLayer(rotations, zDegrees, hOffset, vOffset);
        }
        return layers;
    }

    private RadiantOrb() {
    }

    public static void render(
        float rotationByAge,
        PoseStack poseStack,
        VertexConsumer buffer,
        float scale,
        int alpha,
        int[] innerColor,
        int[] outerColor
    ) {
        poseStack.pushPose();
        try {
            // For example, a scale of 0.04 gives 1 + 1 = 2, doubling the orb's size.
            float growth = 1.0F + scale * 25.0F;
            poseStack.scale(growth, growth, growth);

            for (OrbLayer layer : LAYERS) {
                // There is no push per layer, so these rotations compound across layers.
                // Reordering or removing a layer changes the orientation of every later one.
                for (Quaternionf rotation : layer.fixedRotations) {
                    poseStack.mulPose(rotation);
                }
                poseStack.mulPose(Axis.ZP.rotationDegrees(
                    layer.zDegrees + 90.0F * rotationByAge));

                // When passed to the vertex helpers, `hOffset` becomes the rim's y coordinate and
                // `vOffset` its length.
                float hOffset = layer.hOffset;
                float vOffset = layer.vOffset;
                Matrix4f matrix = poseStack.last().pose();
                vertex01(buffer, matrix, innerColor, alpha);
                vertex2(buffer, matrix, hOffset, vOffset, outerColor);
                vertex3(buffer, matrix, hOffset, vOffset, innerColor);

                // Each rim pair is shared by two groups, with the outer and inner colours swapped
                // between them.
                vertex01(buffer, matrix, innerColor, alpha);
                vertex3(buffer, matrix, hOffset, vOffset, outerColor);
                vertex4(buffer, matrix, hOffset, vOffset, innerColor);

                vertex01(buffer, matrix, innerColor, alpha);
                vertex4(buffer, matrix, hOffset, vOffset, outerColor);
                vertex2(buffer, matrix, hOffset, vOffset, innerColor);
            }
        } finally {
            // The pop runs even if emitting a vertex throws, keeping the caller's pose stack
            // balanced.
            poseStack.popPose();
        }
    }

    private static void vertex01(
        VertexConsumer buffer,
        Matrix4f matrix,
        int[] rgb,
        int alpha
    ) {
        buffer.addVertex(matrix, 0.0F, 0.0F, 0.0F).setColor(255, 255, 255, alpha);
        buffer.addVertex(matrix, 0.0F, 0.0F, 0.0F).setColor(rgb[0], rgb[1], rgb[2], alpha);
    }

    private static void vertex2(
        VertexConsumer buffer,
        Matrix4f matrix,
        float y,
        float length,
        int[] rgb
    ) {
        // For example, a length of 0.2 places this vertex at x ≈ -0.173 and z = -0.04. Its mirror
        // in `vertex3` sits at x ≈ 0.173.
        buffer.addVertex(matrix, -HALF_SQRT_3 * length, y, -0.2F * length)
            .setColor(rgb[0], rgb[1], rgb[2], 0);
    }

    private static void vertex3(
        VertexConsumer buffer,
        Matrix4f matrix,
        float y,
        float length,
        int[] rgb
    ) {
        buffer.addVertex(matrix, HALF_SQRT_3 * length, y, -0.2F * length)
            .setColor(rgb[0], rgb[1], rgb[2], 0);
    }

    private static void vertex4(
        VertexConsumer buffer,
        Matrix4f matrix,
        float y,
        float length,
        int[] rgb
    ) {
        buffer.addVertex(matrix, 0.0F, y, length).setColor(rgb[0], rgb[1], rgb[2], 0);
    }
}
