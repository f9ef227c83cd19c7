/*
 * Renders the function-menu wheel as a HUD overlay: a ring of translucent slices from radius 40 to
 * 100 units that fade at the outer edge, with divider lines, a 16×16 icon per entry and a centre
 * label. Each render first updates fade and hover state in FunctionMenuBeltClient from the raw
 * mouse position. It then draws with a pose that maps the client's unit space onto GUI
 * coordinates, shifted sideways by BeltDiskManager's transition for disc 1. Slice geometry goes
 * straight into the GUI vertex buffer and is flushed before the icons and text are drawn over it.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.BeltDiskManager;
import com.dalbenia.edenpower.impl.client.FunctionMenuBeltClient;
import com.dalbenia.edenpower.impl.client.FunctionMenuEntries;
import com.dalbenia.edenpower.impl.client.key.MainKeybind;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

/**
 * 功能菜单轮盘：每个扇区放一个功能图标，
 * 悬停即点亮并把中心换成功能标题。
 */
public class FunctionMenuBeltOverlay extends AbstractWheelOverlay {
    /**
     * RGBA colours for unhovered and hovered slices; the fourth value is multiplied by the overlay
     * alpha.
     */
    private static final float[] SLICE_IDLE = {0.3f, 0.3f, 0.3f, 0.6f};
    private static final float[] SLICE_HOT = {0.7f, 0.4f, 0.45f, 0.7f};
    /**
     * ARGB colour of the selection line drawn along the inner edge of the hovered slice.
     */
    private static final int SELECT_LINE = 0xFFF2D98A;
    private static final float[] DIVIDER_COLOR = {1.0f, 1.0f, 1.0f};
    /**
     * Divider width in wheel units, turned into an angle per radius by addRadialQuad; DIVIDER_PEAK
     * is the fraction of the divider's length where it is brightest.
     */
    private static final float DIVIDER_THICKNESS = 0.35f;
    private static final float DIVIDER_STEP = 1.0f;
    private static final float DIVIDER_ALPHA = 0.75f;
    private static final float DIVIDER_PEAK = 0.25f;

    /** 外缘自此处起逐环淡出，逼近终点半径时已完全透明。 */
    private static final float OUTER_FADE_FROM = 72.0f;

    /** 外缘淡出的径向采样步长：越小越平滑，代价是分段数。 */
    private static final float FADE_STEP = 2.0f;

    @Override
    public void render(GuiGraphics graphics, DeltaTracker delta) {
        // Called before any early return, so the fade state advances even on frames that draw
        // nothing.
        FunctionMenuBeltClient.updateFade(delta);
        // The wheel is still drawn while disc 1 is in transition, even if the menu itself is
        // hidden.
        boolean transitioning = BeltDiskManager.inTransition(1);
        if (!FunctionMenuBeltClient.isVisible() && !transitioning) return;
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;
        int count = FunctionMenuBeltClient.visibleSlots();
        if (count <= 0) return;

        Window window = client.getWindow();
        float guiUnitScale = FunctionMenuBeltClient.unitPixels();
        // Converts wheel units to GUI units: 2 screen pixels per unit, a 480-wide GUI and a
        // 1920-pixel screen give 2 × 480 / 1920 = 0.5; max(1, …) avoids dividing by zero for a
        // zero-width window.
        float poseScale = (float) ((double) guiUnitScale * graphics.guiWidth()
                / Math.max(1, window.getScreenWidth()));
        // Screen centre in wheel units, the same space as the mouse position below; the hover
        // centre adds xOffset to match the shifted disc.
        float centerX = (float) (window.getScreenWidth() / (2.0 * guiUnitScale));
        float centerY = (float) (window.getScreenHeight() / (2.0 * guiUnitScale));
        float xOffset = BeltDiskManager.transitionOffset(1);
        // 鼠标坐标换算成与环心相同的单位
        double mouseX = client.mouseHandler.xpos() / guiUnitScale;
        double mouseY = client.mouseHandler.ypos() / guiUnitScale;
        FunctionMenuBeltClient.updateHover(mouseX, mouseY, centerX + xOffset, centerY);

        Font font = client.font;
        float alpha = BeltDiskManager.transitionAlpha(1, FunctionMenuBeltClient.alpha());
        int hovered = FunctionMenuBeltClient.hoveredSlot();

        graphics.pose().pushPose();
        // The order matters: the origin moves to the GUI centre, then the scale applies, then the
        // offset, so xOffset is in wheel units like every radius drawn afterwards.
        graphics.pose().translate(graphics.guiWidth() / 2.0f, graphics.guiHeight() / 2.0f, 0.0f);
        graphics.pose().scale(poseScale, poseScale, 1.0f);
        graphics.pose().translate(xOffset, 0.0f, 0.0f);
        drawDisc(graphics, count, hovered, alpha);
        for (int i = 0; i < count; i++) {
            drawEntry(graphics, i, count, alpha);
        }
        drawCenterHint(graphics, font, hovered, alpha);
        graphics.pose().popPose();
    }

