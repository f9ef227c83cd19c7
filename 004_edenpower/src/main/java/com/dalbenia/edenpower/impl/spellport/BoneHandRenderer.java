/*
 * Draws the two bone-hand meshes of a BoneHandEntity each frame. render samples the
 * BoneHandAnimation curves at the entity's interpolated age, picks the opaque or fading render
 * type, and applies the entity's yaw and target scale. For each side it fills a per-side pose
 * array and walks the bone tree from bone 0 through drawBone, which nests each bone's pivot
 * rotation so that children inherit their parent's transform. drawPart then emits the triangles of
 * each drawable part on that bone. The pose and wrist scratch arrays are renderer fields shared by
 * every render call.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders both bone hands as one entity. Each hand is skeletally posed by
 * hierarchical per-bone rotation; vertices are in bone local space and move
 * with the pose.
 * <p>The hands are drawn in the entity's local space, rotated by its yaw and
 * uniformly scaled by its target scale. They rise from 3.8 blocks below the
 * rest pose, close towards each other with the grip and sink back down
 * afterwards.
 * </p>
 */
public class BoneHandRenderer extends EntityRenderer<BoneHandEntity> {

    /** World-space height the mesh is scaled to. */
    private static final float MODEL_BLOCKS = 5.0F;

    /** Pose scratch buffers: the left hand uses buffer 0, the right hand buffer 1. */
    private final float[][] poseBuffers = {new float[0], new float[0]};
    /**
     * Holds the x, y, z offset that BoneHandAnimation.wristCorrection writes for the current hand;
     * it is reused across hands and frames rather than allocated on each call.
     */
    private final float[] wristCorrection = new float[3];

