/*
 * Draws the belt's radial wheel on the HUD. Each frame render advances the fade, updates hover
 * from the mouse, then sets up a pose centered on the GUI and scaled from layout units to GUI
 * pixels. Inside that pose it draws the slice disc, dividers and hover arc as raw quads, then item
 * icons or lock sprites, then the center text. Visibility, hover, stacks and unlock state come
 * from CosmicSleeveBeltClient, and the slide offset and fade of disk 0 come from BeltDiskManager.
 * Geometry is in layout units: inner radius 40, outer radius 100 plus hover growth, and icons at
 * radius 66.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.BeltDiskManager;
import com.dalbenia.edenpower.impl.client.CosmicSleeveBeltClient;
import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.impl.client.tools.RadialMenuLayout;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/** 宇宙背包的环形轮盘。 */
public class CosmicSleeveBeltOverlay extends AbstractWheelOverlay {
    private static final float[] SLICE_IDLE = {0.30F, 0.30F, 0.30F, 0.60F};
    private static final float[] SLICE_HOT = {0.70F, 0.40F, 0.45F, 0.70F};
    private static final int SELECT_LINE = 0xFFF2D98A;
    private static final int CENTER_BG = 0x66000000;
    private static final int CENTER_MAIN = 0xFFFFD066;
    private static final int CENTER_OFF = 0xFF7FE0C0;
    private static final int CENTER_DIM = 0xFFB9B9B9;
    private static final float CENTER_TEXT_MAX_WIDTH = 100F;
    private static final float[] DIVIDER_COLOR = {1F, 1F, 1F};
    private static final float DIVIDER_THICKNESS = 0.35F;
    private static final float DIVIDER_STEP = 1F;
    private static final float DIVIDER_ALPHA = 0.75F;
    private static final float DIVIDER_PEAK = 0.25F;
    private static final float OUTER_FADE_FROM = 72F;
    private static final float FADE_STEP = 2F;
    private static final int HINT_MAIN_SHIFT = 2;
    private static final ResourceLocation LOCK_SPRITE =
            ResourceLocation.withDefaultNamespace("container/cartography_table/locked");
    private static final int LOCK_WIDTH = 12;
    private static final int LOCK_HEIGHT = 17;

    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        // The fade is advanced before the visibility check, so it keeps progressing on frames that
        // return early.
        CosmicSleeveBeltClient.updateFade(deltaTracker);
        boolean transitioning = BeltDiskManager.inTransition(0);
        // While disk 0 is sliding in or out, the wheel is still drawn even if it is not visible.
        if (!CosmicSleeveBeltClient.isVisible() && !transitioning) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return;
        }
        int slots = CosmicSleeveBeltClient.visibleSlots();
        if (slots <= 0) {
            return;
        }
        Window window = client.getWindow();
        float scale = RadialMenuLayout.unitPixels();
        // Converts layout units to GUI units. unitPixels gives screen pixels per unit, and
        // guiWidth over screen width turns pixels into GUI units. For example, scale 2, screen
        // 1920 and guiWidth 480 give 2 × 480 / 1920 = 0.5. The max(1) keeps a zero-width window
        // from dividing by zero.
        float poseScale = (float) (((double) scale * graphics.guiWidth()) / Math.max(1, window.getScreenWidth()));
        // 过渡滑动时，悬停判定的圆心也跟着偏移。
        float centerX = (float) (window.getScreenWidth() / (2D * scale));
        // The window center and the mouse position on the next lines are both divided by
        // unitPixels, so hover testing uses the same layout space the disc is drawn in.
        float centerY = (float) (window.getScreenHeight() / (2D * scale));
        float shift = BeltDiskManager.transitionOffset(0);
        double logicalMouseX = client.mouseHandler.xpos() / scale;
        double logicalMouseY = client.mouseHandler.ypos() / scale;
        // This must run before hoveredSlot is read below, or the wheel would highlight last
        // frame's slot.
        CosmicSleeveBeltClient.updateHover(logicalMouseX, logicalMouseY, centerX + shift, centerY);
        Font font = client.font;
        // 过渡期间的淡化也乘进整体透明度。
        float alpha = BeltDiskManager.transitionAlpha(0, CosmicSleeveBeltClient.alpha());
        int hoveredSlot = CosmicSleeveBeltClient.hoveredSlot();

        graphics.pose().pushPose();
        graphics.pose().translate(graphics.guiWidth() / 2F, graphics.guiHeight() / 2F, 0F);
        graphics.pose().scale(poseScale, poseScale, 1F);
        // The shift is applied after the scale, so it is in layout units, matching the shifted
        // hover center passed to updateHover.
        graphics.pose().translate(shift, 0F, 0F);
        drawDisc(graphics, slots, hoveredSlot, alpha);
        for (int slot = 0; slot < slots; slot++) {
            drawEntry(graphics, font, slot, slots, alpha);
        }
        drawCenterHint(graphics, font, hoveredSlot, alpha);
        // Restores the pose so the translate and scale do not leak into later HUD drawing.
        graphics.pose().popPose();
    }

    private void drawDisc(GuiGraphics graphics, int slots, int hoveredSlot, float alpha) {
        VertexConsumer builder = graphics.bufferSource().getBuffer(RenderType.gui());
        Matrix4f matrix = graphics.pose().last().pose();
        // Each slot gets an equal wedge, for example 360 / 8 = 45 degrees. render has already
        // returned when slots is not positive, so this never divides by zero.
        float wedgeDegrees = 360F / slots;
        // 外缘向内这段宽度做淡出。
        float fadeWidth = 28F;
        // 悬停的扇区按 hoverGrow 向外伸长。
        for (int slot = 0; slot < slots; slot++) {
            // With no hover growth, a slice is solid from 40 to 72 and fades out from 72 to 100.
            float outer = 100F + CosmicSleeveBeltClient.hoverGrow(slot);
            float[] color = slot == hoveredSlot ? SLICE_HOT : SLICE_IDLE;
            drawFadedTorus(builder, matrix, RadialMenuLayout.sliceStartDegrees(slot, slots), wedgeDegrees,
                    40F, outer, outer - fadeWidth, color[0], color[1], color[2], color[3] * alpha);
        }
        // 扇区之间的分隔线。
        for (int slot = 0; slot < slots; slot++) {
            // The same start angle is used as the slice boundary, so each divider sits on the edge
            // shared by two neighboring slices.
            float boundary = RadialMenuLayout.wrapDegrees(RadialMenuLayout.sliceStartDegrees(slot, slots));
            drawSliceDivider(builder, matrix, boundary, alpha);
        }
        // 选中扇区在内缘画一道高亮弧。
        if (hoveredSlot >= 0 && CosmicSleeveBeltClient.hoveredInsideDisc()) {
            float inner = 40F;
            float start = RadialMenuLayout.sliceStartDegrees(hoveredSlot, slots);
            float[] line = rgba(GuiRenderUtil.withAlpha(SELECT_LINE, alpha));
            // The arc is 3 units thick, centered on the inner radius (38.5 to 41.5), and spans the
            // hovered wedge.
            drawTorus(builder, matrix, start, wedgeDegrees, inner - 1.5F, inner + 1.5F, line);
        }
        // Flushes the quads queued on the gui buffer here, so the icons and text drawn afterwards
        // appear on top of the disc.
        graphics.flush();
    }

    private static void drawTorus(VertexConsumer builder, Matrix4f matrix,
                                  float start, float size, float inner, float outer, float red, float green, float blue, float alpha) {
        // Uses about 300 segments per full circle, with at least one. For a 45-degree wedge that
        // is round(37.5) = 38 segments.
        int segments = Math.max(1, Math.round(300F * size / 360F));
        // Each segment reads sample points at index segment and segment + 1. It emits one quad per
        // segment in the order outer, inner, inner, outer.
        ArcSamples samples = ArcSamples.get(start, size, segments);
        for (int segment = 0; segment < segments; segment++) {
            builder.addVertex(matrix, samples.x(segment, outer), samples.y(segment, outer), 0F)
                    .setColor(red, green, blue, alpha);
            builder.addVertex(matrix, samples.x(segment, inner), samples.y(segment, inner), 0F)
                    .setColor(red, green, blue, alpha);
            builder.addVertex(matrix, samples.x(segment + 1, inner), samples.y(segment + 1, inner), 0F)
                    .setColor(red, green, blue, alpha);
            builder.addVertex(matrix, samples.x(segment + 1, outer), samples.y(segment + 1, outer), 0F)
                    .setColor(red, green, blue, alpha);
        }
    }

    /**
     * 实心扇环画到 {@code fadeFrom}，之后到 {@code outer} 之间分段平滑淡出到透明，
     * 外缘不会留下硬边。
     */
    private static void drawFadedTorus(VertexConsumer builder, Matrix4f matrix, float start, float size,
                                       float inner, float outer, float fadeFrom, float red, float green, float blue, float alpha) {
        // Clamps the start of the fade into the range inner to outer. If fadeFrom is past outer,
        // the whole ring is solid and the fade band is empty.
        float solidEnd = Math.max(inner, Math.min(fadeFrom, outer));
        if (solidEnd > inner) {
            drawTorus(builder, matrix, start, size, inner, solidEnd, red, green, blue, alpha);
        }
        float bandWidth = outer - solidEnd;
        if (bandWidth <= 0F) {
            return;
        }
        // Splits the fade band into bands about 2 units wide. A 28-unit band gives 14 bands.
        int segments = Math.max(1, Math.round(bandWidth / FADE_STEP));
        for (int segment = 0; segment < segments; segment++) {
            float a = solidEnd + bandWidth * segment / segments;
            float b = solidEnd + bandWidth * (segment + 1) / segments;
            // Each band takes one alpha, sampled at its middle radius. For the first band, 72 to
            // 74, the middle is 73, t is 1/28, and the fade is about 0.996.
            float strength = alpha * outerFade((a + b) * 0.5F, fadeFrom, outer);
            // Bands that are almost transparent are skipped, so no quads are emitted for them.
            if (strength <= 0.002F) {
                continue;
            }
            drawTorus(builder, matrix, start, size, a, b, red, green, blue, strength);
        }
    }

    /**
     * Returns 1 inside fadeFrom and 0 at outer. Between them it returns an inverted smoothstep, so
     * the midpoint gives 0.5 and the ends meet 1 and 0 with zero slope.
     */
    private static float outerFade(float radius, float fadeFrom, float outer) {
        if (radius <= fadeFrom) {
            return 1F;
        }
        if (radius >= outer) {
            return 0F;
        }
        float t = (radius - fadeFrom) / (outer - fadeFrom);
        return 1F - t * t * (3F - 2F * t);
    }

    /**
     * Converts polar coordinates, with the angle in degrees, to a flat vertex at z 0.
     */
    private static void addVertex(VertexConsumer builder, Matrix4f matrix, float radius, float angle,
                                  float red, float green, float blue, float alpha) {
        double radians = Math.toRadians(angle);
        float x = (float) (Math.cos(radians) * radius);
        float y = (float) (Math.sin(radians) * radius);
        builder.addVertex(matrix, x, y, 0F).setColor(red, green, blue, alpha);
    }

    /**
     * Splits a packed ARGB int into floats from 0 to 1, ordered red, green, blue, alpha to match
     * the array overload of drawTorus.
     */
    private static float[] rgba(int argb) {
        return new float[]{((argb >> 16) & 0xFF) / 255F, ((argb >> 8) & 0xFF) / 255F,
                (argb & 0xFF) / 255F, ((argb >>> 24) & 0xFF) / 255F};
    }

    private static void drawTorus(VertexConsumer builder, Matrix4f matrix, float start, float size,
                                  float inner, float outer, float[] color) {
        drawTorus(builder, matrix, start, size, inner, outer, color[0], color[1], color[2], color[3]);
    }

    private static void drawSliceDivider(VertexConsumer builder, Matrix4f matrix, float angle, float alpha) {
        float startRadius = 40F;
        float endRadius = 100F;
        float length = endRadius - startRadius;
        if (length <= 0F) {
            return;
        }
        // Draws the divider as 1-unit pieces from radius 40 to 100, which is 60 pieces. Each piece
        // gets its own alpha from its center radius.
        for (float radius = startRadius; radius < endRadius; radius += DIVIDER_STEP) {
            float nextRadius = Math.min(endRadius, radius + DIVIDER_STEP);
            float center = (radius + nextRadius) * 0.5F;
            float progress = (center - startRadius) / length;
            float segmentAlpha = alpha * DIVIDER_ALPHA * dividerFade(progress);
            if (segmentAlpha <= 0.002F) {
                continue;
            }
            addRadialQuad(builder, matrix, angle, radius, nextRadius, DIVIDER_THICKNESS,
                    DIVIDER_COLOR[0], DIVIDER_COLOR[1], DIVIDER_COLOR[2], segmentAlpha);
        }
    }

    /**
     * Alpha along the divider is 0 at both ends and peaks at progress 0.25, with each side eased
     * by smoothstep. For example, progress 0.625 gives eased (1 − 0.625) / 0.75 = 0.5, and
     * smoothstep(0.5) = 0.5.
     */
    private static float dividerFade(float progress) {
        if (progress <= 0F || progress >= 1F) {
            return 0F;
        }
        float eased = progress <= DIVIDER_PEAK
                ? progress / DIVIDER_PEAK
                : (1F - progress) / (1F - DIVIDER_PEAK);
        return eased * eased * (3F - 2F * eased);
    }

    private static void addRadialQuad(VertexConsumer builder, Matrix4f matrix, float angle,
                                      float radiusA, float radiusB, float thickness,
                                      float red, float green, float blue, float alpha) {
        // Turns the half-thickness into an angle at each radius (arc length divided by radius), so
        // the line keeps the same 0.35-unit width along its length. At radius 40 this is 0.175 /
        // 40 radians, about 0.25 degrees. The max guards against radius 0.
        float thicknessA = (float) Math.toDegrees((thickness * 0.5F) / Math.max(0.001F, radiusA));
        float thicknessB = (float) Math.toDegrees((thickness * 0.5F) / Math.max(0.001F, radiusB));
        addVertex(builder, matrix, radiusB, angle - thicknessB, red, green, blue, alpha);
        addVertex(builder, matrix, radiusA, angle - thicknessA, red, green, blue, alpha);
        addVertex(builder, matrix, radiusA, angle + thicknessA, red, green, blue, alpha);
        addVertex(builder, matrix, radiusB, angle + thicknessB, red, green, blue, alpha);
    }

    private void drawEntry(GuiGraphics graphics, Font font, int slot, int slots, float alpha) {
        // Icons sit at radius 66, between the inner edge (40) and the outer edge (100).
        // Subtracting 8 moves from the icon center to the top-left corner of a 16×16 item.
        double radians = Math.toRadians(RadialMenuLayout.iconAngleDegrees(slot, slots));
        float radius = 66F;
        float centerX = (float) (Math.cos(radians) * radius);
        float centerY = (float) (Math.sin(radians) * radius);
        int x = Math.round(centerX - 8F);
        int y = Math.round(centerY - 8F);
        if (CosmicSleeveBeltClient.isUnlocked(slot)) {
            ItemStack stack = CosmicSleeveBeltClient.stack(slot);
            // An unlocked slot with an empty stack draws nothing.
            if (stack.isEmpty()) {
                return;
            }
            // The tint carries the wheel's alpha into the item draw. It is reset to opaque
            // afterwards so later GUI drawing is not faded.
            graphics.setColor(1F, 1F, 1F, alpha);
            FadingItemRenderer.render(graphics, stack, x, y);
            graphics.renderItemDecorations(font, stack, x, y);
            graphics.setColor(1F, 1F, 1F, 1F);
        } else {
            graphics.setColor(1F, 1F, 1F, alpha);
            // Blending is enabled so the tinted alpha actually makes the lock sprite translucent.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The 12-wide lock is offset by 2, which centers it in the 16-wide item cell.
            graphics.blitSprite(LOCK_SPRITE, x + 2, y, LOCK_WIDTH, LOCK_HEIGHT);
            RenderSystem.disableBlend();
            graphics.setColor(1F, 1F, 1F, 1F);
        }
    }

    private void drawCenterHint(GuiGraphics graphics, Font font, int hoveredSlot, float alpha) {
        // There are three cases: nothing hovered inside the disc shows the title, a locked slot
        // shows the unlock requirement, and otherwise the slot's item name is shown.
        boolean trackHovered = hoveredSlot >= 0 && CosmicSleeveBeltClient.hoveredInsideDisc();
        if (!trackHovered) {
            drawDefaultWheelCenter(graphics, font, alpha,
                    Component.translatable("gui.eden_power.cosmic_sleeve.title").getString());
            return;
        }
        if (!CosmicSleeveBeltClient.isUnlocked(hoveredSlot)) {
            drawLockedWheelCenter(graphics, font, alpha,
                    Component.translatable("gui.eden_power.cosmic_sleeve.title").getString(),
                    MainKeybind.BELT_KEY.getTranslatedKeyMessage().getString(),
                    Component.translatable("gui.eden_power.wheel.need_level", hoveredSlot + 1).getString());
            return;
        }
        String name = centerName(hoveredSlot);
        drawSelectedWheelCenter(graphics, font, alpha, name == null
                        ? Component.translatable("gui.eden_power.wheel.empty_slot").getString()
                        : name,
                MainKeybind.BELT_KEY.getTranslatedKeyMessage().getString(),
                Component.translatable("gui.eden_power.wheel.action.main_hand").getString(),
                Component.translatable("gui.eden_power.wheel.action.main_hand").getString(),
                Component.translatable("gui.eden_power.wheel.action.off_hand").getString());
    }

    /**
     * Returns null for an empty stack, and the caller replaces it with the empty-slot text.
     */
    private static String centerName(int slot) {
        if (!CosmicSleeveBeltClient.isUnlocked(slot)) {
            return Component.translatable("gui.eden_power.locked").getString();
        }
        ItemStack stack = CosmicSleeveBeltClient.stack(slot);
        return stack.isEmpty() ? null : stack.getHoverName().getString();
    }

    private static void drawCenterName(GuiGraphics graphics, Font font, String name, int color, float alpha) {
        int width = Math.max(1, font.width(name));
        float scale = Math.min(0.75F, CENTER_TEXT_MAX_WIDTH / width);
        graphics.pose().pushPose();
        graphics.pose().translate(0F, 0F, 1F);
        graphics.pose().scale(scale, scale, 1F);
        graphics.drawString(font, name, -font.width(name) / 2, -font.lineHeight / 2,
                GuiRenderUtil.withAlpha(color, alpha), true);
        graphics.pose().popPose();
    }
}
