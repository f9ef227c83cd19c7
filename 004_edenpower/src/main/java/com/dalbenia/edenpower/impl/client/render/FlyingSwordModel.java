/*
 * Renders a sword item model oriented along a flight direction, with its flat face turned toward
 * the camera and its vertex alpha scaled by an opacity. The class wraps a VertexConsumer and
 * passes itself to renderModelLists. The alpha field set at the start of render is therefore
 * applied by the setColor override to every vertex of that call.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.pipeline.VertexConsumerWrapper;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Renders a sword item model along its flight direction, scaling vertex alpha by the given opacity. */
final class FlyingSwordModel extends VertexConsumerWrapper {
    private float alpha;

    FlyingSwordModel(VertexConsumer parent) {
        super(parent);
    }

    void render(
            PoseStack poseStack, ItemRenderer itemRenderer, BakedModel model, ItemStack sword,
            Vec3 center, Vec3 direction, Vec3 camera, float scale, float opacity
    ) {
        alpha = opacity;
        poseStack.translate(
                center.x - camera.x,
                center.y - camera.y,
                center.z - camera.z
        );

        // Rotates the model's +Y axis onto the flight direction.
        Quaternionf align = new Quaternionf().rotationTo(
                0.0F, 1.0F, 0.0F,
                (float) direction.x, (float) direction.y, (float) direction.z
        );
        poseStack.mulPose(align);

        /*
         * 绕刀身轴转动，使刀面朝向相机。
         */
        Vec3 blade = direction.normalize();
        Vec3 toCamera = camera.subtract(center);
        // Removes the blade-parallel part of the camera vector, which leaves the direction the
        // blade face should point.
        Vec3 face = toCamera.subtract(blade.scale(blade.dot(toCamera)));
        // When the camera lies almost on the blade axis the face direction is undefined, so no
        // spin is applied.
        if (face.lengthSqr() > 1.0E-6) {
            face = face.normalize();
            Vector3f normal = align.transform(new Vector3f(0.0F, 0.0F, 1.0F));
            Vec3 current = new Vec3(normal.x, normal.y, normal.z);
            // Gives the signed angle about the blade from the current face normal (local +Z after
            // alignment) to the wanted face. For example, a face a quarter turn away gives about
            // π/2.
            double turn = Math.atan2(blade.dot(current.cross(face)), current.dot(face));
            if (Math.abs(turn) > 1.0E-4) {
                poseStack.mulPose(new Quaternionf().rotationAxis((float) turn, 0.0F, 1.0F, 0.0F));
            }
        }

        // The 135 and -135 degree rotations bracket the stretch so it acts along a diagonal of the
        // item model. The net rotation stays at -45 degrees.
        poseStack.mulPose(Axis.ZP.rotationDegrees(-45.0F));
        poseStack.scale(scale, scale, scale);
        poseStack.mulPose(Axis.ZP.rotationDegrees(135.0F));
        /* 沿剑身方向略微拉伸比例。 */
        poseStack.scale(1.22F, 0.98F, 1.0F);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-135.0F));
        model.getTransforms().getTransform(ItemDisplayContext.FIXED).apply(false, poseStack);
        // Shifts the unit-cube item model so its centre sits on the origin.
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        // The packed light 0xF000F0 renders the sword at full brightness.
        itemRenderer.renderModelLists(model, sword, 0xF000F0, OverlayTexture.NO_OVERLAY, poseStack, this);
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int argbAlpha) {
        // Alpha is scaled and truncated: 255 at opacity 0.5 becomes 127.
        parent.setColor(red, green, blue, (int) (argbAlpha * alpha));
        return this;
    }
}