    public BoneHandRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // A zero radius draws no entity shadow.
        this.shadowRadius = 0F;
    }

    @Override
    public ResourceLocation getTextureLocation(BoneHandEntity entity) {
        return BoneHandMesh.TEXTURE;
    }

    @Override
    public void render(BoneHandEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
        BoneHandMesh left = BoneHandMesh.left();
        BoneHandMesh right = BoneHandMesh.right();
        // Returns only when neither mesh has bones, so one usable hand still draws on its own.
        if ((left == null || left.bones.length == 0) && (right == null || right.bones.length == 0)) return;

        float age = entity.animationTicks(partialTick);
        if (age > BoneHandAnimation.LIFETIME) return;
        float rise = BoneHandAnimation.rise(age);
        float sink = BoneHandAnimation.sink(age);
        float impact = BoneHandAnimation.closure(age);
        float channel = BoneHandAnimation.align(age);
        float fade = BoneHandAnimation.fade(age);
        // A fully faded hand returns before a buffer is requested or the pose stack is pushed, so
        // no push is left without a pop.
        if (fade <= 0F) return;

        // Partial fade switches to the fade render type, and the fade value is also passed as
        // per-vertex alpha.
        VertexConsumer consumer = buffers.getBuffer(fade < 1F ? ModRenderTypes.BONE_HAND_FADE : ModRenderTypes.BONE_HAND);
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(-entityYaw));
        float distanceScale = entity.getTargetScale();
        poseStack.scale(distanceScale, distanceScale, distanceScale);

        // side takes the values -1 and 1; side 1 draws the left mesh into buffer 0 and side -1 the
        // right mesh into buffer 1, and side also mirrors the offsets and the 90 degree turn.
        for (int side = -1; side <= 1; side += 2) {
            BoneHandMesh mesh = side > 0 ? left : right;
            if (mesh == null || mesh.bones.length == 0) continue;
            int buffer = side > 0 ? 0 : 1;
            // The array is replaced only when the bone count changes, with three rotation angles
            // in degrees (X, Y, Z) per bone.
            if (poseBuffers[buffer].length != mesh.bones.length * 3) {
                poseBuffers[buffer] = new float[mesh.bones.length * 3];
            }
            float[] pose = poseBuffers[buffer];
            BoneHandAnimation.pose(mesh, age, side, pose);
            // Maps the mesh's height to five blocks, before the entity's distance scale applies.
            float scale = MODEL_BLOCKS / mesh.height;
            float pixelWidth = 1F / mesh.texWidth;
            float pixelHeight = 1F / mesh.texHeight;

            poseStack.pushPose();
            // Each hand sits at x = ±0.66 with impact 0 and closes to ±0.26 with impact 1; for
            // example impact 0.5 gives ±0.46.
            double approachProgress = 0.66 - 0.4 * impact;
            // Vertically the hand is at -3.8 when rise is 0, at 0 when rise is 1 and sink 0, and
            // back at -3.8 when sink reaches 1; channel nudges the two hands in opposite
            // directions by 0.02 in y and 0.08 in z.
            poseStack.translate(side * approachProgress,
                    -3.8 * (1F - rise) - 3.8 * sink + side * 0.02 * channel,
                    side * 0.08 * channel);
            // Turns side 1 by -90 degrees and side -1 by +90 degrees.
            poseStack.mulPose(Axis.YP.rotationDegrees(-side * 90F));
            poseStack.scale(scale, scale, scale);
            // Applied after the model scale, so the correction is in mesh units, not blocks.
            BoneHandAnimation.wristCorrection(mesh, age, wristCorrection);
            poseStack.translate(wristCorrection[0], wristCorrection[1], wristCorrection[2]);
            // Bone 0 is the root: only bones reachable from it through childrenByBone are drawn.
            drawBone(mesh, 0, pose, pixelWidth, pixelHeight, poseStack, consumer, packedLight, fade);
            poseStack.popPose();
        }

        poseStack.popPose();
    }

    /**
     * Rotates this bone about its pivot using pose[index*3] to pose[index*3+2], draws its parts,
     * then recurses into its children while still inside its push, so each child stacks its own
     * rotation on top. The child lists must form a tree, because the recursion keeps no record of
     * visited bones.
     */
    private void drawBone(BoneHandMesh mesh, int index, float[] pose, float uScale, float vScale,
                          PoseStack poseStack, VertexConsumer consumer, int light, float alpha) {
        BoneHandMesh.Bone bone = mesh.bones[index];
        int offset = index * 3;
        poseStack.pushPose();
        // Translating to the pivot, rotating, and translating back makes the rotation turn about
        // the pivot instead of the mesh origin.
        poseStack.translate(bone.pivotX, bone.pivotY, bone.pivotZ);
        poseStack.mulPose(Axis.XP.rotationDegrees(pose[offset]));
        poseStack.mulPose(Axis.YP.rotationDegrees(pose[offset + 1]));
        poseStack.mulPose(Axis.ZP.rotationDegrees(pose[offset + 2]));
        poseStack.translate(-bone.pivotX, -bone.pivotY, -bone.pivotZ);
        // Captured after this bone's transform and before any child pushes, so the parts use
        // exactly this bone's matrix.
        PoseStack.Pose pose3 = poseStack.last();
        for (BoneHandMesh.Part part : mesh.partsByBone[index]) {
            drawPart(part, bone, uScale, vScale, pose3, consumer, light, alpha);
        }
        for (int childIndex : mesh.childrenByBone[index]) {
            drawBone(mesh, childIndex, pose, uScale, vScale, poseStack, consumer, light, alpha);
        }
        poseStack.popPose();
    }

    /**
     * tris is flat, with 15 floats per triangle: three vertices of x, y, z, u, v. Its length must
     * be a multiple of 15. u and v are texel coordinates, converted to 0–1 by the scales; one
     * normal covers the whole part, and the colour comes from the bone's tint.
     */
    private void drawPart(BoneHandMesh.Part part, BoneHandMesh.Bone bone, float uScale, float vScale,
                          PoseStack.Pose pose, VertexConsumer consumer, int light, float alpha) {
        if (!part.drawable) return;
        float[] vertices = part.tris;
        float normalX = part.normalX;
        float normalY = part.normalY;
        float normalZ = part.normalZ;
        // Splits the packed light into its low and high 16 bits, which become the two lightmap
        // coordinates.
        int lightU = light & 0xFFFF;
        int lightV = (light >> 16) & 0xFFFF;
        for (int i = 0; i < vertices.length; i += 15) {
            for (int v = 0; v < 3; v++) {
                int j = i + v * 5;
                consumer.addVertex(pose, vertices[j], vertices[j + 1], vertices[j + 2])
                        .setColor(bone.tintR, bone.tintG, bone.tintB, alpha)
                        .setUv(vertices[j + 3] * uScale, vertices[j + 4] * vScale)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setUv2(lightU, lightV)
                        .setNormal(pose, normalX, normalY, normalZ);
            }
        }
    }
}
