/*
 * Draws the local player's arms in first person as a separate world-space render of the player
 * model, and suppresses the vanilla hand render for any frame in which that works. beginFrame
 * resets the per-frame state and decides whether to plan a pass. render then runs once at the
 * AFTER_ENTITIES stage and keeps a pass object active while the player renderer runs. During that
 * window, prepareModel and shouldRenderLayer strip the model and its layers down to the arms. If
 * the model was prepared, the player and body offset are recorded for hideVanillaHands and
 * bodyOffsetFor. previousDrawnPlayer lets consumeVanillaHandoff give vanilla one frame back after
 * the arms stop being drawn.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.dalbenia.edenpower.impl.client.animation.MoBendsCompat;
import com.dalbenia.edenpower.impl.spellport.ModEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class FirstPersonSpellRenderer {
    /**
     * Non-null only while render is inside renderer.render, which is how the model and layer hooks
     * know the current draw belongs to this pass.
     */
    private static FirstPersonSpellPass pass;
    private static AbstractClientPlayer plannedPlayer;
    private static AbstractClientPlayer drawnPlayer;
    /**
     * Holds the drawn player from the previous frame. consumeVanillaHandoff clears it so the
     * handoff is granted once.
     */
    private static AbstractClientPlayer previousDrawnPlayer;
    /**
     * Set at the first AFTER_ENTITIES attempt so a frame never tries twice, even when that attempt
     * bails out early.
     */
    private static boolean attempted;
    private static Vec3 drawnOffset = Vec3.ZERO;

    private FirstPersonSpellRenderer() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beginFrame(RenderFrameEvent.Pre event) {
        // Copied before the reset so the last frame's result survives for the handoff check.
        previousDrawnPlayer = drawnPlayer;
        plannedPlayer = null;
        drawnPlayer = null;
        drawnOffset = Vec3.ZERO;
        attempted = false;
        Minecraft mc = Minecraft.getInstance();
        // A plan is made only when the compat layer allows an own pass and the player passes every
        // eligibility check.
        if (FirstPersonModelCompat.allowOwnPass() && eligible(mc)) plannedPlayer = mc.player;
    }

    /// 本地施法仅在第一人称显示双臂。
    private static boolean eligible(Minecraft mc) {
        LocalPlayer player = mc.player;
        // The camera must be the player itself, so a camera attached to another entity rules the
        // pass out.
        if (mc.level == null || player == null || mc.getCameraEntity() != player) return false;
        if (!mc.options.getCameraType().isFirstPerson() || mc.options.hideGui || !player.isAlive()
                || player.isRemoved() || player.isSpectator() || player.isInvisible() || player.isSleeping()
                || player.hasEffect(ModEffects.SHADOW_LURK)) return false;
        // Riding, gliding, riptide spinning, swimming, scoping, or any pose other than standing or
        // crouching counts as unsupported.
        boolean spellPoseSupported = !player.isPassenger()
                && !player.isFallFlying()
                && !player.isAutoSpinAttack()
                && !player.isVisuallySwimming()
                && !player.isScoping()
                && (player.getPose() == Pose.STANDING || player.getPose() == Pose.CROUCHING);
        // The held-item and MoBends checks are passed as suppliers, so
        // FirstPersonArmsSettings.shouldRender decides whether they are evaluated.
        return FirstPersonArmsSettings.shouldRender(
                spellPoseSupported,
                () -> FirstPersonArmsSettings.matchesHeldItems(
                        player.getMainHandItem(),
                        player.getOffhandItem()
                ),
                () -> MoBendsCompat.hasFirstPersonSpell(player)
        );
    }

    public static boolean wantsOwnPass() {
        // A plan made for a player object that is no longer mc.player reads as false.
        return plannedPlayer != null && plannedPlayer == Minecraft.getInstance().player;
    }

    /// 实体阶段之后单独绘制本地玩家，模型中只保留双臂。
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || attempted || FirstPersonSpellRenderer.pass != null) return;
        attempted = true;

        Minecraft mc = Minecraft.getInstance();
        AbstractClientPlayer player = plannedPlayer;
        // The plan is rechecked against the stage's camera, because a detached camera or an
        // external pass means the arms must not be drawn here.
        if (player == null || player != mc.player || event.getCamera().getEntity() != player
                || event.getCamera().isDetached() || FirstPersonModelCompat.isExternalPass()) return;

        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        if (!(dispatcher.getRenderer(player) instanceof PlayerRenderer renderer)) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 visualOffset = MoBendsCompat.firstPersonBodyOffset(player, partial);
        // The position is relative to the camera because the event's pose stack is
        // camera-relative. For example, a player at x 100.3 seen from a camera at x 100.3 gives x
        // 0 plus the MoBends offset.
        Vec3 position = player.getPosition(partial).add(visualOffset)
                .subtract(event.getCamera().getPosition());
        Vec3 renderOffset = renderer.getRenderOffset(player, partial);

        // A fresh stack copies the event's top matrices so the translate below does not change the
        // event's own stack.
        PoseStack stack = new PoseStack();
        stack.last().pose().set(event.getPoseStack().last().pose());
        stack.last().normal().set(event.getPoseStack().last().normal());
        stack.translate(
                position.x + renderOffset.x,
                position.y + renderOffset.y,
                position.z + renderOffset.z
        );

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        FirstPersonSpellPass current = new FirstPersonSpellPass(player);
        // The pass is published before renderer.render so the prepareModel and shouldRenderLayer
        // hooks see it. The finally block clears it even if rendering throws.
        FirstPersonSpellRenderer.pass = current;
        try (current) {
            renderer.render(
                    player,
                    Mth.rotLerp(partial, player.yRotO, player.getYRot()),
                    partial,
                    stack,
                    buffers,
                    dispatcher.getPackedLightCoords(player, partial)
            );
            // The player counts as drawn only if prepareModel ran during this render. Otherwise
            // the vanilla hands stay visible.
            if (current.prepared()) {
                drawnPlayer = player;
                drawnOffset = visualOffset;
            }
        } finally {
            FirstPersonSpellRenderer.pass = null;
        }
    }

    public static void prepareModel(Entity entity, PlayerModel<?> model) {
        // Calls for any other entity, or calls outside a pass, leave the model untouched.
        if (!isRendering(entity)) return;
        pass.hideExceptArms(model);
        pass.markPrepared();
    }

    public static boolean isRendering(Entity entity) {
        return pass != null && pass.owns(entity);
    }

    // 自绘期间只保留手臂层。
    public static boolean shouldRenderLayer(Entity entity, RenderLayer<?, ?> layer) {
        // Entities outside the pass keep all their layers. Inside the pass, only arm layers pass.
        return !isRendering(entity) || FirstPersonSpellPass.isArmLayer(layer);
    }

    /// 本帧已自绘双臂时取消原版手部渲染。
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void hideVanillaHands(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // receiveCanceled lets this run after earlier cancellations. It cancels the vanilla hands
        // only when this frame drew the arms for the current first-person camera player.
        if (drawnPlayer != null && drawnPlayer == mc.player && mc.getCameraEntity() == drawnPlayer
                && mc.options.getCameraType().isFirstPerson()) event.setCanceled(true);
    }

    /// 上一帧由此处自绘而本帧未自绘时，允许原版接手一次。
    public static boolean consumeVanillaHandoff(AbstractClientPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        // Returns true only when the previous frame drew the arms, this frame did not, and the
        // player would otherwise still show first-person hands.
        if (player == null || player != mc.player || previousDrawnPlayer != player || drawnPlayer != null
                || mc.level == null || player.level() != mc.level || mc.getCameraEntity() != player
                || !mc.options.getCameraType().isFirstPerson() || mc.options.hideGui
                || !player.isAlive() || player.isRemoved() || player.isSpectator()
                || player.isInvisible() || player.isSleeping()
                || player.hasEffect(ModEffects.SHADOW_LURK)
                || FirstPersonModelCompat.isExternalPass()) return false;
        // Clearing the field makes any later call return false until the arms are drawn again.
        previousDrawnPlayer = null;
        return true;
    }

    public static Vec3 bodyOffsetFor(Entity entity) {
        // Entities that were not drawn this frame get a zero offset.
        return entity == drawnPlayer ? drawnOffset : Vec3.ZERO;
    }

    public static boolean hasDrawn(Entity entity) {
        return entity != null && entity == drawnPlayer;
    }
}
