/*
 * Draws a cached mob of a given entity type inside a square GUI slot, spinning on a shared clock.
 * Callers advance the clock with beginFrame, then call the card or tooltip entry points, which
 * both go through render. render fetches or creates the mob for the current client level, resets
 * its pose, sizes it from its bounding box, and drives the entity render dispatcher under a pushed
 * pose and saved GL state. All state is static and shared by every preview: the entity cache, the
 * animation clock, the yaw and the pause flag. clearCache wipes all of it, and it also runs
 * automatically when the client level changes.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.VillagerDataHolder;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.GlStateBackup;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * 在 GUI 槽位方形内渲染实体类型的预览模型。
 */
public final class EntityPreviewRenderer {

    /** 预览自动旋转的角速度（度/秒）。 */
    private static final float ROT_DEG_PER_SECOND = 16.5f;
    /** 单帧推进时间上限（秒）。 */
    private static final double MAX_FRAME_SECONDS = 1.0 / 8.0;

    /** 卡片上实体的填充比例（相对槽位边长）。 */
    private static final float CARD_FILL = 0.80f;
    /** tooltip 预览的填充比例。 */
    private static final float TOOLTIP_FILL = 0.95f;

    /** 末影龙的填充比例，低于普通实体以留出边距。 */
    private static final float DRAGON_MODEL_FILL = 0.62f;

    /** 末影龙用于缩放的等效尺寸，代替包围盒。 */
    private static final float DRAGON_MODEL_EFFECTIVE_DIM = 8.8f;

    /** 末影龙的固定俯仰角（度）。 */
    private static final float DRAGON_MODEL_PITCH_DEG = 11.0f;

    /** 鱼模型绕 X 轴的转角（度）。 */
    private static final float FISH_MODEL_PITCH_DEG = 90.0f;

    /** 鱼模型再绕 Y 轴转向侧面的角度（度）。 */
    private static final float FISH_MODEL_SIDE_YAW_DEG = 90.0f;

    /** 缓存的预览实体数量上限。 */
    private static final int MAX_DISPLAY_ENTITY_COUNT = 64;

    /** 预览渲染所用的 GUI 深度。 */
    public static final float PREVIEW_Z = 1050.0f;
    public static final float TOOLTIP_LIFT_Z = 800.0f;
    public static final float CARD_FRONT_Z = 1060.0f;