    private void drawDisc(GuiGraphics graphics, int count, int hovered, float alpha) {
        VertexConsumer consumer = graphics.bufferSource().getBuffer(RenderType.gui());
        Matrix4f pose = graphics.pose().last().pose();
        // Each of the count slices spans 360/count degrees, for example 60° for six entries.
        float step = 360.0f / count;
        /* 外缘淡出带宽；悬停扇区的外径随 hoverGrow 外扩。 */
        float fadeSpan = 28.0f;
        for (int i = 0; i < count; i++) {
            // A hovered slice can grow past radius 100; the fade band always covers its outermost
            // 28 units, so the solid part ends at outerRadius - 28.
            float outerRadius = 100.0f + FunctionMenuBeltClient.hoverGrow(i);
            float[] color = i == hovered ? SLICE_HOT : SLICE_IDLE;
            float start = FunctionMenuBeltClient.sliceStartDegrees(i, count);
            drawFadedTorus(consumer, pose, start, step, 40.0f, outerRadius, outerRadius - fadeSpan,
                    color[0], color[1], color[2], color[3] * alpha);
        }
        for (int i = 0; i < count; i++) {
            float split = FunctionMenuBeltClient.wrapDegrees(FunctionMenuBeltClient.sliceStartDegrees(i, count));
            drawSliceDivider(consumer, pose, split, alpha);
        }
        // The selection line shows only when the hover lies inside the disc, the same test
        // drawCenterHint uses.
        if (hovered >= 0 && FunctionMenuBeltClient.hoveredInsideDisc()) {
            float innerRadius = 40.0f;
            float start = FunctionMenuBeltClient.sliceStartDegrees(hovered, count);
            int selectLine = GuiRenderUtil.withAlpha(SELECT_LINE, alpha);
            drawTorus(consumer, pose, start, step, innerRadius - 1.5f, innerRadius + 1.5f, rgba(selectLine));
        }
        // Flushes the slice geometry so the icons and text drawn next appear on top of it.
        graphics.flush();
    }

    private static void drawTorus(VertexConsumer consumer, Matrix4f pose, float start, float sweep,
                                  float innerRadius, float outerRadius, float red, float green,
                                  float blue, float alpha) {
        // Uses about 300 segments per full turn and at least one, so a 60° sweep gives 50 quads.
        int segments = Math.max(1, Math.round(300.0f * sweep / 360.0f));
        ArcSamples arc = ArcSamples.get(start, sweep, segments);
        // Each quad runs outer to inner at sample i, then inner to outer at i+1, so ArcSamples
        // must supply segments+1 points.
        for (int i = 0; i < segments; i++) {
            consumer.addVertex(pose, arc.x(i, outerRadius), arc.y(i, outerRadius), 0.0f).setColor(red, green, blue, alpha);
            consumer.addVertex(pose, arc.x(i, innerRadius), arc.y(i, innerRadius), 0.0f).setColor(red, green, blue, alpha);
            consumer.addVertex(pose, arc.x(i + 1, innerRadius), arc.y(i + 1, innerRadius), 0.0f).setColor(red, green, blue, alpha);
            consumer.addVertex(pose, arc.x(i + 1, outerRadius), arc.y(i + 1, outerRadius), 0.0f).setColor(red, green, blue, alpha);
        }
    }

