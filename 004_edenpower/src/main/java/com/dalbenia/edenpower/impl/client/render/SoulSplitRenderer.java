package com.dalbenia.edenpower.impl.client.render;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.impl.client.render.effect.EffectPass;
import com.dalbenia.edenpower.impl.client.render.effect.WorldEffectRenderer;
import com.dalbenia.edenpower.impl.util.PhasingAfterimage;
import com.dalbenia.edenpower.network.SSoulSplitPayload;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SequencedMap;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class SoulSplitRenderer {
    /** 召回频道只为“我”服务，分身则按 UUID 同时容纳所有在场施法者。 */
    private static final Map<UUID, Ghost> GHOSTS = new HashMap<>();
    /**
     * A linked map keeps insertion order, so pollFirstEntry removes the oldest afterimage when the
     * cap is reached.
     */
    private static final SequencedMap<UUID, Ghost> AFTERIMAGES = new LinkedHashMap<>();
    /**
     * Identity token passed to WorldEffectRenderer.worldQueue; its only role is to be one fixed
     * object.
     */
    private static final Object SOURCE = new Object();
    /**
     * The level the caches belong to. bind compares it by reference, so any change of level,
     * including to null, wipes GHOSTS, AFTERIMAGES and pending.
     */
    private static ClientLevel bound;

    /**
     * Local pose captured by prepareCast. Only the next ghost snapshot owned by the local player
     * consumes it, and it lapses 100 game ticks after capture.
     */
    private static Pending pending;

    private SoulSplitRenderer() {
    }

    /**
     * 释放技能前立刻采样本机玩家的姿态，供随后到达的分身包使用。
     */
    public static void prepareCast(String id, float partial) {
        // Other skill ids never sample a pose.
        if (!"soul_split".equals(id)) {
            return;
        }
        bind();
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || bound == null) {
            return;
        }
        // With a live ghost this cast is a recall, so no pose is sampled and any existing pending
        // is left untouched.
        if (canRecall(id)) {
            return;
        }
        SoulSplitPoseCapture.Captured captured = SoulSplitPoseCapture.capture(player, partial);
        // A failed capture also drops any older pending. Example: captured at game time 2000, it
        // is usable while the time is below 2100, and tick discards it at 2100.
        pending = captured == null ? null : new Pending(captured, bound.getGameTime() + 100L);
    }

    /**
     * 切换世界时清空所有缓存。
     */
    private static void bind() {
        ClientLevel world = Minecraft.getInstance().level;
        if (world != bound) {
            GHOSTS.clear();
            AFTERIMAGES.clear();
            pending = null;
            bound = world;
        }
    }

    /**
     * 同一状态包刷新在场寿命时复用模型。
     */
    public static void receive(SSoulSplitPayload state) {
        receive(state, false);
    }

    /**
     * 残影只是借用了相同的回放状态，不能进入分身/召回频道。
     */
    public static void receiveAfterimage(SSoulSplitPayload state) {
        // The payload's lifetime is replaced, so every afterimage lasts exactly 30 ticks.
        receive(state.withRemaining(30), true);
    }

    private static void receive(SSoulSplitPayload state, boolean afterimage) {
        bind();
        // On the ghost channel a remaining of zero or less means removal. This runs before the
        // dimension check, so removals apply whatever dimension the client is in.
        if (!afterimage && state.remaining() <= 0) {
            GHOSTS.remove(state.owner());
            if (Minecraft.getInstance().player != null && state.owner().equals(Minecraft.getInstance().player.getUUID())) {
                pending = null;
            }
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Snapshots from another dimension are ignored.
        if (bound == null || !bound.dimension().location().equals(state.dimension())) {
            return;
        }
        Map<UUID, Ghost> destination = afterimage ? AFTERIMAGES : GHOSTS;
        // Each afterimage gets a fresh random key, so the lookup below always misses for
        // afterimages and only ghosts can reuse an existing model.
        UUID key = afterimage ? UUID.randomUUID() : state.owner();
        if (afterimage) {
            // Expired entries are pruned first, then the oldest are evicted until the size is
            // below 128, which keeps the map at 128 or fewer after the put.
            AFTERIMAGES.values().removeIf(ghost -> bound.getGameTime() >= ghost.expires());
            while (AFTERIMAGES.size() >= 128) {
                AFTERIMAGES.pollFirstEntry();
            }
        }
        Ghost previous = destination.get(key);
        // Both payloads are compared with remaining zeroed. A packet that differs only in lifetime
        // therefore just extends the expiry and keeps the built model, skin, mesh and items.
        if (previous != null && previous.state().withRemaining(0).equals(state.withRemaining(0))) {
            destination.put(key, new Ghost(
                    state,
                    bound.getGameTime() + state.remaining(),
                    previous.model(),
                    previous.skin(),
                    previous.mesh(),
                    previous.items()
            ));
            return;
        }

        // ── 新快照：优先使用本机预先捕获的姿态。
        SoulSplitPoseCapture.Captured captured = null;
        // Only the local player's own ghost may use the pre-cast pose. pending is cleared even
        // when it has expired, so it can never carry over to a later cast.
        if (!afterimage && mc.player != null
                && state.owner().equals(mc.player.getUUID())) {
            if (pending != null && bound.getGameTime() < pending.expires()) {
                captured = pending.pose();
            }
            pending = null;
        }
        // 手持状态与包不一致时丢弃预先捕获的姿态。
        if (captured != null && !captured.hands().equals(state.hands())) {
            captured = null;
        }
        // 否则在手持一致时直接捕获当前可见的施法者。
        if (captured == null && bound.getPlayerByUUID(state.owner()) instanceof AbstractClientPlayer owner
                && state.hands().matches(owner)) {
            captured = SoulSplitPoseCapture.capture(owner, mc.getTimer().getGameTimeDeltaPartialTick(false));
        }
        if (captured != null) {
            // Captured ghosts store a mesh and a null model, which sends emit down its mesh
            // branch.
            destination.put(key, new Ghost(
                    state,
                    bound.getGameTime() + state.remaining(),
                    null,
                    captured.skin(),
                    captured.mesh(),
                    captured.items()
            ));
            return;
        }

        // 捕获失败时用冻结的假玩家按包内状态重建模型。
        FrozenPlayer dummy = new FrozenPlayer(
                bound,
                new GameProfile(state.owner(), state.name())
        );
        dummy.setMainArm(state.hands().mainArm());
        dummy.setItemSlot(EquipmentSlot.MAINHAND, state.hands().main(bound.registryAccess()));
        dummy.setItemSlot(EquipmentSlot.OFFHAND, state.hands().off(bound.registryAccess()));
        if (state.hands().using()) {
            dummy.freezeUsingItem(state.hands().usedHand());
        }
        dummy.setPose(state.pose());
        dummy.setShiftKeyDown(state.crouching());
        dummy.setPos(state.position());
        dummy.setYRot(state.yaw());
        dummy.setXRot(state.pitch());
        dummy.yBodyRot = state.yaw();
        dummy.yHeadRot = state.headYaw();

        PlayerSkin skin = dummy.getSkin();
        // The skin's model type picks the slim or classic baked layer, and the same flag is passed
        // to the model.
        boolean slim = skin.model() == PlayerSkin.Model.SLIM;
        PlayerModel<RemotePlayer> model = new PlayerModel<>(
                mc.getEntityModels().bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER),
                slim
        );
        model.young = false;
        model.crouching = state.crouching();
        model.attackTime = state.attack();
        // Main hand maps to the right arm and off hand to the left. For a left-handed player the
        // two are swapped, so a bow drawn in the main hand poses the left arm.
        model.rightArmPose = armPose(dummy, InteractionHand.MAIN_HAND);
        model.leftArmPose = armPose(dummy, InteractionHand.OFF_HAND);
        if (dummy.getMainArm() == HumanoidArm.LEFT) {
            HumanoidModel.ArmPose swap = model.rightArmPose;
            model.rightArmPose = model.leftArmPose;
            model.leftArmPose = swap;
        }
        // Head yaw is passed relative to body yaw, and the age argument is 0.
        model.setupAnim(dummy, state.walk(), state.walkSpeed(), 0.0F, state.headYaw() - state.yaw(), state.pitch());

        // ── 由原版手持物品层记录保底手持物品。
        SoulSplitItemMesh items = fallbackItems(dummy, model, skin.texture());
        // Rebuilt ghosts store a model and a null mesh, so emit uses its model branch.
        destination.put(key, new Ghost(
                state,
                bound.getGameTime() + state.remaining(),
                model,
                skin.texture(),
                null,
                items
        ));
    }

    /**
     * @param expires 客户端本地过期 tick。
     */
    record Ghost(
            SSoulSplitPayload state,
            double expires,
            PlayerModel<RemotePlayer> model,
            ResourceLocation skin,
            SoulSplitMesh mesh,
            SoulSplitItemMesh items
    ) {
    }

    /**
     * expires is an absolute game time compared against the bound level's clock.
     */
    private record Pending(SoulSplitPoseCapture.Captured pose, long expires) {
    }

    /**
     * 仅用于重建姿态的假玩家，可冻结物品使用状态。
     */
    private static final class FrozenPlayer extends RemotePlayer {
        FrozenPlayer(ClientLevel level, GameProfile profile) {
            super(level, profile);
        }

        /**
         * 仅设置“正在使用”状态与手别。
         */
        void freezeUsingItem(InteractionHand hand) {
            // The flags are set only when a use item is actually present after startUsingItem.
            // Flag 2 records the hand and flag 1 records active use.
            startUsingItem(hand);
            if (!getUseItem().isEmpty()) {
                // 通过原版实体标志位记录副手与正在使用。
                setLivingEntityFlag(2, hand == InteractionHand.OFF_HAND);
                setLivingEntityFlag(1, true);
            }
        }
    }

    /**
     * 捕获失败时用原版手持物品层录制保底物品网格。
     */
    private static SoulSplitItemMesh fallbackItems(
            RemotePlayer dummy,
            PlayerModel<RemotePlayer> model,
            ResourceLocation skin
    ) {
        // Minimal parent that hands the vanilla layer the rebuilt model and the skin texture.
        RenderLayerParent<RemotePlayer, PlayerModel<RemotePlayer>> parent =
                new RenderLayerParent<>() {
                    @Override
                    public PlayerModel<RemotePlayer> getModel() {
                        return model;
                    }

                    @Override
                    public ResourceLocation getTextureLocation(RemotePlayer player) {
                        return skin;
                    }
                };
        // The recorder is the buffer source the layer draws into, and finish turns what it
        // recorded into a reusable item mesh.
        SoulSplitItemMesh.Recorder items = new SoulSplitItemMesh.Recorder();
        // 原版层抛出异常时只保留身体虚影。
        try {
            // The layer draws with an identity pose stack, full-bright light and all animation
            // arguments at zero.
            new PlayerItemInHandLayer<>(
                    parent,
                    Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer()
            ).render(new PoseStack(), items, LightTexture.FULL_BRIGHT, dummy,
                    0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
            return items.finish();
        } catch (RuntimeException exception) {
            Edenpower.LOGGER.warn("[裂魄分影] 无法记录保底手持物品，保留身体虚影。", exception);
            return SoulSplitItemMesh.EMPTY;
        }
    }

    /**
     * 每只手独立按使用动画映射手臂姿态。
     */
    private static HumanoidModel.ArmPose armPose(Player player, InteractionHand hand) {
        ItemStack item = player.getItemInHand(hand);
        // Empty hand gives EMPTY. A held item that is not being used in this hand gives ITEM.
        // Otherwise the item's use animation picks the pose, and unlisted animations also fall
        // back to ITEM.
        if (item.isEmpty()) return HumanoidModel.ArmPose.EMPTY;
        if (!player.isUsingItem() || player.getUsedItemHand() != hand) return HumanoidModel.ArmPose.ITEM;
        return switch (item.getUseAnimation()) {
            case BOW -> HumanoidModel.ArmPose.BOW_AND_ARROW;
            case CROSSBOW -> HumanoidModel.ArmPose.CROSSBOW_CHARGE;
            case SPEAR -> HumanoidModel.ArmPose.THROW_SPEAR;
            case BRUSH -> HumanoidModel.ArmPose.BRUSH;
            case BLOCK -> HumanoidModel.ArmPose.BLOCK;
            case SPYGLASS -> HumanoidModel.ArmPose.SPYGLASS;
            case TOOT_HORN -> HumanoidModel.ArmPose.TOOT_HORN;
            default -> HumanoidModel.ArmPose.ITEM;
        };
    }

    /**
     * 本机玩家存在未过期的分身时可召回。
     */
    public static boolean canRecall(String id) {
        bind();
        Minecraft mc = Minecraft.getInstance();
        // Recall is possible only while the local player's ghost exists and the current game tick
        // is still before its expiry.
        if (!"soul_split".equals(id) || mc.player == null || bound == null) return false;
        Ghost ghost = GHOSTS.get(mc.player.getUUID());
        return ghost != null && bound.getGameTime() < ghost.expires();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        bind();
        if (bound != null) {
            // Both maps are pruned every client tick, so entries never outlive their expiry for
            // long even when nothing is drawn.
            GHOSTS.values().removeIf(ghost -> bound.getGameTime() >= ghost.expires());
            AFTERIMAGES.values().removeIf(ghost -> bound.getGameTime() >= ghost.expires());
            if (pending != null && bound.getGameTime() >= pending.expires()) pending = null;
        }
    }

    public static void collect(RenderLevelStageEvent event) {
        // Draws once per frame, only in the main view at the AFTER_PARTICLES stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || !WorldEffectRenderer.isMainView(event)) return;
        bind();
        if (bound == null || WorldEffectRenderer.worldQueue(event, SOURCE) == null
                || GHOSTS.isEmpty() && AFTERIMAGES.isEmpty()) return;
        // Adding the partial tick makes fading and the expiry cutoff smooth between ticks.
        double now = bound.getGameTime() + (double) event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        EffectPass.drawModels(event, buffers -> emitAll(event.getPoseStack(), buffers, camera, now));
    }

    static void emitAll(PoseStack stack, MultiBufferSource buffers, Vec3 camera, double now) {
        for (Ghost ghost : GHOSTS.values()) emitSample(ghost, false, stack, buffers, camera, now);
        for (Ghost ghost : AFTERIMAGES.values()) emitSample(ghost, true, stack, buffers, camera, now);
    }

    private static void emitSample(
            Ghost ghost,
            boolean afterimage,
            PoseStack stack,
            MultiBufferSource buffers,
            Vec3 camera,
            double now
    ) {
        Integer color = sample(ghost, afterimage, camera, now);
        if (color != null) emit(ghost, stack, buffers, camera, color);
    }

    /**
     * 返回带透明度的颜色；已过期或距离过远时返回 null。
     */
    static Integer sample(Ghost ghost, boolean afterimage, Vec3 camera, double now) {
        // Squared distance is compared against 96 × 96 = 9216, which culls anything more than 96
        // blocks from the camera.
        if (now >= ghost.expires() || ghost.state().position().distanceToSqr(camera) > 96 * 96) {
            return null;
        }
        double remaining = ghost.expires() - now;
        int alpha = afterimage
                ? PhasingAfterimage.alpha(remaining)
                : (int) (110.0 * Math.min(1.0, remaining / 10.0));
        // The alpha goes into the top byte and is combined with a fixed RGB value.
        return (alpha << 24) | 0x00a2c9ef;
    }

    static void emit(
            Ghost ghost,
            PoseStack stack,
            MultiBufferSource buffers,
            Vec3 camera,
            int color
    ) {
        SSoulSplitPayload state = ghost.state();
        // The pop sits in finally, so the shared pose stack stays balanced even if a render call
        // throws.
        stack.pushPose();
        try {
            Vec3 p = state.position();
            // Translation is camera-relative, which is the space the level stage renders in.
            stack.translate(p.x - camera.x, p.y - camera.y, p.z - camera.z);
            stack.scale(state.scale(), state.scale(), state.scale());
            VertexConsumer vertices = buffers.getBuffer(RenderType.entityTranslucent(ghost.skin()));
            // Captured meshes need only the yaw rotation. Rebuilt models take a 180-degree offset
            // plus the scale and flip below, and are laid flat for the swimming and fall-flying
            // poses.
            if (ghost.mesh() != null) {
                stack.mulPose(Axis.YP.rotationDegrees(-state.yaw()));
                ghost.mesh().render(stack, vertices, color);
            } else {
                stack.mulPose(Axis.YP.rotationDegrees(180 - state.yaw()));
                if (state.pose() == Pose.SWIMMING || state.pose() == Pose.FALL_FLYING) {
                    stack.translate(0, 0.35, 0);
                    stack.mulPose(Axis.XP.rotationDegrees(-90));
                }
                stack.scale(-0.9375F, -0.9375F, 0.9375F);
                stack.translate(0.0, -1.501, 0.0);
                ghost.model().renderToBuffer(
                        stack, vertices, LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY, color);
            }
            // Held items are drawn in the same transformed space for both branches.
            ghost.items().render(stack, buffers, color);
        } finally {
            stack.popPose();
        }
    }

    /**
     * 清空全部缓存的分身、残影与待用姿态。
     */
    public static void clear() {
        // Unsetting bound means the next bind rebinds to whichever level is current.
        GHOSTS.clear();
        AFTERIMAGES.clear();
        pending = null;
        bound = null;
    }
}
