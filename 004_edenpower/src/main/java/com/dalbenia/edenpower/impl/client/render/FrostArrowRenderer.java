/*
 * Renders a frost arrow entity as a loaded mesh followed by a camera-facing halo. render fetches
 * the mesh from FrostArrowModelResources and skips drawing when it is absent. It orients the mesh
 * along the entity's velocity through FrostArrowVisual.transform and emits each face full-bright.
 * renderHalo then places the halo 13/16 of a block behind the tip and queues it with the arrow's
 * on-screen axis, so the halo can stretch along the arrow.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.render.effect.EffectQueue;
import com.dalbenia.edenpower.impl.client.render.effect.EntityEnergyEffects;
import com.dalbenia.edenpower.impl.client.render.effect.WorldEffectRenderer;
import com.dalbenia.edenpower.impl.server.skills.active.SkillFrostArrow;
import com.dalbenia.edenpower.impl.util.FrostArrowMesh;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/// 箭体坐标保持为 Blockbench 的像素单位，按 1 px = 1/16 格缩放。
public final class FrostArrowRenderer extends EntityRenderer<SkillFrostArrow> {
    private static final RenderType MODEL_TYPE =
            RenderType.entityCutout(FrostArrowModelResources.TEXTURE);

    public FrostArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(SkillFrostArrow entity) {
        return FrostArrowModelResources.TEXTURE;
    }

    @Override
    public boolean shouldRender(SkillFrostArrow entity, Frustum frustum, double x, double y, double z) {
        // Culling uses an enlarged box so the halo and fast motion do not pop out at the screen
        // edge.
        return entity.shouldRender(x, y, z)
                && frustum.isVisible(expandedRenderBox(entity));
    }

    /// 裁剪盒同时覆盖当前与上一刻的位置，并各外扩 1.95 格。
    private static AABB expandedRenderBox(SkillFrostArrow entity) {
        AABB bounding = entity.getBoundingBox().inflate(1.95);
        // getPosition(0) is the previous tick's position, so this is the displacement back to it.
        // The union then covers both ends of the tick; an arrow that moved 3 blocks gets a box
        // spanning both spots.
        Vec3 renderOrigin = entity.getPosition(0.0F).subtract(entity.position());
        AABB renderBox = entity.getBoundingBox().move(renderOrigin).inflate(1.95);
        return bounding.minmax(renderBox);
    }

    @Override
    public void render(SkillFrostArrow entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffer, int packedLight) {
        super.render(entity, entityYaw, partialTick, pose, buffer, packedLight);
        FrostArrowMesh model = FrostArrowModelResources.INSTANCE.model();
        if (model == null) {
            return;
        }

        // Velocity serves as the facing direction. A zero or non-finite velocity falls back to -Z
        // inside FrostArrowVisual.
        Vec3 direction = entity.getDeltaMovement();
        Matrix4f matrix = new Matrix4f(pose.last().pose())
                .mul(FrostArrowVisual.transform(direction.x, direction.y, direction.z));
        // The normal matrix of the combined transform, so face normals follow the arrow's rotation
        // and scale.
        Matrix3f normals = matrix.normal(new Matrix3f());
        Vector3f normal = new Vector3f();

        VertexConsumer consumer = buffer.getBuffer(MODEL_TYPE);
        for (FrostArrowMesh.Face face : model.faces()) {
            // Each face reuses one normal vector, transformed and renormalized.
            normals.transform(normal.set(face.nx(), face.ny(), face.nz())).normalize();
            for (FrostArrowMesh.Vertex vertex : face.vertices()) {
                emit(consumer, matrix, normal, vertex);
            }
            // A triangle gets its third vertex sent twice, so the buffer still receives four
            // vertices per face.
            if (face.vertices().size() == 3) {
                // 三角面按末角重复补成渲染类型需要的四边形。
                emit(consumer, matrix, normal, face.vertices().get(2));
            }
        }

        renderHalo(entity, partialTick, pose, direction);
    }

    private void renderHalo(SkillFrostArrow entity, float partialTick, PoseStack pose, Vec3 direction) {
        // An arrow without an effect queue gets no halo.
        EffectQueue queue = WorldEffectRenderer.entityQueue(entity);
        if (queue == null) {
            return;
        }
        // The -Z fallback matches the mesh's default tip direction in FrostArrowVisual.
        Vec3 axis = direction.lengthSqr() > 1.0E-8 ? direction.normalize() : new Vec3(0, 0, -1);
        Vec3 offset = axis.scale(-FrostArrowHalo.CENTER_BEHIND_TIP);
        Quaternionf camera = entityRenderDispatcher.cameraOrientation();
        Vector3f projected = new Vector3f((float) axis.x, (float) axis.y, (float) axis.z);
        // Rotating the axis by the inverse camera orientation expresses it in camera space. Its x
        // and y are then the arrow's direction on screen, used for the halo stretch.
        new Quaternionf(camera).conjugate().transform(projected);
        Matrix4f matrix = new Matrix4f(pose.last().pose())
                .translate((float) offset.x, (float) offset.y, (float) offset.z)
                .rotate(camera);
        EntityEnergyEffects.frostArrow(
                queue, matrix,
                entity.getPosition(partialTick).add(offset),
                Minecraft.getInstance().gameRenderer.getMainCamera().getPosition(),
                entity.tickCount + partialTick,
                projected.x, projected.y
        );
    }

    private static void emit(VertexConsumer consumer, Matrix4f matrix, Vector3f normal, FrostArrowMesh.Vertex vertex) {
        // The mesh is drawn untinted, with no overlay and full-bright light.
        consumer.addVertex(matrix, vertex.x(), vertex.y(), vertex.z())
                .setColor(255, 255, 255, 255)
                .setUv(vertex.u(), vertex.v())
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0x00F000F0)
                .setNormal(normal.x, normal.y, normal.z);
    }
}
