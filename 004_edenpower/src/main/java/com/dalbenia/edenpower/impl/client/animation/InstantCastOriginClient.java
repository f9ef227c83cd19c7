/*
 * Finds where a player's animated hand or eye sits relative to the entity position. It replays the
 * Mo' Bends part transforms and the player renderer's matrix chain on a fresh PoseStack.
 * handOffset fetches the renderer and PlayerData and snapshots them into a RenderPose through
 * renderPose. It then turns a model-space hand point from modelHand or modelRightHand into a world
 * offset with worldOffset. firstPersonBodyOffset does the same for a head point and then passes it
 * through firstPersonCompensation. Every public entry returns Vec3.ZERO when the player is not
 * animated, is in an excluded state, or has no PlayerRenderer data.
 */
package com.dalbenia.edenpower.impl.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import goblinbob.mobends.compat.ModCompatManager;
import goblinbob.mobends.core.client.model.ModelPartTransform;
import goblinbob.mobends.core.util.BenderHelper;
import goblinbob.mobends.core.util.GlHelper;
import goblinbob.mobends.lib.math.Quaternion;
import goblinbob.mobends.lib.math.SmoothOrientation;
import goblinbob.mobends.standard.data.PlayerData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class InstantCastOriginClient {
    private InstantCastOriginClient() {}

    /**
     * Left-hand origin; unlike the right hand, the left arm and forearm angles come from a fixed
     * InstantCastMotion sample rather than the live rotations.
     */
    public static Vec3 offset(AbstractClientPlayer player, float partialTick) {
        return handOffset(player, partialTick, false);
    }

    public static Vec3 rightHandOffset(AbstractClientPlayer player, float partialTick) {
        return handOffset(player, partialTick, true);
    }

    private static Vec3 handOffset(AbstractClientPlayer player, float partialTick, boolean rightHand) {
        // Riding, swimming, elytra flight, sleeping, or animation that is disabled or deferred to
        // another mod all yield no offset.
        if (!BenderHelper.isEntityAnimated(player) || ModCompatManager.shouldDeferAnimation(player)
                || player.isPassenger() || player.isVisuallySwimming() || player.isFallFlying()
                || player.isSleeping()) return Vec3.ZERO;
        EntityRenderer<? super AbstractClientPlayer> raw = Minecraft.getInstance()
                .getEntityRenderDispatcher().getRenderer(player);
        if (!(raw instanceof PlayerRenderer renderer)) return Vec3.ZERO;
        PlayerData data = (PlayerData) (Object) BenderHelper.getData(player, renderer);
        if (data == null) return Vec3.ZERO;
        float scale = player.getScale();
        // The negated comparison also rejects NaN, which matters because worldOffset divides by
        // the scale.
        if (!(scale > 0.0F)) return Vec3.ZERO;
        RenderPose pose = renderPose(player, renderer, data, partialTick);
        // Slim skins have 3-pixel-wide arms, so the hand point sits half a pixel from the arm axis
        // instead of one.
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        Vec3 localHand = rightHand
                ? modelRightHand(data.body, data.rightArm, data.rightForeArm, slim)
                : modelHand(data.body, data.leftArm, data.leftForeArm, slim);
        return worldOffset(localHand, pose);
    }

    private static RenderPose renderPose(AbstractClientPlayer player, PlayerRenderer renderer,
                                         PlayerData data, float partialTick) {
        // The crouch lift is 5/16 of a block while crouching, or 4/16 if the data reports flying,
        // and 0 otherwise; for example, a plain crouch gives 0.3125.
        return new RenderPose(MoBendsCompat.bodyYaw(player, partialTick), player.getScale(),
                player.getBbHeight(), renderer.getRenderOffset(player, partialTick),
                new Vec3(data.globalOffset.getX(), data.globalOffset.getY(), data.globalOffset.getZ()),
                new Vec3(data.localOffset.getX(), data.localOffset.getY(), data.localOffset.getZ()),
                data.centerRotation.getSmooth(), data.renderRotation.getSmooth(),
                player.isCrouching() ? (data.isFlying() ? 4.0F : 5.0F) / 16.0F : 0.0F);
    }

    /**
     * Offset that moves the first-person camera onto the animated head. It only applies when
     * standing or crouching and not in a riptide spin; the point sits 0.25 along the head's
     * negative Y after the body and head transforms.
     */
    public static Vec3 firstPersonBodyOffset(AbstractClientPlayer player, float partialTick) {
        if (!BenderHelper.isEntityAnimated(player) || ModCompatManager.shouldDeferAnimation(player)
                || player.isPassenger() || player.isVisuallySwimming() || player.isFallFlying()
                || player.isSleeping() || player.isAutoSpinAttack()
                || (player.getPose() != Pose.STANDING && player.getPose() != Pose.CROUCHING)) return Vec3.ZERO;
        EntityRenderer<? super AbstractClientPlayer> raw = Minecraft.getInstance()
                .getEntityRenderDispatcher().getRenderer(player);
        if (!(raw instanceof PlayerRenderer renderer)) return Vec3.ZERO;
        PlayerData data = (PlayerData) (Object) BenderHelper.getData(player, renderer);
        if (data == null) return Vec3.ZERO;
        PoseStack local = new PoseStack();
        for (ModelPartTransform part : new ModelPartTransform[]{data.body, data.head}) {
            part.applyPreTransform(local, 0.0625F);
            part.applyLocalTransform(local, 0.0625F);
        }
        Vector3f eyeSource = local.last().pose().transformPosition(0, -0.25F, 0, new Vector3f());
        RenderPose pose = renderPose(player, renderer, data, partialTick);
        // worldOffset divides by the scale, so multiplying back gives a distance in world units.
        Vec3 animatedEye = worldOffset(new Vec3(eyeSource.x, eyeSource.y, eyeSource.z), pose)
                .scale(player.getScale());
        return firstPersonCompensation(animatedEye, player.getEyeHeight(),
                MoBendsCompat.bodyYaw(player, partialTick), player.getScale());
    }

    /**
     * Vector from the animated eye up to the vanilla eye at (0, eyeHeight, 0), capped at
     * 1.5×scale, plus a 0.25×scale shift along (sin yaw, 0, −cos yaw). Example: eyeHeight 1.62,
     * eye (0, 1.5, 0.1), yaw 0, scale 1 gives (0, 0.12, −0.1) + (0, 0, −0.25) = (0, 0.12, −0.35).
     */
    static Vec3 firstPersonCompensation(Vec3 animatedEye, float vanillaEyeHeight,
                                        float bodyYaw, float scale) {
        if (!(scale > 0.0F) || !Float.isFinite(scale) || !Float.isFinite(vanillaEyeHeight)
                || !Float.isFinite(bodyYaw) || !Double.isFinite(animatedEye.x)
                || !Double.isFinite(animatedEye.y) || !Double.isFinite(animatedEye.z)) return Vec3.ZERO;
        Vec3 compensation = new Vec3(0, vanillaEyeHeight, 0).subtract(animatedEye);
        double maxDistance = 1.5 * scale;
        // Keeps the direction and shortens the length; at scale 1 a 3-block gap becomes 1.5
        // blocks.
        if (compensation.lengthSqr() > maxDistance * maxDistance) {
            compensation = compensation.normalize().scale(maxDistance);
        }
        double yaw = Math.toRadians(bodyYaw);
        return compensation.add(Math.sin(yaw) * 0.25 * scale, 0.0, -Math.cos(yaw) * 0.25 * scale);
    }

    /**
     * A per-call snapshot of renderer and Mo' Bends state, so worldOffset depends only on its
     * arguments.
     */
    record RenderPose(float yaw, float scale, float height, Vec3 renderOffset, Vec3 globalOffset,
                      Vec3 localOffset, Quaternion centerRotation,
                      Quaternion renderRotation, float crouchLift) {}

    /**
     * The steps run in render order: renderer offset, yaw undone, global offset in pixels, centre
     * rotation about mid-height, render rotation, local offset, crouch lift, yaw redone, then the
     * living renderer's turn, flip and drop. Matrices compose, so reordering any step moves the
     * point.
     */
    static Vec3 worldOffset(Vec3 localOffset, RenderPose pose) {
        PoseStack stack = new PoseStack();
        stack.translate(pose.renderOffset.x, pose.renderOffset.y, pose.renderOffset.z);
        stack.mulPose(Axis.YP.rotationDegrees(-pose.yaw));
        stack.translate(pose.globalOffset.x / 16.0D, pose.globalOffset.y / 16.0D,
                pose.globalOffset.z / 16.0D);
        // The centre rotation pivots at half the bounding-box height, for example 0.9 for a
        // 1.8-tall player.
        float halfHeight = pose.height / 2.0F;
        stack.translate(0.0F, halfHeight, 0.0F);
        GlHelper.rotate(stack, pose.centerRotation);
        stack.translate(0.0F, -halfHeight, 0.0F);
        GlHelper.rotate(stack, pose.renderRotation);
        stack.translate(pose.localOffset.x / 16.0D, pose.localOffset.y / 16.0D,
                pose.localOffset.z / 16.0D);
        stack.translate(0.0F, pose.crouchLift, 0.0F);
        stack.mulPose(Axis.YP.rotationDegrees(pose.yaw));
        stack.scale(pose.scale, pose.scale, pose.scale);
        stack.mulPose(Axis.YP.rotationDegrees(180.0F - pose.yaw));
        // The negative axes flip the model upright as the living renderer does, and 0.9375 is the
        // player renderer's 15/16 model scale.
        stack.scale(-0.9375F, -0.9375F, 0.9375F);
        stack.translate(0.0F, -1.501F, 0.0F);
        Vector3f result = stack.last().pose().transformPosition(
                (float) localOffset.x, (float) localOffset.y, (float) localOffset.z, new Vector3f());
        // Dividing by the scale gives an unscaled offset; firstPersonBodyOffset multiplies it
        // back.
        return new Vec3(result.x, result.y, result.z).scale(1.0D / pose.scale);
    }

    /**
     * The body uses live transforms, while both left-arm joints take JointPose rows 1 and 3 of a
     * fixed InstantCastMotion sample at 5.0. The returned point is in body model space, 5/16 down
     * the forearm and 2/16 forward.
     */
    static Vec3 modelHand(ModelPartTransform body, ModelPartTransform arm,
                          ModelPartTransform forearm, boolean slim) {
        JointPose pose = InstantCastMotion.sample(5.0F);
        PoseStack stack = new PoseStack();
        body.applyPreTransform(stack, 0.0625F);
        body.applyLocalTransform(stack, 0.0625F);
        // 1 = 左上臂，3 = 左前臂（JointPose.IDS 下标）
        applyArm(stack, arm, pose, 1);
        applyArm(stack, forearm, pose, 3);
        float x = slim ? 0.5F / 16.0F : 1.0F / 16.0F;
        Vector3f result = stack.last().pose().transformPosition(x, 5.0F / 16.0F, -2.0F / 16.0F,
                new Vector3f());
        return new Vec3(result.x, result.y, result.z);
    }

    /**
     * Mirrors modelHand with the live arm and forearm transforms, and the x offset is negated for
     * the right side.
     */
    static Vec3 modelRightHand(ModelPartTransform body, ModelPartTransform arm,
                               ModelPartTransform forearm, boolean slim) {
        PoseStack stack = new PoseStack();
        for (ModelPartTransform part : new ModelPartTransform[]{body, arm, forearm}) {
            part.applyPreTransform(stack, 0.0625F);
            part.applyLocalTransform(stack, 0.0625F);
        }
        float x = -(slim ? 0.5F / 16.0F : 1.0F / 16.0F);
        Vector3f result = stack.last().pose().transformPosition(x, 5.0F / 16.0F, -2.0F / 16.0F,
                new Vector3f());
        return new Vec3(result.x, result.y, result.z);
    }

    /**
     * Copies the source part into a scratch part so the player's own transform is left untouched.
     * It then overrides the rotation with the pose row's angles, applied X, then Z, then local Y.
     */
    private static void applyArm(PoseStack stack, ModelPartTransform source, JointPose pose,
                                 int joint) {
        ModelPartTransform scratch = new ModelPartTransform();
        scratch.syncUp(source);
        SmoothOrientation smooth = scratch.rotation;
        smooth.orientInstantX(pose.get(joint, 0)).rotateInstantZ(pose.get(joint, 2))
                .localRotateY(pose.get(joint, 1)).finish();
        scratch.applyPreTransform(stack, 0.0625F);
        scratch.applyLocalTransform(stack, 0.0625F);
    }
}
