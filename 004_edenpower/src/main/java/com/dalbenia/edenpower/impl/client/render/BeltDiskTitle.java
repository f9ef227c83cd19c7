/*
 * Draws the vertical disk title strip in the current pose: one label per disk, spaced SPACING
 * apart on y, each over a black plate whose alpha fades smoothly to zero at its edges, plus
 * optional up and down arrows. pos is the fractional index of the centred disk, and each item's
 * offset from it sets both its weight, used as alpha, and its scale. The list wraps, so labels
 * beyond either end stay visible. Plates and arrows go into the gui buffer and are flushed
 * straight away, so each plate is drawn before its text.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.IntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * 纵向标题：每个碟片一张半透明黑底薄片，
 * 居中项常亮，邻项按距离暗化，再往外完全不可见。
 */
public final class BeltDiskTitle {
    private static final float ANCHOR_X = -56.0f;
    private static final float SPACING = 42.0f;
    private static final float TEXT_SCALE = 1.0f;
    private static final float MAX_TEXT_WIDTH = 160.0f;
    private static final float PLATE_PADDING = 12.0f;
    private static final float PLATE_HALF_HEIGHT = 12.0f;
    private static final float PLATE_CENTER_ALPHA = 0.50f;
    private static final float PLATE_RED = 0.0f;
    private static final float PLATE_GREEN = 0.0f;
    private static final float PLATE_BLUE = 0.0f;
    private static final float FADE_X = 16.0f;
    private static final float FADE_Y = 6.0f;
    private static final int STEPS_X = 24;
    private static final int STEPS_Y = 6;
    private static final float CENTER_ITEM_SCALE = 1.0f;
    private static final float SIDE_ITEM_SCALE = 0.60f;
    private static final float SIDE_ITEM_ALPHA = 0.50f;
    private static final float VISIBLE_OFFSET = 1.5f;
    private static final float ARROW_Y = 58.0f;
    private static final float ARROW_HALF_WIDTH = 5.0f;
    private static final float ARROW_DEPTH = 6.0f;
    private static final float ARROW_RED = 1.0f;
    private static final float ARROW_GREEN = 1.0f;
    private static final float ARROW_BLUE = 1.0f;
    private static final float ARROW_ALPHA = 0.95f;
    private static final int TEXT_COLOR = 0xFFFFFFFF;

    private BeltDiskTitle() {}

    public static void render(GuiGraphics graphics, Font font, float alpha, int[] disks, float pos,
                              boolean canSwitch, IntFunction<String> names) {
        // Nothing is drawn when alpha is effectively zero or there are no disks.
        if (alpha <= 0.002f || disks.length == 0) {
            return;
        }
        int count = disks.length;
        for (int index = 0; index < count; index++) {
            float base = index - pos;
            // Trying copies shifted by up to two whole lists makes the strip wrap: with 3 disks
            // and pos 2.8, disk 0 has base -2.8, and its +1 copy sits at 0.2, just below centre.
            for (int ring = -2; ring <= 2; ring++) {
                float offset = base + ring * count;
                if (Math.abs(offset) >= VISIBLE_OFFSET) {
                    continue;
                }
                drawItem(graphics, font, names.apply(disks[index]), offset, alpha);
            }
        }
        if (canSwitch) {
            drawArrows(graphics, alpha);
        }
    }

