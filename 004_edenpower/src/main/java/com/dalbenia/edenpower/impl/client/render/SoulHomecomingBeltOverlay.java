/*
 * Draws the belt's radial selection wheel each frame, building all geometry in disc units and
 * converting them to GUI coordinates through one scaled pose centred on the screen. render
 * advances the fade and stops when the wheel is hidden and not in a transition, when there is no
 * player, or when there are no slots. Otherwise it passes the mouse position, in disc units, to
 * SoulHomecomingBeltClient.updateHover and then draws three layers in order: the disc, the
 * per-slot entries and the centre hint. The disc's slices, seams and selection outline are pushed
 * as quads into the gui buffer and flushed together, and the item icons and text are drawn on top
 * of them. Slots 0, 1 and 2 have fixed icons and translation keys, and every other index falls
 * back to the manual-point variant.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.BeltDiskManager;
import com.dalbenia.edenpower.impl.client.SoulHomecomingBeltClient;
import com.dalbenia.edenpower.impl.client.SoulHomecomingClientCache;
import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingBox;
import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingPoint;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;

import java.util.Objects;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

// 灵魂归途腰带的转盘 UI：按槽位画扇形胶囊（死亡点/出生点/最后纪录点三个自动点位，其余为手动点位），
// 扇区间以细白线分隔，指向的扇区高亮并画内圈描边。维度图标只作为低透明度标记。未解锁槽位显示「锁」图标。
//
// 状态与更新逻辑由 {@link SoulHomecomingBeltClient} 持有，此类只负责绘制。
public class SoulHomecomingBeltOverlay extends AbstractWheelOverlay {

    /**
     * The fourth component is multiplied by the wheel's fade alpha in drawDisc, so 0.6 is the most
     * opaque an idle slice ever gets.
     */
    private static final float[] SLICE_IDLE = {0.3f, 0.3f, 0.3f, 0.6f}; // 静止扇形的 RGBA 颜色
    private static final float[] SLICE_HOT = {0.7f, 0.4f, 0.45f, 0.7f}; // 指向扇形的 RGBA 颜色
    /**
     * Packed ARGB. It is unpacked into float channels by rgba before being passed to drawTorus.
     */
    private static final int SELECT_LINE = 0xFFF2D98A;              // 选中扇区内圈描边
    private static final int CENTER_BG = 0x66000000;
    private static final int CENTER_MAIN = 0xFFFFD066;
    private static final int CENTER_OFF = 0xFF7FE0C0;
    private static final int CENTER_DIM = 0xFFB9B9B9;
    /** 中心文字的最大可用宽度。 */
    private static final float CENTER_TEXT_MAX_WIDTH = 100f;
    // 扇区分隔线（细白线，独立于胶囊圆弧）。
    private static final float[] DIVIDER_COLOR = {1f, 1f, 1f}; // 扇区缝颜色（白）
    /**
     * Measured in disc units, not degrees. addRadialQuad turns it into an angle for each radius so
     * the seam keeps the same width along its length.
     */
    private static final float DIVIDER_THICKNESS = 0.35f;      // 扇区缝线条粗细

    /** 扇区缝沿半径方向的分段步长。 */
    private static final float DIVIDER_STEP = 1f;
    /** 分隔线整体透明度（盘整体不透明度另乘一次）。 */
    private static final float DIVIDER_ALPHA = 0.75f;
    /** 分隔线明度峰值所在的径向位置（0=内端，1=外端）。 */
    private static final float DIVIDER_PEAK = 0.25f;
    /** 外圈开始渐隐的半径。 */
    private static final float OUTER_FADE_FROM = 72f;
    /** 渐变光环带的分段步长。 */
    private static final float FADE_STEP = 2f;
    /** 未解锁槽位使用的原版「锁」贴图。 */
    private static final ResourceLocation LOCK_SPRITE =
            ResourceLocation.withDefaultNamespace("container/cartography_table/locked");
    /** 该 sprite 的绘制尺寸（12x17，非方形）。 */
    private static final int LOCK_WIDTH = 12;
    private static final int LOCK_HEIGHT = 17;
    /** 四类槽位图标；维度图标只作轻量徽标。 */
    private static final ItemStack DEATH_ICON = new ItemStack(Items.SKELETON_SKULL); // 死亡点：头骨
    private static final ItemStack SPAWN_ICON = new ItemStack(Items.RED_BED); // 出生点：床
    private static final ItemStack LAST_ICON = new ItemStack(Items.ENDER_PEARL); // 最后纪录点：末影珍珠
    private static final ItemStack MANUAL_ICON = new ItemStack(Items.LODESTONE); // 手动点位：磁石
    /**
     * Also sets the width of the cooldown cover and the bound used to scale the cooldown text.
     */
    private static final int ICON_SIZE = 16;                                  // 图标绘制边长
    private static final ItemStack OVERWORLD_ICON = new ItemStack(Items.GRASS_BLOCK);
    private static final ItemStack NETHER_ICON = new ItemStack(Items.NETHERRACK);
    private static final ItemStack END_ICON = new ItemStack(Items.END_STONE);
    /**
     * The dimension badge is drawn 4 units right of and below the slot icon's corner, and before
     * the icon, so the icon covers part of it.
     */
    private static final int DIMENSION_ICON_OFFSET = 4;
    private static final float DIMENSION_ICON_ALPHA = 0.5f;

    // 冷却蒙版：条形纯色蒙版 + 文字，放到 z=200 前景层。
    private static final int COOLDOWN_COVER = 0xB0000000; // 冷却填充（半透明黑）
    private static final int COOLDOWN_TEXT = 0xFFFFFFFF;  // 冷却文字白色
    private static final float COOLDOWN_TEXT_MAX_SCALE = 0.6f;
    /**
     * Pushing the cooldown layer forward in z keeps the cover and its text in front of the item
     * icons drawn earlier in the same slot.
     */
    private static final float COOLDOWN_LAYER_Z = 200f;

    /**
     * Runs every frame. The fade must be advanced even while the wheel is hidden so that fading
     * out can finish.
     */
    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        // 无论转盘是否显示，都先推进淡入/淡出 alpha。
        SoulHomecomingBeltClient.updateFade(deltaTracker);
        // 切换过渡期间即使转盘不可见也继续绘制。
        boolean hasLingeringOverlay = BeltDiskManager.inTransition(-1);
        if (!SoulHomecomingBeltClient.isVisible() && !hasLingeringOverlay) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        int slots = SoulHomecomingBeltClient.visibleSlots();
        // drawDisc divides 360 by the slot count, so an empty wheel has to stop here.
        if (slots <= 0) return;

        Window window = minecraft.getWindow();
        // 几何都建在「盘面单位」上：每单位 unitPixels 个真实像素，poseScale 把它换算到当前 GUI 坐标。
        float unit = SoulHomecomingBeltClient.unitPixels();
        // Example: unit 2, a 1920-pixel screen and guiWidth 960 give 2 × 960 / 1920 = 1, so one
        // disc unit equals one GUI unit. The max(1) guards against a zero-width window.
        float poseScale = (float) ((double) unit * graphics.guiWidth() / Math.max(1, window.getScreenWidth()));
        // 悬停判定用盘面单位的盘心与鼠标坐标。
        float panelPivotX = (float) (window.getScreenWidth() / (2.0 * unit));
        float panelPivotY = (float) (window.getScreenHeight() / (2.0 * unit));
        float slide = BeltDiskManager.transitionOffset(-1);

        double guiMouseX = minecraft.mouseHandler.xpos() / unit;
        double guiMouseY = minecraft.mouseHandler.ypos() / unit;

        // The pivot is shifted by slide so hit-testing follows the disc while it slides. This call
        // has to run before hoveredSlot is read and before drawDisc queries hoverGrow.
        SoulHomecomingBeltClient.updateHover(guiMouseX, guiMouseY, panelPivotX + slide, panelPivotY);

        Font font = minecraft.font;
        float alpha = BeltDiskManager.transitionAlpha(-1, SoulHomecomingBeltClient.alpha());

        int hovered = SoulHomecomingBeltClient.hoveredSlot();
        // 以屏幕中心为原点，按 poseScale 缩放后用盘面单位绘制。
        graphics.pose().pushPose();
        // The slide is translated after scaling, so it is in disc units, which matches the pivot
        // offset given to updateHover.
        graphics.pose().translate(graphics.guiWidth() / 2.0f, graphics.guiHeight() / 2.0f, 0);
        graphics.pose().scale(poseScale, poseScale, 1f);
        // 切换过渡时整盘水平滑动。
        graphics.pose().translate(slide, 0, 0);
        // Draw order sets the layering: slices first, then icons over them, then the centre text
        // last.
        drawDisc(graphics, slots, hovered, alpha);
        // 每格：图标 + 冷却蒙版。
        for (int i = 0; i < slots; i++) drawEntry(graphics, font, i, slots, alpha);
        drawCenterHint(graphics, font, hovered, alpha);
        graphics.pose().popPose();
    }

    /**
     * Every slice, seam and outline quad goes into the same gui buffer. The flush at the end
     * submits them before any item or sprite rendering starts.
     */
    private void drawDisc(GuiGraphics graphics, int slots, int hoveredSlot, float alpha) {
        VertexConsumer buffer = graphics.bufferSource().getBuffer(RenderType.gui());
        Matrix4f matrix = graphics.pose().last().pose();

        float angleSize = 360f / slots;
        // With the default outer radius of 100, each slice is solid from radius 40 to 72 and fades
        // out over the last 28 units.
        float fadeSpan = 28f;
        for (int slot = 0; slot < slots; slot++) {
            // hoverGrow pushes the slice's outer edge outward. The fade band moves with it because
            // it starts at outerRadius − fadeSpan.
            float outerRadius = 100f + SoulHomecomingBeltClient.hoverGrow(slot);
            float[] base = slot == hoveredSlot ? SLICE_HOT : SLICE_IDLE;
            // 外圈最后 fadeSpan 的环带渐隐。
            drawFadedTorus(buffer, matrix, SoulHomecomingBeltClient.sliceStartDegrees(slot, slots), angleSize, 40f,
                    outerRadius, outerRadius - fadeSpan, base[0], base[1], base[2], base[3] * alpha);
        }

        // 扇区缝：压在所有扇区之上、选中线之下。
        for (int slot = 0; slot < slots; slot++) {
            // Each seam is drawn at a slice's start angle, so n slots give n seams, the last of
            // which closes the circle.
            float borderAngle = SoulHomecomingBeltClient.wrapDegrees(SoulHomecomingBeltClient.sliceStartDegrees(slot, slots));
            drawSliceDivider(buffer, matrix, borderAngle, alpha);
        }

        // 选中扇区：在内圈画一道描边。
        if (hoveredSlot >= 0 && SoulHomecomingBeltClient.hoveredInsideDisc()) {
            float innerRadius = 40f;
            float start = SoulHomecomingBeltClient.sliceStartDegrees(hoveredSlot, slots);
            int selectColor = GuiRenderUtil.withAlpha(SELECT_LINE, alpha);
            // A 3-unit band centred on the inner radius, from 38.5 to 41.5.
            drawTorus(buffer, matrix, start, angleSize, innerRadius - 1.5f, innerRadius + 1.5f, rgba(selectColor));
        }

        graphics.flush();
    }

    /**
     * 画一段圆环弧：从 {@code startDegrees} 起跨 {@code sweepDegrees}，内外半径 {@code innerR}~{@code outerR}，
     * RGBA(0..1)。每个分段输出一个四边形。
     */
    private static void drawTorus(VertexConsumer buffer, Matrix4f matrix,
                                   float startDegrees, float sweepDegrees, float innerR, float outerR,
                                   float red, float green, float blue, float alpha) {
        // Uses about 300 quads per full turn. For example, 8 slots give 45° sweeps and round(37.5)
        // = 38 quads. The max(1) keeps very small sweeps visible.
        int steps = Math.max(1, Math.round(300f * sweepDegrees / 360f));
        ArcSamples arc = ArcSamples.get(startDegrees, sweepDegrees, steps);
        // Each quad is emitted as outer(step), inner(step), inner(step+1), outer(step+1), so
        // neighbouring quads share their edges.
        for (int step = 0; step < steps; step++) {
            buffer.addVertex(matrix, arc.x(step, outerR), arc.y(step, outerR), 0f).setColor(red, green, blue, alpha);
            buffer.addVertex(matrix, arc.x(step, innerR), arc.y(step, innerR), 0f).setColor(red, green, blue, alpha);
            buffer.addVertex(matrix, arc.x(step + 1, innerR), arc.y(step + 1, innerR), 0f).setColor(red, green, blue, alpha);
            buffer.addVertex(matrix, arc.x(step + 1, outerR), arc.y(step + 1, outerR), 0f).setColor(red, green, blue, alpha);
        }
    }

    /**
     * 沿半径方向渐变的圆环弧：{@code fadeFromR} 以内实心，之后用多段同心小环按平滑曲线渐隐到外端 0。
     * 透明度过低的段不绘制。
     */
    private static void drawFadedTorus(VertexConsumer buffer, Matrix4f matrix,
                                        float startDegrees, float sweepDegrees, float innerR, float outerR, float fadeFromR,
                                        float red, float green, float blue, float radialAlpha) {
        // Clamps the solid edge into [innerR, outerR]. If fadeFromR is below innerR, no solid part
        // is drawn and the whole arc fades.
        float opaqueOuterR = Math.max(innerR, Math.min(fadeFromR, outerR));
        if (opaqueOuterR > innerR) {
            drawTorus(buffer, matrix, startDegrees, sweepDegrees, innerR, opaqueOuterR, red, green, blue, radialAlpha);
        }
        float lift = outerR - opaqueOuterR;
        if (lift <= 0f) return;
        // Example: outerR 100 and fadeFromR 72 give lift 28 and round(28 / 2) = 14 rings, each 2
        // units wide.
        int steps = Math.max(1, Math.round(lift / FADE_STEP));
        for (int step = 0; step < steps; step++) {
            float stepInner = opaqueOuterR + lift * step / steps;
            float stepOuter = opaqueOuterR + lift * (step + 1) / steps;
            float mid = (stepInner + stepOuter) * 0.5f;
            // Example: the first ring's midpoint is 73, so progress is 1/28 ≈ 0.036 and outerFade
            // ≈ 0.996, which leaves it nearly fully opaque.
            float cellAlpha = radialAlpha * outerFade(mid, fadeFromR, outerR); // 按段中点半径算透明度，由实心端渐隐到外端 0
            // Rings that would be almost invisible are skipped to save vertices.
            if (cellAlpha <= 0.002f) continue;
            drawTorus(buffer, matrix, startDegrees, sweepDegrees, stepInner, stepOuter, red, green, blue, cellAlpha);
        }
    }

    /** 外圈渐隐：半径 ≤ fadeFromR 完全不透明，随后平滑过渡到透明。 */
    private static float outerFade(float renderRadius, float fadeFromR, float outerR) {
        if (renderRadius <= fadeFromR) return 1f;
        if (renderRadius >= outerR) return 0f;
        float progress = (renderRadius - fadeFromR) / (outerR - fadeFromR);
        // One minus smoothstep (3p² − 2p³). At p = 0.5 this gives 0.5, and the curve is flat at
        // both ends, so there is no visible edge.
        return 1f - progress * progress * (3f - 2f * progress);
    }

    /**
     * Converts polar to cartesian coordinates. GUI y points down, so larger angles move clockwise
     * on screen.
     */
    private static void addVertex(VertexConsumer buffer, Matrix4f matrix, float radius, float degrees,
                                   float red, float green, float blue, float alpha) {
        double rad = Math.toRadians(degrees);
        float x = (float) (Math.cos(rad) * radius);
        float y = (float) (Math.sin(rad) * radius);
        buffer.addVertex(matrix, x, y, 0f).setColor(red, green, blue, alpha);
    }

    /**
     * Unpacks ARGB into RGBA floats. Example: 0xFFF2D98A gives about 0.949, 0.851, 0.541 and 1.0.
     */
    private static float[] rgba(int argb) {
        return new float[]{
                (argb >> 16 & 0xFF) / 255f,
                (argb >> 8 & 0xFF) / 255f,
                (argb & 0xFF) / 255f,
                (argb >>> 24 & 0xFF) / 255f
        };
    }

    private static void drawTorus(VertexConsumer buffer, Matrix4f matrix,
                                   float startDegrees, float sweepDegrees, float innerR, float outerR, float[] argb) {
        drawTorus(buffer, matrix, startDegrees, sweepDegrees, innerR, outerR, argb[0], argb[1], argb[2], argb[3]);
    }

    /**
     * 单条扇区缝：从内圈到外圈逐段画细径向线，透明度按 {@link #dividerFade} 变化。
     */
    private static void drawSliceDivider(VertexConsumer buffer, Matrix4f matrix,
                                          float degrees, float alpha) {
        float span = 60f;
        if (span <= 0f) return;
        // Walks from radius 40 to 100 in 1-unit cells, 60 in total, and stops the last cell at
        // 100.
        for (float radius = 40f; radius < 100f; radius += DIVIDER_STEP) {
            float radiusEnd = Math.min(100f, radius + DIVIDER_STEP);
            float radiusMid = (radius + radiusEnd) * 0.5f;
            // outward maps the cell's midpoint onto 0..1 across the 60-unit span. The first cell,
            // with midpoint 40.5, gives about 0.008.
            float outward = (radiusMid - 40f) / span;
            float fade = dividerFade(outward);
            float cellAlpha = alpha * DIVIDER_ALPHA * fade;
            if (cellAlpha <= 0.002f) continue;
            addRadialQuad(buffer, matrix, degrees, radius, radiusEnd, DIVIDER_THICKNESS, DIVIDER_COLOR[0], DIVIDER_COLOR[1], DIVIDER_COLOR[2], cellAlpha);
        }
    }

    /** 分隔线的径向明度曲线：{@code outward} ∈ [0,1]（0=内端，1=外端）；内端渐显、外端收口。 */
    private static float dividerFade(float outward) {
        if (outward <= 0f || outward >= 1f) return 0f;
        // Rises over the first quarter and falls over the remaining three. Example: outward 0.125
        // or 0.625 both give track 0.5, which smoothstep maps to 0.5.
        float track = outward <= DIVIDER_PEAK ? outward / DIVIDER_PEAK : (1f - outward) / (1f - DIVIDER_PEAK);
        return track * track * (3f - 2f * track);
    }

    /** 一条细径向线：角向中心 {@code degrees}、宽 {@code thickness}、径向 {@code rInner~rOuter}，RGBA(0..1) 四边形。 */
    private static void addRadialQuad(VertexConsumer buffer, Matrix4f matrix,
                                       float degrees, float rInner, float rOuter, float thickness,
                                       float red, float green, float blue, float alpha) {
        // Half the thickness divided by the radius gives the half-angle in radians. For 0.35 units
        // this is about 0.25° at radius 40 and 0.1° at radius 100. The max guards against a zero
        // radius.
        float halfInner = (float) Math.toDegrees(thickness * 0.5f / Math.max(0.001f, rInner));
        float halfOuter = (float) Math.toDegrees(thickness * 0.5f / Math.max(0.001f, rOuter));
        addVertex(buffer, matrix, rOuter, degrees - halfOuter, red, green, blue, alpha);
        addVertex(buffer, matrix, rInner, degrees - halfInner, red, green, blue, alpha);
        addVertex(buffer, matrix, rInner, degrees + halfInner, red, green, blue, alpha);
        addVertex(buffer, matrix, rOuter, degrees + halfOuter, red, green, blue, alpha);
    }

    /**
     * 每格：图标 + 冷却蒙版。以盘心为原点，图标中心落在半径 66 的圆上。
     */
    private void drawEntry(GuiGraphics graphics, Font font, int slotIndex, int slots, float alpha) {
        // A radius of 66 places the icons inside the solid band, which runs from 40 to 72.
        double rad = Math.toRadians(SoulHomecomingBeltClient.iconAngleDegrees(slotIndex, slots));
        float radius = 66f;
        float centerX = (float) (Math.cos(rad) * radius);
        float centerY = (float) (Math.sin(rad) * radius);
        // Converts the icon centre to a top-left corner rounded to whole units, because blits take
        // ints.
        int drawLeft = Math.round(centerX - ICON_SIZE / 2f);
        int drawTop = Math.round(centerY - ICON_SIZE / 2f);
        // 未解锁槽位只显示锁图标。
        if (!SoulHomecomingBeltClient.isUnlocked(slotIndex)) {
            // Blending has to be on for the tint alpha to take effect. The colour is reset to
            // white afterwards so later draws are not tinted.
            graphics.setColor(1f, 1f, 1f, alpha);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The +2 centres the 12-wide sprite inside the 16-wide icon cell.
            graphics.blitSprite(LOCK_SPRITE, drawLeft + 2, drawTop, LOCK_WIDTH, LOCK_HEIGHT);
            RenderSystem.disableBlend();
            graphics.setColor(1f, 1f, 1f, 1f);
            return;
        }
        SoulHomecomingPoint point = SoulHomecomingBeltClient.point(slotIndex);
        // An unlocked slot with no point shows nothing, not even its cooldown.
        if (point == null) return;

        // Slot 0 never gets a badge. Other slots get one only for the three vanilla dimensions.
        if (slotIndex != 0) {
            ItemStack dimensionIcon = dimensionIcon(point.dimension());
            if (dimensionIcon != null) {
                graphics.setColor(1f, 1f, 1f, alpha * DIMENSION_ICON_ALPHA);
                FadingItemRenderer.render(graphics, dimensionIcon, drawLeft + DIMENSION_ICON_OFFSET, drawTop + DIMENSION_ICON_OFFSET);
            }
        }
        ItemStack icon = iconFor(slotIndex);
        graphics.setColor(1f, 1f, 1f, alpha); // 图标跟随整盘不透明度
        FadingItemRenderer.render(graphics, icon, drawLeft, drawTop);
        // Resets the tint so the cooldown fill and later draws are unaffected.
        graphics.setColor(1f, 1f, 1f, 1f);
        int cooldownTicksLeft = SoulHomecomingBeltClient.cooldownTicksLeft(slotIndex);
        if (cooldownTicksLeft > 0) drawCooldownCover(graphics, font, slotIndex, drawLeft, drawTop, cooldownTicksLeft, alpha);
    }

    /**
     * 取该槽位的图标。
     */
    private static ItemStack iconFor(int slotIndex) {
        // Any index other than 0, 1 or 2, including negative ones, uses the manual icon.
        return switch (slotIndex) {
            case 0 -> DEATH_ICON;
            case 1 -> SPAWN_ICON;
            case 2 -> LAST_ICON;
            default -> MANUAL_ICON;
        };
    }

    /**
     * 取该槽位的标题翻译键。
     */
    private static String titleKey(int slotIndex) {
        return switch (slotIndex) {
            case 0 -> "gui.eden_power.soul_homecoming.death_title";
            case 1 -> "gui.eden_power.soul_homecoming.spawn_title";
            case 2 -> "gui.eden_power.soul_homecoming.last_title";
            default -> "gui.eden_power.soul_homecoming.manual_title";
        };
    }

    private static String emptyHintKey(int slotIndex) {
        return switch (slotIndex) {
            case 0 -> "gui.eden_power.soul_homecoming.death_empty_hint";
            case 1 -> "gui.eden_power.soul_homecoming.spawn_empty_hint";
            case 2 -> "gui.eden_power.soul_homecoming.last_empty_hint";
            default -> "gui.eden_power.soul_homecoming.record_hint";
        };
    }

    /**
     * Prefers the point's stored name and falls back to the translated default for that slot.
     */
    static String selectedPointName(int slotIndex, SoulHomecomingPoint point) {
        return point.hasName() ? point.name() : Component.translatable(defaultNameKey(slotIndex)).getString();
    }

    /**
     * 未命名点位的默认名称翻译键；手动槽位使用手动标题。
     */
    private static String defaultNameKey(int slotIndex) {
        return switch (slotIndex) {
            case 0 -> "gui.eden_power.soul_homecoming.death_default_name";
            case 1 -> "gui.eden_power.soul_homecoming.spawn_default_name";
            case 2 -> "gui.eden_power.soul_homecoming.last_default_name";
            default -> "gui.eden_power.soul_homecoming.manual_title";
        };
    }

    /**
     * The outer push raises the cover onto the foreground layer, and the inner push positions and
     * scales the text. The two pops at the end match them.
     */
    private void drawCooldownCover(GuiGraphics graphics, Font font, int slotIndex, int drawLeft, int drawTop, int cooldownTicksLeft, float alpha) {
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, COOLDOWN_LAYER_Z);
        float fraction = SoulHomecomingClientCache.cooldownFraction(slotIndex);
        if (fraction > 0f) {
            // The fill grows down from the icon's top edge. For example, fraction 0.5 covers 8
            // units, and the max(1) keeps a thin bar visible for tiny fractions.
            int fillHeight = Math.max(1, Math.round(ICON_SIZE * fraction));
            graphics.fill(drawLeft, drawTop, drawLeft + ICON_SIZE, drawTop + fillHeight,
                    GuiRenderUtil.withAlpha(COOLDOWN_COVER, alpha));
        }
        String text = SoulHomecomingEffect.formatCooldown(cooldownTicksLeft);
        // 文字缩放到图标边长以内，且不超过 COOLDOWN_TEXT_MAX_SCALE。
        float widthScale = (float) ICON_SIZE / Math.max(1, font.width(text));
        Objects.requireNonNull(font);
        // Example: text 24 wide with lineHeight 9 gives min(0.6, 16/24 ≈ 0.667, 16/9 ≈ 1.78) =
        // 0.6.
        float scale = Math.min(COOLDOWN_TEXT_MAX_SCALE,
                Math.min(widthScale, (float) ICON_SIZE / Math.max(1, font.lineHeight)));
        graphics.pose().pushPose();
        // Moves to the icon's centre and one unit above the fill so the text sits over the cover.
        graphics.pose().translate(drawLeft + ICON_SIZE / 2f, drawTop + ICON_SIZE / 2f, 1f);
        graphics.pose().scale(scale, scale, 1f);
        int color = GuiRenderUtil.withAlpha(COOLDOWN_TEXT, alpha);
        // The negative half-width and half-height centre the text on the translated origin.
        // Integer division may leave it one unit off.
        graphics.drawString(font, text, -font.width(text) / 2, -font.lineHeight / 2, color, true);
        graphics.pose().popPose();
        graphics.pose().popPose();
    }

    /**
     * Returns null for any other dimension, and the caller then skips the badge.
     */
    private static ItemStack dimensionIcon(net.minecraft.resources.ResourceLocation dimension) {
        if (dimension == null) return null;
        if (Level.OVERWORLD.location().equals(dimension)) return OVERWORLD_ICON;
        if (Level.NETHER.location().equals(dimension)) return NETHER_ICON;
        if (Level.END.location().equals(dimension)) return END_ICON;
        return null;
    }

    /** 中心提示：未指向时显示标题；指向未解锁槽位显示所需等级；否则显示名称与按键操作。 */
    private void drawCenterHint(GuiGraphics graphics, Font font, int hoveredSlot, float alpha) {
        // A slot counts as selected only while the pointer is inside the disc. Hovering over the
        // centre shows the default title.
        boolean selected = hoveredSlot >= 0 && SoulHomecomingBeltClient.hoveredInsideDisc();
        if (!selected) {
            drawDefaultWheelCenter(graphics, font, alpha,
                    Component.translatable("gui.eden_power.soul_homecoming.title").getString());
            return;
        }
        // A locked slot shows its title together with the level from
        // SoulHomecomingBox.unlockLevel.
        if (!SoulHomecomingBeltClient.isUnlocked(hoveredSlot)) {
            String title = Component.translatable(titleKey(hoveredSlot)).getString();
            drawLockedWheelCenter(graphics, font, alpha, title,
                    MainKeybind.BELT_KEY.getTranslatedKeyMessage().getString(),
                    Component.translatable("gui.eden_power.wheel.need_level",
                            SoulHomecomingBox.unlockLevel(hoveredSlot))
                            .getString());
            return;
        }
        SoulHomecomingPoint point = SoulHomecomingBeltClient.point(hoveredSlot);
        String emptyAction = Component.translatable("gui.eden_power.wheel.action.none").getString();
        // Release teleports only when the slot holds a point. Left click records only on manual
        // slots.
        String releaseAction = point == null ? emptyAction : Component.translatable("gui.eden_power.wheel.action.teleport").getString();
        String leftAction = SoulHomecomingBeltClient.isManualSlot(hoveredSlot)
                ? Component.translatable("gui.eden_power.wheel.action.record").getString() : emptyAction;
        // Rename is offered for slot 0 and for manual slots that hold a point, never for slots 1
        // or 2.
        boolean rename = point != null && hoveredSlot != 1 && hoveredSlot != 2;
        String rightAction = rename ? Component.translatable("gui.eden_power.wheel.action.rename").getString() : emptyAction;

        // An empty slot shows its title in place of a point name.
        String name = point == null ? Component.translatable(titleKey(hoveredSlot)).getString() : selectedPointName(hoveredSlot, point);
        drawSelectedWheelCenter(graphics, font, alpha, name, MainKeybind.BELT_KEY.getTranslatedKeyMessage().getString(),
                releaseAction, leftAction, rightAction);
    }

    /** 绘制中心文字：整体缩小到 CENTER_TEXT_MAX_WIDTH 以内，逐行使用对应颜色。 */
    private static void drawCenterLines(GuiGraphics graphics, Font font, float alpha,
                                         String[] lines, int[] colors) {
        // Starting at 1 keeps an all-empty set of lines from dividing by zero below.
        int widest = 1;
        for (String line : lines) widest = Math.max(widest, font.width(line));
        // Scaled down so the widest line fits in 100 units, and never above 0.75. For example, a
        // widest line of 200 gives 0.5.
        float scale = Math.min(0.75f, CENTER_TEXT_MAX_WIDTH / widest);
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 1f);
        graphics.pose().scale(scale, scale, 1f);
        float gap = 20f;
        // Centres the block vertically. Three lines give firstY 1 and row offsets of −20, 0 and 20
        // before the half-line-height shift.
        float firstY = (lines.length - 1) / 2f;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            float y = (i - firstY) * gap - font.lineHeight / 2f;
            // colors is indexed in step with lines, so it must have at least as many entries as
            // lines.
            graphics.drawString(font, line, -font.width(line) / 2, Math.round(y),
                    GuiRenderUtil.withAlpha(colors[i], alpha), true);
        }
        graphics.pose().popPose();
    }
}