    /**
     * 绘制外缘淡出的环面扇区。
     * <p>
     * {@code (innerRadius, fadeFrom]} 以实色绘制，其外按 {@link #outerFade} 分段降低透明度。
     * <p>
     * 当 {@code fadeFrom >= outerRadius} 时等价于单色路径。
     */
    private static void drawFadedTorus(VertexConsumer consumer, Matrix4f pose, float start, float sweep,
                                       float innerRadius, float outerRadius, float fadeFrom,
                                       float red, float green, float blue, float alpha) {
        // The solid band ends at fadeFrom clamped to [innerRadius, outerRadius]. With inner 40,
        // outer 100 and fadeFrom 72, it draws 40–72 solid, then 28 units as round(28/2) = 14 bands
        // of 2 units each; the first band's midpoint, 73, gives t = 1/28 and nearly full alpha.
        float opaqueOuter = Math.max(innerRadius, Math.min(fadeFrom, outerRadius));
        if (opaqueOuter > innerRadius) {
            drawTorus(consumer, pose, start, sweep, innerRadius, opaqueOuter, red, green, blue, alpha);
        }
        float fadeThickness = outerRadius - opaqueOuter;
        if (fadeThickness <= 0.0f) return;
        int steps = Math.max(1, Math.round(fadeThickness / FADE_STEP));
        for (int i = 0; i < steps; i++) {
            float segmentInner = opaqueOuter + fadeThickness * i / steps;
            float segmentOuter = opaqueOuter + fadeThickness * (i + 1) / steps;
            float radiusMid = (segmentInner + segmentOuter) * 0.5f;
            float segmentAlpha = alpha * outerFade(radiusMid, fadeFrom, outerRadius);
            // Bands too faint to see are skipped.
            if (segmentAlpha <= 0.002f) continue;
            drawTorus(consumer, pose, start, sweep, segmentInner, segmentOuter, red, green, blue, segmentAlpha);
        }
    }

    /**
     * 外缘淡出曲线（平滑步进，0~3 次插值）——保证从 {@code fadeFrom} 的 1 到
     * {@code outerRadius} 的 0，两端导数为零，与可见区无缝衔接。
     */
    private static float outerFade(float radius, float fadeFrom, float outerRadius) {
        if (radius <= fadeFrom) return 1.0f;
        if (radius >= outerRadius) return 0.0f;
        float t = (radius - fadeFrom) / (outerRadius - fadeFrom);
        // Inverted smoothstep, so t = 0.5 gives 1 - 0.25 × 2 = 0.5.
        return 1.0f - t * t * (3.0f - 2.0f * t);
    }

    private static void addVertex(VertexConsumer consumer, Matrix4f pose, float radius, float degrees,
                                  float red, float green, float blue, float alpha) {
        // Converts polar to GUI coordinates: 0° points along +x, and angles grow toward +y, which
        // is downward on screen.
        double radians = Math.toRadians(degrees);
        float x = (float) (Math.cos(radians) * radius);
        float y = (float) (Math.sin(radians) * radius);
        consumer.addVertex(pose, x, y, 0.0f).setColor(red, green, blue, alpha);
    }

    private static float[] rgba(int argb) {
        // Reorders packed ARGB into an {r, g, b, a} float array in the range 0–1; alpha is read
        // from the top byte with an unsigned shift.
        return new float[]{
                ((argb >> 16) & 0xFF) / 255.0f,
                ((argb >> 8) & 0xFF) / 255.0f,
                (argb & 0xFF) / 255.0f,
                ((argb >>> 24) & 0xFF) / 255.0f
        };
    }

    private static void drawTorus(VertexConsumer consumer, Matrix4f pose, float start, float sweep,
                                  float innerRadius, float outerRadius, float[] color) {
        drawTorus(consumer, pose, start, sweep, innerRadius, outerRadius, color[0], color[1], color[2], color[3]);
    }

    /** 槽界分隔线：沿径向逐段绘制，在靠内处最亮、向两端淡出。 */
    private static void drawSliceDivider(VertexConsumer consumer, Matrix4f pose, float middleAngle,
                                         float alpha) {
        float innerRadius = 40.0f;
        float thickness = 60.0f;
        if (thickness <= 0.0f) return;
        // Sixty 1-unit steps from radius 40 to 100; ratio is each step's midpoint as a fraction of
        // that 60-unit length.
        for (float r = innerRadius; r < 100.0f; r += 1f) {
            float nextRadius = Math.min(100.0f, r + 1f);
            float ratio = (((r + nextRadius) * 0.5f) - innerRadius) / thickness;
            float fade = alpha * DIVIDER_ALPHA * dividerFade(ratio);
            if (fade <= 0.002f) continue;
            addRadialQuad(consumer, pose, middleAngle, r, nextRadius, DIVIDER_THICKNESS,
                    DIVIDER_COLOR[0], DIVIDER_COLOR[1], DIVIDER_COLOR[2], fade);
        }
    }