    private static void drawItem(GuiGraphics graphics, Font font, String text, float offset, float alpha) {
        float weight = itemWeight(offset);
        if (weight <= 0.002f) {
            return;
        }
        float itemAlpha = alpha * weight;
        float itemScale = itemScale(offset);
        int textWidth = Math.max(1, font.width(text));
        // Text wider than MAX_TEXT_WIDTH is shrunk to fit, e.g. a 320-unit name gets fit 0.5;
        // max(1, …) avoids dividing by zero for empty text.
        float fit = Math.min(TEXT_SCALE, MAX_TEXT_WIDTH / textWidth);
        float scale = itemScale * fit;

        graphics.pose().pushPose();
        // Translating before scaling keeps each label centred on its slot, ANCHOR_X across and
        // offset times SPACING down.
        graphics.pose().translate(ANCHOR_X, offset * SPACING, 0.0f);
        graphics.pose().scale(scale, scale, 1.0f);
        // The plate width is in unscaled text units and shrinks together with the text through the
        // pose scale.
        float halfWidth = textWidth * 0.5f + PLATE_PADDING;
        drawPlate(graphics, halfWidth, PLATE_HALF_HEIGHT, itemAlpha);
        graphics.drawString(font, text, -font.width(text) / 2, -font.lineHeight / 2,
                GuiRenderUtil.withAlpha(TEXT_COLOR, itemAlpha), true);
        graphics.pose().popPose();
    }

    /**
     * Weight falls from 1 at the centre to SIDE_ITEM_ALPHA at distance 1, then to 0 at
     * VISIBLE_OFFSET; e.g. distance 0.5 gives 0.75 and distance 1.25 gives 0.25.
     */
    private static float itemWeight(float offset) {
        float distance = Math.abs(offset);
        if (distance >= VISIBLE_OFFSET) {
            return 0.0f;
        }
        if (distance <= 1.0f) {
            float t = smoothstep(distance);
            return CENTER_ITEM_SCALE + (SIDE_ITEM_ALPHA - CENTER_ITEM_SCALE) * t;
        }
        float t = smoothstep((distance - 1.0f) / (VISIBLE_OFFSET - 1.0f));
        return SIDE_ITEM_ALPHA * (1.0f - t);
    }

    /**
     * Scale falls linearly to SIDE_ITEM_SCALE at distance 1 and stays there beyond it, e.g. offset
     * 0.5 gives 0.8.
     */
    private static float itemScale(float offset) {
        float t = Math.min(1.0f, Math.abs(offset));
        return 1.0f + (SIDE_ITEM_SCALE - 1.0f) * t;
    }

    private static void drawPlate(GuiGraphics graphics, float halfWidth, float halfHeight, float alpha) {
        VertexConsumer buffer = graphics.bufferSource().getBuffer(RenderType.gui());
        Matrix4f matrix = graphics.pose().last().pose();
        float left = -halfWidth;
        float right = halfWidth;
        float top = -halfHeight;
        float bottom = halfHeight;

        // The plate is split into a 24 by 6 grid so that per-corner vertex alpha, interpolated
        // across each cell, approximates the smoothstep edge fade.
        for (int ix = 0; ix < STEPS_X; ix++) {
            float x0 = left + (right - left) * ix / STEPS_X;
            float x1 = left + (right - left) * (ix + 1) / STEPS_X;
            float ax0 = horizontalFade(x0, left, right);
            float ax1 = horizontalFade(x1, left, right);
            for (int iy = 0; iy < STEPS_Y; iy++) {
                float y0 = top + (bottom - top) * iy / STEPS_Y;
                float y1 = top + (bottom - top) * (iy + 1) / STEPS_Y;
                float ay0 = verticalFade(y0, top, bottom);
                float ay1 = verticalFade(y1, top, bottom);
                addQuad(buffer, matrix, x0, y0, x1, y1,
                        PLATE_RED, PLATE_GREEN, PLATE_BLUE,
                        PLATE_CENTER_ALPHA * ax0 * ay0 * alpha,
                        PLATE_CENTER_ALPHA * ax1 * ay0 * alpha,
                        PLATE_CENTER_ALPHA * ax1 * ay1 * alpha,
                        PLATE_CENTER_ALPHA * ax0 * ay1 * alpha);
            }
        }
        // Flushing here draws the plate before the text string that drawItem adds next.
        graphics.flush();
    }