    /**
     * 按实体类型缓存的预览实体，按访问顺序淘汰最久未用的项。
     */
    private static final Map<EntityType<?>, Mob> DISPLAY_ENTITY_CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<EntityType<?>, Mob> eldest) {
            // Eviction follows access order because get and put both refresh an entry; when a put
            // makes the size 65, the least recently used mob is discarded and its entry dropped.
            if (size() <= MAX_DISPLAY_ENTITY_COUNT) {
                return false;
            }
            discardQuietly(eldest.getValue());
            return true;
        }
    };

    /**
     * 基础姿态：绕 Z 轴 180°，再绕 Y 轴 180°。
     */
    private static final Quaternionf BASE_ROTATION =
        new Quaternionf().rotateZ((float) Math.PI).rotateY((float) Math.toRadians(180.0));

    /** 复用的临时四元数，避免每帧分配。 */
    private static final Quaternionf SCRATCH_ROTATION = new Quaternionf();

    /** 渲染前后用于备份与恢复 GL 状态。 */
    private static final GlStateBackup GL_STATE_BACKUP = new GlStateBackup();

    /** 缓存所属的客户端世界；世界切换时清空缓存。 */
    @Nullable
    private static ClientLevel cacheLevel;

    /**
     * 共享动画时钟（游戏刻），由 {@link #beginFrame} 推进。
     */
    private static double animTicks;

    /** 动画时钟的小数部分，作为渲染的 partialTick。 */
    private static float animPartialTick;

    /** 累积偏航角（度）。 */
    private static double yawDegrees;

    /** 归一化到 [-180°, 180°) 的渲染偏航角。 */
    private static float renderYawDegrees;

    /** 是否暂停自动旋转；动画时钟不受影响。 */
    private static boolean rotationPaused;

    /**
     * 在 {@code (slotX, slotY, slotSize)} 方形内渲染卡片预览。
     *
     * @param graphics 每帧渲染上下文
     * @param type     要预览的类型
     * @param slotX    槽位左上角 X（GUI 坐标）
     * @param slotY    槽位左上角 Y（GUI 坐标）
     * @param slotSize 槽位边长（像素）
     * @return 已渲染时为 true；无世界、无法创建实体或渲染出错时为 false
     */
    public static boolean renderCardPortrait(
        GuiGraphics graphics, @Nullable EntityType<?> type, int slotX, int slotY, int slotSize
    ) {
        // Delegates with a user scale of 1, which is the plain card size.
        return renderCardPortrait(graphics, type, slotX, slotY, slotSize, 1.0f);
    }

    /**
     * 以用户缩放系数渲染卡片预览。
     *
     * @param userScale 用户缩放系数（1 = 不变）
     */
    public static boolean renderCardPortrait(
        GuiGraphics graphics, @Nullable EntityType<?> type, int slotX, int slotY, int slotSize, float userScale
    ) {
        return render(graphics, type, slotX, slotY, slotSize, CARD_FILL, userScale);
    }

    /**
     * 以 tooltip 填充比例渲染预览。
     */
    public static boolean renderTooltipPortrait(
        GuiGraphics graphics, @Nullable EntityType<?> type, int slotX, int slotY, int slotSize
    ) {
        // Tooltips use the larger fill ratio and always ignore any per-type user scale.
        return render(graphics, type, slotX, slotY, slotSize, TOOLTIP_FILL, 1.0f);
    }

    /** 切换自动旋转的暂停状态。 */
    public static void toggleRotationPaused() {
        rotationPaused = !rotationPaused;
    }

    /** 自动旋转是否已暂停。 */
    public static boolean isRotationPaused() {
        return rotationPaused;
    }

    /**
     * 按本帧的游戏时间增量推进动画时钟和偏航角；没有世界或时间未推进时不做任何事。
     */
    public static void beginFrame(@Nullable DeltaTracker deltaTracker) {
        // Without a delta tracker or a loaded level, the clock and the yaw stay where they are.
        if (deltaTracker == null || Minecraft.getInstance().level == null) return;
        float deltaTicks = deltaTracker.getGameTimeDeltaTicks();
        // Written as a negated comparison so that NaN deltas are rejected along with zero and
        // negative ones.
        if (!(deltaTicks > 0f)) return;

        // 限制单帧推进量，避免长时间卡顿后跳变。
        double seconds = Math.min(MAX_FRAME_SECONDS, deltaTicks / 20.0);
        // Example: one tick gives seconds = 0.05 and adds 1 tick, while a 10-tick stall is capped
        // at 0.125 s and adds only 2.5 ticks.
        animTicks += seconds * 20.0;
        // 定期取模，防止时钟无限增长。
        if (animTicks > 1_000_000D) animTicks %= 1000D;
        animPartialTick = (float) (animTicks - Math.floor(animTicks));

        if (!rotationPaused) {
            // At 16.5° per second, one tick adds 0.825°, so a full turn takes about 21.8 seconds.
            yawDegrees += seconds * ROT_DEG_PER_SECOND;
            // Reducing by a multiple of 360 leaves the direction unchanged, so the wrap is
            // invisible.
            if (yawDegrees > 360_000.0) yawDegrees %= 360.0;
        }

        // render reads only this wrapped value, never yawDegrees itself.
        renderYawDegrees = wrapDegrees((float) yawDegrees);
    }

    /** 丢弃缓存实体，并重置动画与旋转状态。 */
    public static void clearCache() {
        // Each cached mob is discarded before the map is emptied.
        DISPLAY_ENTITY_CACHE.forEach((type, entity) -> discardQuietly(entity));
        DISPLAY_ENTITY_CACHE.clear();
        // Nulling the level makes the next getOrCreateEntity treat whatever level it gets as a new
        // one.
        cacheLevel = null;

        animTicks = 0D;
        animPartialTick = 0f;

        yawDegrees = 0.0;
        renderYawDegrees = 0f;
        rotationPaused = false;
    }

    // ==================== Rendering Core ====================

    private static boolean render(GuiGraphics graphics, @Nullable EntityType<?> type, int slotX, int slotY, int slotSize, float fillRatio, float userScale) {
        // Slots of two pixels or less are rejected before any scale is computed.
        if (graphics == null || type == null || slotSize <= 2) return false;
        // 无效缩放直接放弃渲染，避免把 0/NaN 写进渲染矩阵。
        if (!Float.isFinite(userScale) || userScale <= 0f) return false;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return false;

        // If the level changed since the last call, this may clear the whole cache and reset the
        // clock and yaw first.
        Mob mob = getOrCreateEntity(level, type);
        if (mob == null) return false;

        boolean isEnderDragon = type == EntityType.ENDER_DRAGON;
        boolean isUprightFish = isUprightFish(type);

        // The larger of width and height is fitted to the slot. A near-zero box falls back to 1
        // block so the scale stays finite.
        float width = mob.getBbWidth();
        float height = mob.getBbHeight();
        float body = Math.max(width, height);
        if (body < 0.01f) body = 1.0f;

        float scale;
        float yOffset;

        if (isEnderDragon) {
            // 末影龙按固定等效尺寸缩放，不用包围盒。
            scale = slotSize * DRAGON_MODEL_FILL / DRAGON_MODEL_EFFECTIVE_DIM;
            // Uses 38% of the height instead of half, so the dragon is not placed around its box
            // midpoint.
            yOffset = -height * 0.38f;
        } else {
            // Example: a 32-pixel slot with the card fill of 0.80 and a 2-block-tall mob gives 32
            // × 0.80 / 2 = 12.8 pixels per block; the dragon instead gets 32 × 0.62 / 8.8 ≈ 2.25.
            scale = slotSize * fillRatio / body;
            // 把模型中心对准槽位中心。
            yOffset = -height * 0.5f;
        }
        // User scale is applied after the fit, so values above 1 can make the model overflow the
        // slot.
        scale *= userScale;

        float renderX = slotX + slotSize * 0.5f;
        float renderY = slotY + slotSize * 0.5f;

        // Only the dragon's own yaw follows the spin. Other mobs face 0, and their spin is applied
        // to the pose matrix instead.
        prepareMob(mob, isEnderDragon ? renderYawDegrees : 0.0f);

        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        // Shadows are off only for this draw; the finally block turns them back on even if
        // rendering throws.
        dispatcher.setRenderShadow(false);
        // 备份 GL 状态，渲染结束后恢复。
        RenderSystem.backupGlState(GL_STATE_BACKUP);
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(renderX, renderY, PREVIEW_Z);
            // X is negated to mirror the model, while Y and Z use the same positive factor.
            graphics.pose().scale(-scale, scale, scale);
            graphics.pose().mulPose(BASE_ROTATION);
            // The dragon turns by +yaw and then tilts by a fixed pitch, whereas the other branches
            // turn by -yaw. The rotations compose in order, each acting in the frame left by the
            // ones before it.
            if (isEnderDragon) {
                graphics.pose().mulPose(SCRATCH_ROTATION.identity().rotateY((float) Math.toRadians(renderYawDegrees)));
                graphics.pose().mulPose(SCRATCH_ROTATION.identity().rotateX((float) Math.toRadians(DRAGON_MODEL_PITCH_DEG)));
            } else if (isUprightFish) {
                // 鱼模型先绕 X 轴转正，再绕 Y 轴转向侧面。
                graphics.pose().mulPose(SCRATCH_ROTATION.identity().rotateY((float) Math.toRadians(-renderYawDegrees)));
                // The spin is multiplied in first, so it is outermost and turns the uprighted,
                // side-facing fish about the same axis as the other mobs.
                graphics.pose().mulPose(SCRATCH_ROTATION.identity().rotateX((float) Math.toRadians(FISH_MODEL_PITCH_DEG)));
                graphics.pose().mulPose(SCRATCH_ROTATION.identity().rotateY((float) Math.toRadians(FISH_MODEL_SIDE_YAW_DEG)));
            } else {
                graphics.pose().mulPose(SCRATCH_ROTATION.identity().rotateY((float) Math.toRadians(-renderYawDegrees)));
            }
            // Depth test and blending are enabled here; restoreGlState in the finally block puts
            // back the earlier state.
            RenderSystem.enableDepthTest();
            RenderSystem.enableBlend();

            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            // Passes yOffset as the render position and the clock's fractional part as the partial
            // tick; the constant light argument means the level's lighting is not sampled.
            dispatcher.render(mob, 0.0, yOffset, 0.0, 0f, animPartialTick, graphics.pose(), buffers, 0xF000F0);
            // Flushes the batched geometry now, while this pose and this GL state are still in
            // effect.
            buffers.endBatch();
            return true;
        } catch (RuntimeException | Error ignored) {
            return false;
        } finally {
            // 恢复渲染前的 GL 状态。
            RenderSystem.restoreGlState(GL_STATE_BACKUP);
            // Pops the pose pushed before the try, so it stays balanced on every path.
            graphics.pose().popPose();
            dispatcher.setRenderShadow(true);
        }
    }

    /** 每次渲染前重置朝向与运动状态，使缓存实体总从同一姿态开始。 */
    private static void prepareMob(Mob mob, float yawDegrees) {
        // Current and previous rotations are both set, so interpolating with the partial tick
        // produces no visible turn.
        mob.setYRot(yawDegrees);
        mob.yRotO = yawDegrees;
        mob.setXRot(0f);
        mob.xRotO = 0f;
        mob.yBodyRot = yawDegrees;
        mob.yBodyRotO = yawDegrees;
        mob.yHeadRot = yawDegrees;
        mob.yHeadRotO = yawDegrees;
        // These are reset on each render because the cached mob persists between calls.
        mob.setDeltaMovement(Vec3.ZERO);
        mob.setNoGravity(true);
        mob.setOnGround(true);
        // tickCount 跟随共享动画时钟。
        mob.tickCount = (int) Math.floor(animTicks);
    }

    /** 取得或创建该类型的预览实体；非 Mob 类型返回 null。 */
    @Nullable
    private static Mob getOrCreateEntity(ClientLevel level, EntityType<?> type) {
        // A level change, including the first call while cacheLevel is null, discards every cached
        // mob and resets the clock and yaw.
        if (level != cacheLevel) {
            clearCache();
            cacheLevel = level;
        }

        Mob cached = DISPLAY_ENTITY_CACHE.get(type);
        // A cached mob that has been removed is recreated, and its entry is overwritten.
        if (cached != null && !cached.isRemoved()) return cached;

        Entity entity = null;
        try {
            entity = type.create(level);
            // Types that create nothing or a non-Mob are never cached, so they are attempted again
            // and return null on every call.
            if (!(entity instanceof Mob mob)) {
                discardQuietly(entity);
                return null;
            }
            // 关闭 AI，预览实体不执行行为逻辑。
            mob.setNoAi(true);
            freezeVillagerAppearance(type, mob);
            // Every preview mob is given the same id, 0.
            mob.setId(0);
            mob.setOnGround(true);
            mob.fallDistance = 0f;
            mob.tickCount = 0;
            // This put may evict the least recently used entry through removeEldestEntry.
            DISPLAY_ENTITY_CACHE.put(type, mob);
            return mob;
        } catch (Throwable ignored) {
            discardQuietly(entity);
            return null;
        }
    }

    /** 按类型固定村民职业，使预览外观稳定。 */
    private static void freezeVillagerAppearance(EntityType<?> type, Mob mob) {
        if (!(mob instanceof VillagerDataHolder villager)) {
            return;
        }
        VillagerProfession[] professions = VillagerProfessions.VALUES;
        // String hashes are deterministic, so a given type always maps to the same one of the 13
        // professions; floorMod keeps negative hashes in range.
        int index = Math.floorMod(type.getDescriptionId().hashCode(), professions.length);
        villager.setVillagerData(villager.getVillagerData().setProfession(professions[index]));
    }

    private static final class VillagerProfessions {
        private static final VillagerProfession[] VALUES = {
            VillagerProfession.ARMORER,
            VillagerProfession.BUTCHER,
            VillagerProfession.CARTOGRAPHER,
            VillagerProfession.CLERIC,
            VillagerProfession.FARMER,
            VillagerProfession.FISHERMAN,
            VillagerProfession.FLETCHER,
            VillagerProfession.LEATHERWORKER,
            VillagerProfession.LIBRARIAN,
            VillagerProfession.MASON,
            VillagerProfession.SHEPHERD,
            VillagerProfession.TOOLSMITH,
            VillagerProfession.WEAPONSMITH
        };
    }

    private static boolean isUprightFish(EntityType<?> type) {
        return type == EntityType.COD || type == EntityType.SALMON || type == EntityType.TROPICAL_FISH;
    }

    /**
     * Returns a value in [-180, 180). For example, 190 gives -170, 540 gives -180 and -190 gives
     * 170.
     */
    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360f;
        if (wrapped >= 180f) wrapped -= 360f;
        if (wrapped < -180f) wrapped += 360f;
        return wrapped;
    }

    /** 丢弃实体，并吞掉可能抛出的异常。 */
    private static void discardQuietly(@Nullable Entity entity) {
        if (entity == null) return;
        // Anything thrown by discard is ignored, so cache cleanup never interrupts clearing or
        // eviction.
        try { entity.discard(); } catch (Throwable ignored) {}
    }

    private EntityPreviewRenderer() {}
}