    private static float dividerFade(float ratio) {
        if (ratio <= 0.0f || ratio >= 1.0f) return 0.0f;
        // Rises from 0 at the inner end to 1 at ratio 0.25 (radius 55), then falls to 0 at radius
        // 100, with both halves smoothed; ratio 0.125 gives t = 0.5 and a fade of 0.5.
        float t = ratio <= DIVIDER_PEAK ? ratio / DIVIDER_PEAK : (1.0f - ratio) / (1.0f - DIVIDER_PEAK);
        return t * t * (3.0f - 2.0f * t);
    }

    /** 径向细长四边形（内外半径处线宽相同，对齐角度的槽界分隔线）。 */
    private static void addRadialQuad(VertexConsumer consumer, Matrix4f pose, float angle,
                                      float rInner, float rOuter, float thickness,
                                      float red, float green, float blue, float alpha) {
        // Converts the half-width to an angle at each radius so the line keeps a constant width:
        // 0.35 units at radius 40 is about 0.25° on each side.
        float inHalfDeg = (float) Math.toDegrees(thickness * 0.5f / Math.max(0.001f, rInner));
        float outHalfDeg = (float) Math.toDegrees(thickness * 0.5f / Math.max(0.001f, rOuter));
        addVertex(consumer, pose, rOuter, angle - outHalfDeg, red, green, blue, alpha);
        addVertex(consumer, pose, rInner, angle - inHalfDeg, red, green, blue, alpha);
        addVertex(consumer, pose, rInner, angle + inHalfDeg, red, green, blue, alpha);
        addVertex(consumer, pose, rOuter, angle + outHalfDeg, red, green, blue, alpha);
    }

    private void drawEntry(GuiGraphics graphics, int index, int count, float alpha) {
        double radians = Math.toRadians(FunctionMenuBeltClient.iconAngleDegrees(index, count));
        // The icon is centred at radius 66, and the 16×16 icon is placed 8 units up and left of
        // that point.
        float iconRadius = 66.0f;
        float x = (float) (Math.cos(radians) * iconRadius);
        float y = (float) (Math.sin(radians) * iconRadius);
        int left = Math.round(x - 8.0f);
        int top = Math.round(y - 8.0f);
        FunctionMenuEntries.Entry entry = FunctionMenuEntries.at(index);
        // Indices without an entry draw nothing.
        if (entry == null) return;
        graphics.setColor(1.0f, 1.0f, 1.0f, alpha);
        try {
            if (entry.icon() != null) {
                // 图标贴图为 64×64，缩放绘制到 16×16。
                graphics.blit(entry.icon(), left, top, 16, 16,
                        0.0f, 0.0f, 64, 64, 64, 64);
            }
        } finally {
            // The tint is reset in finally so later GUI draws are not left translucent.
            graphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    // 未指向扇区时显示菜单标题；指向时显示条目名及其打开操作提示。
    private void drawCenterHint(GuiGraphics graphics, Font font, int hovered, float alpha) {
        // Uses the same test as the selection line in drawDisc.
        boolean inside = hovered >= 0 && FunctionMenuBeltClient.hoveredInsideDisc();
        if (!inside) {
            drawDefaultWheelCenter(graphics, font, alpha,
                    Component.translatable("gui.eden_power.function_menu.title").getString());
            return;
        }
        drawSelectedWheelCenter(graphics, font, alpha,
                Component.translatable(entryNameKey(hovered)).getString(),
                MainKeybind.BELT_KEY.getTranslatedKeyMessage().getString(),
                Component.translatable("gui.eden_power.wheel.action.open").getString(),
                Component.translatable("gui.eden_power.wheel.action.open").getString(),
                Component.translatable("gui.eden_power.wheel.action.none").getString());
    }

    private static String entryNameKey(int index) {
        FunctionMenuEntries.Entry entry = FunctionMenuEntries.at(index);
        // Falls back to the menu title key when the index has no entry.
        return entry == null ? "gui.eden_power.function_menu.title" : entry.titleKey();
    }
}