    private static void drawArrows(GuiGraphics graphics, float alpha) {
        VertexConsumer buffer = graphics.bufferSource().getBuffer(RenderType.gui());
        Matrix4f matrix = graphics.pose().last().pose();
        float arrowAlpha = ARROW_ALPHA * alpha;

        // The upper arrow's apex sits ARROW_DEPTH above -ARROW_Y, and the lower one mirrors it;
        // both stay fixed relative to the strip and do not move with pos.
        addTriangle(buffer, matrix,
                ANCHOR_X, -ARROW_Y - ARROW_DEPTH, ANCHOR_X - ARROW_HALF_WIDTH, -ARROW_Y,
                ANCHOR_X + ARROW_HALF_WIDTH, -ARROW_Y, arrowAlpha);
        addTriangle(buffer, matrix,
                ANCHOR_X, ARROW_Y + ARROW_DEPTH, ANCHOR_X - ARROW_HALF_WIDTH, ARROW_Y,
                ANCHOR_X + ARROW_HALF_WIDTH, ARROW_Y, arrowAlpha);
        graphics.flush();
    }

    /**
     * Fade depends on distance to the nearer side in units of FADE_X, so alpha reaches full
     * strength 16 units in from each edge; a plate narrower than 32 units never reaches full
     * alpha.
     */
    private static float horizontalFade(float x, float left, float right) {
        float fromLeft = (x - left) / FADE_X;
        float fromRight = (right - x) / FADE_X;
        return smoothstep(Math.min(fromLeft, fromRight));
    }

    private static float verticalFade(float y, float top, float bottom) {
        float fromTop = (y - top) / FADE_Y;
        float fromBottom = (bottom - y) / FADE_Y;
        return smoothstep(Math.min(fromTop, fromBottom));
    }

    /**
     * Cubic smoothstep with input clamped to 0..1, e.g. 0.5 maps to 0.5 and 0.25 to 0.15625.
     */
    private static float smoothstep(float t) {
        float clamped = Math.max(0.0f, Math.min(1.0f, t));
        return clamped * clamped * (3.0f - 2.0f * clamped);
    }

    private static void addQuad(VertexConsumer buffer, Matrix4f matrix,
                                float x0, float y0, float x1, float y1,
                                float red, float green, float blue,
                                float a00, float a10, float a11, float a01) {
        addVertex(buffer, matrix, x0, y0, red, green, blue, a00);
        addVertex(buffer, matrix, x1, y0, red, green, blue, a10);
        addVertex(buffer, matrix, x1, y1, red, green, blue, a11);
        addVertex(buffer, matrix, x0, y1, red, green, blue, a01);
    }

    private static void addTriangle(VertexConsumer buffer, Matrix4f matrix,
                                    float apexX, float apexY, float leftX, float leftY,
                                    float rightX, float rightY, float alpha) {
        // The gui render type draws quads, so each triangle is written as two quads with the apex
        // repeated, one in each winding order.
        addVertex(buffer, matrix, apexX, apexY, ARROW_RED, ARROW_GREEN, ARROW_BLUE, alpha);
        addVertex(buffer, matrix, leftX, leftY, ARROW_RED, ARROW_GREEN, ARROW_BLUE, alpha);
        addVertex(buffer, matrix, rightX, rightY, ARROW_RED, ARROW_GREEN, ARROW_BLUE, alpha);
        addVertex(buffer, matrix, apexX, apexY, ARROW_RED, ARROW_GREEN, ARROW_BLUE, alpha);
        addVertex(buffer, matrix, apexX, apexY, ARROW_RED, ARROW_GREEN, ARROW_BLUE, alpha);
        addVertex(buffer, matrix, rightX, rightY, ARROW_RED, ARROW_GREEN, ARROW_BLUE, alpha);
        addVertex(buffer, matrix, leftX, leftY, ARROW_RED, ARROW_GREEN, ARROW_BLUE, alpha);
        addVertex(buffer, matrix, apexX, apexY, ARROW_RED, ARROW_GREEN, ARROW_BLUE, alpha);
    }

    private static void addVertex(VertexConsumer buffer, Matrix4f matrix,
                                  float x, float y, float red, float green, float blue, float alpha) {
        buffer.addVertex(matrix, x, y, 0.0f).setColor(red, green, blue, alpha);
    }
}
