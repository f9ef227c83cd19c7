/*
 * Records a player's body and held-item geometry by running the normal PlayerRenderer once with
 * its output redirected. capture sets three static fields for the length of that render. While
 * they are set, bodyBuffer swaps the body vertex sink for the mesh recorder, itemBuffers supplies
 * the item Recorder, and isCapturing identifies the player being recorded. The fields are cleared
 * in finally, so these methods redirect output only during a capture.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.impl.util.SoulSplitHands;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** 在一次普通玩家渲染中捕获身体与手持物品网格，并保留渲染所需的皮肤引用。 */
public final class SoulSplitPoseCapture {
    private static AbstractClientPlayer capturing;
    private static SoulSplitMesh.Recorder recorder;
    private static SoulSplitItemMesh.Recorder itemRecorder;

    private SoulSplitPoseCapture() {
    }

    public record Captured(SoulSplitMesh mesh, ResourceLocation skin, SoulSplitItemMesh items, SoulSplitHands hands) {}

    public static boolean capturesLayer(RenderLayer<?, ?> layer) {
        // 只录制手持物品图层。
        return layer instanceof ItemInHandLayer;
    }

    public static MultiBufferSource itemBuffers() {
        // Returns null whenever no capture is running.
        return itemRecorder;
    }

    public static boolean isCapturing(Entity entity) {
        return capturing != null && capturing == entity;
    }

    public static VertexConsumer bodyBuffer(VertexConsumer original) {
        // Outside a capture, the original consumer passes through unchanged.
        return capturing == null ? original : recorder;
    }

    public static Captured capture(AbstractClientPlayer player, float partialTick) {
        // A capture already in progress blocks a nested one. Players being drawn by
        // FirstPersonSpellRenderer, and invisible, spectating or dead players, are not recorded.
        if (capturing != null || FirstPersonSpellRenderer.isRendering(player)
                || player.isInvisible() || player.isSpectator() || !player.isAlive()) return null;
        Minecraft minecraft = Minecraft.getInstance();
        if (!(minecraft.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer)) return null;
        float scale = player.getScale();
        if (scale <= 0.0F || !Float.isFinite(scale)) return null;

        float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        PoseStack stack = new PoseStack();
        // Dividing by the player's scale makes the mesh come out at unit size: a scale of 2 gives
        // a factor of 0.5. This is why zero, negative and non-finite scales are rejected above.
        stack.scale(1.0F / scale, 1.0F / scale, 1.0F / scale);
        stack.mulPose(Axis.YP.rotationDegrees(bodyYaw));
        Vec3 renderOffset = renderer.getRenderOffset(player, partialTick);
        stack.translate(renderOffset.x, renderOffset.y, renderOffset.z);
        SoulSplitMesh.Recorder output = SoulSplitVertexConsumers.recorder();
        capturing = player;
        recorder = output;
        itemRecorder = new SoulSplitItemMesh.Recorder();
        try {
            SoulSplitHands hands = SoulSplitHands.capture(player);
            // 通过原版玩家渲染器录制；实际顶点经 bodyBuffer/itemBuffers 转入录制器。
            renderer.render(player, Mth.rotLerp(partialTick, player.yRotO, player.getYRot()), partialTick,
                    stack, type -> SoulSplitItemMesh.DISCARD, 15728880);
            SoulSplitMesh mesh = output.finish();
            // An empty body mesh counts as a failed capture even if items were recorded.
            return mesh.isEmpty() ? null
                    : new Captured(mesh, player.getSkin().texture(), itemRecorder.finish(), hands);
        } catch (RuntimeException exception) {
            Edenpower.LOGGER.warn("[裂魄分影] 无法记录玩家骨骼，使用基础姿态显示。", exception);
            return null;
        } finally {
            recorder = null;
            itemRecorder = null;
            capturing = null;
        }
    }
}
