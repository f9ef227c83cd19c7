// Stand-in for Minecraft's ItemTransform: only the members this project calls.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Rotation in degrees (x, y, z), translation and scale, applied to a pose; mirrored for the left hand. */
public record ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));

    public void apply(boolean leftHand, PoseStack poseStack) {
        if (this == NO_TRANSFORM) return;
        float sign = leftHand ? -1.0F : 1.0F;
        poseStack.translate(sign * translation.x(), translation.y(), translation.z());
        float toRad = (float) Math.PI / 180.0F;
        poseStack.mulPose(new Quaternionf().rotationXYZ(rotation.x() * toRad, sign * rotation.y() * toRad, sign * rotation.z() * toRad));
        poseStack.scale(scale.x(), scale.y(), scale.z());
    }
}
