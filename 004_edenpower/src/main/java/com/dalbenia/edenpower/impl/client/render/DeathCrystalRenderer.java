/*
 * Draws DeathCrystalEntity from the mesh held by DeathCrystalModelResources, and draws nothing
 * while that mesh is null. The entity's mist progress shrinks and fades the model, and its spin
 * rotates it around Y. The mesh is visited with time in seconds. Each part's local matrix is
 * combined with the entity matrix, and its faces are emitted as quads, with triangles padded by
 * repeating a vertex.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dalbenia.edenpower.impl.server.deathcrystal.DeathCrystalEntity;
import com.dalbenia.edenpower.impl.util.DeathCrystalMesh;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** 在实体位置上把 BBModel 的变换应用到顶点并绘制。 */
public class DeathCrystalRenderer extends EntityRenderer<DeathCrystalEntity> {
    private static final float MIST_SHRINK = 0.88F;
    private static final RenderType MODEL_TYPE =
            RenderType.entityTranslucentCull(DeathCrystalModelResources.TEXTURE);

    public DeathCrystalRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public ResourceLocation getTextureLocation(DeathCrystalEntity entity) {
        return DeathCrystalModelResources.TEXTURE;
    }

    @Override
    public void render(DeathCrystalEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource bufferSource, int packedLight) {
        super.render(entity, entityYaw, partialTick, pose, bufferSource, packedLight);
        DeathCrystalMesh model = DeathCrystalModelResources.INSTANCE.model();
        if (model == null) return;

        float progress = entity.mistProgress(partialTick);
        // Progress 0 keeps full size and progress 1 leaves 0.12 of it. For example, progress 0.5
        // gives 1 − 0.88 × 0.5 = 0.56.
        float visualScale = 1F - MIST_SHRINK * progress;
        // The angle is reduced modulo 360 while still a double, so it stays small before the float
        // cast.
        float rotation = (float) (entity.spinDegrees(partialTick) % 360D);
        // Converts ticks to seconds at 20 ticks per second, including the partial tick for smooth
        // animation.
        float time = (entity.tickCount + partialTick) / 20F;
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(rotation));
        // Dividing by 16 makes 16 model units span one block.
        pose.scale(visualScale / 16F, visualScale / 16F, visualScale / 16F);
        pose.translate(0F, -3.35F, 0F);
        // Copies the matrix because the visitor uses it after it is combined with each part's
        // matrix, and the pose entry is popped afterwards.
        Matrix4f entityMatrix = new Matrix4f(pose.last().pose());
        VertexConsumer consumer = bufferSource.getBuffer(MODEL_TYPE);
        // Opacity falls from 255 to 0 as the mist progresses. For example, progress 0.5 gives
        // round(127.5) = 128.
        int alpha = Math.round(255F * (1F - progress));
        model.visit(time, (name, faces, localMatrix) -> {
            Matrix4f matrix = new Matrix4f(entityMatrix).mul(localMatrix);
            // Normals are transformed by the normal matrix of the combined transform and then
            // renormalized, because scaling would otherwise change their length.
            Matrix3f normals = matrix.normal(new Matrix3f());
            Vector3f normal = new Vector3f();
            for (DeathCrystalMesh.Face face : faces) {
                normals.transform(normal.set(face.nx(), face.ny(), face.nz())).normalize();
                // 三角面重复最后一个顶点，凑成四边面。
                for (DeathCrystalMesh.Vertex vertex : face.vertices()) {
                    emit(consumer, matrix, normal, vertex, alpha);
                }
                if (face.vertices().size() == 3) {
                    emit(consumer, matrix, normal, face.vertices().get(2), alpha);
                }
            }
        });
        pose.popPose();
    }

    private static void emit(VertexConsumer consumer, Matrix4f matrix, Vector3f normal,
                             DeathCrystalMesh.Vertex vertex, int alpha) {
        consumer.addVertex(matrix, vertex.x(), vertex.y(), vertex.z())
                .setColor(255, 255, 255, alpha)
                .setUv(vertex.u(), vertex.v())
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(normal.x, normal.y, normal.z);
    }
}
