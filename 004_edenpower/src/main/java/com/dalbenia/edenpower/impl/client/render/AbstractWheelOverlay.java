/*
 * Gives wheel overlay layers shared helpers for the wheel hub: a translucent filled disc, then one
 * to four centered text lines scaled to fit. The default, selected and locked variants differ only
 * in line text, colors and scale cap. The disc and text are drawn around the current pose origin,
 * so callers must translate the pose to the wheel center first. Each hub helper flushes the GUI
 * buffer before returning, so its geometry is submitted under the pose it was built with. A
 * separate helper draws a title through BeltDiskTitle after moving the pose to the right edge at
 * mid height, scaled from layout units to GUI units.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.tools.RadialMenuLayout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

/** Shared logic for center wheel overlays. */
public abstract class AbstractWheelOverlay implements LayeredDraw.Layer
{
    // Center wheel text colors (ARGB).
    protected static final int CENTER_MAIN       = 0xFFFFFFFF;
    protected static final int CENTER_ACTION     = 0xFF7FE0C0;
    protected static final int CENTER_DIM        = 0xFFB9B9B9;
    protected static final int CENTER_LOCKED     = 0xFFFFD066;
    /**
     * Base fill of the disc; its alpha is rescaled by the overlay alpha through withAlpha.
     */
    private static final int CENTER_BG = 0x66000000;
    /**
     * Width that the widest center line is fitted into after scaling.
     */
    private static final float CENTER_TEXT_MAX_WIDTH = 100.0f;
    private static final float DEFAULT_TITLE_MAX_WIDTH = 72.0f;

    protected final void drawWheelCenterBackground(GuiGraphics g, float alpha)
    {
        VertexConsumer buffer = g.bufferSource().getBuffer(RenderType.gui());
        Matrix4f matrix = g.pose().last().pose();
        int color = GuiRenderUtil.withAlpha(CENTER_BG, alpha);
        // Channels are unpacked to 0-1 floats for the vertex consumer; the unsigned shift on alpha
        // avoids sign extension from the high bit.
        float r = ((color >> 16) & 0xFF) / 255f;
        float gg = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        float a = ((color >>> 24) & 0xFF) / 255f;
        float innerRadius = 40.0f;
        // Resolves to 300 segments, which keeps the 40-unit circle smooth.
        int segs = Math.max(12, Math.round(300.0f));
        ArcSamples arc = ArcSamples.get(0.0f, 360.0f, segs);
        // Each segment is emitted as a degenerate quad (edge point, center twice, next edge
        // point), so the quad-based gui render type draws one wedge of a filled disc.
        for (int i = 0; i < segs; i++)
        {
            buffer.addVertex(matrix, arc.x(i, innerRadius), arc.y(i, innerRadius), 0f).setColor(r, gg, b, a);
            buffer.addVertex(matrix, 0f, 0f, 0f).setColor(r, gg, b, a);
            buffer.addVertex(matrix, 0f, 0f, 0f).setColor(r, gg, b, a);
            buffer.addVertex(matrix, arc.x(i + 1, innerRadius), arc.y(i + 1, innerRadius), 0f).setColor(r, gg, b, a);
        }
        g.flush();
    }

    protected final void drawDefaultWheelCenter(GuiGraphics g, Font font, float alpha, String title)
    {
        drawWheelCenterBackground(g, alpha);
        // The single title may grow to 1.05 scale but shrinks when wider than 72 units.
        drawWheelCenterLines(g, font, alpha, new String[]{title}, new int[]{CENTER_MAIN}, 1.05f, DEFAULT_TITLE_MAX_WIDTH);
    }

    protected final void drawSelectedWheelCenter(GuiGraphics g, Font font, float alpha, String name,
                                                 String releaseKey, String releaseAction,
                                                 String leftAction, String rightAction)
    {
        drawWheelCenterBackground(g, alpha);
        // Four lines: name, then the release, left-click and right-click actions, with the three
        // action lines tinted alike.
        drawWheelCenterLines(g, font, alpha, new String[]{
                name,
                Component.translatable("gui.eden_power.wheel.release", releaseKey, releaseAction).getString(),
                Component.translatable("gui.eden_power.wheel.left", leftAction).getString(),
                Component.translatable("gui.eden_power.wheel.right", rightAction).getString()
        }, new int[]{CENTER_MAIN, CENTER_ACTION, CENTER_ACTION, CENTER_ACTION}, 0.68f, CENTER_TEXT_MAX_WIDTH);
    }

    protected final void drawLockedWheelCenter(GuiGraphics g, Font font, float alpha, String name,
                                               String releaseKey, String requirement)
    {
        drawWheelCenterBackground(g, alpha);
        // Locked variant: the release line shows the locked label, the left line shows the
        // requirement and the right line shows the no-action label.
        String locked = Component.translatable("gui.eden_power.locked").getString();
        String releaseNone = Component.translatable("gui.eden_power.wheel.action.none").getString();
        drawWheelCenterLines(g, font, alpha, new String[]{
                name,
                Component.translatable("gui.eden_power.wheel.release", releaseKey, locked).getString(),
                Component.translatable("gui.eden_power.wheel.left", requirement).getString(),
                Component.translatable("gui.eden_power.wheel.right", releaseNone).getString()
        }, new int[]{CENTER_MAIN, CENTER_LOCKED, CENTER_DIM, CENTER_DIM}, 0.68f, CENTER_TEXT_MAX_WIDTH);
    }

    protected final void drawWheelCenterLines(GuiGraphics g, Font font, float alpha, String[] lines, int[] colors)
    {
        drawWheelCenterLines(g, font, alpha, lines, colors, 0.72f, CENTER_TEXT_MAX_WIDTH);
    }

    private static void drawWheelCenterLines(GuiGraphics g, Font font, float alpha,
                                             String[] lines, int[] colors,
                                             float maxFontScale, float maxTextWidth)
    {
        // Empty or mismatched arrays draw nothing instead of indexing out of bounds.
        if (lines.length == 0 || lines.length != colors.length) return;
        // Starting at 1 keeps the scale division finite when every line is empty.
        int maxW = 1;
        int[] widths = new int[lines.length];
        for (int i = 0; i < lines.length; i++)
        {
            widths[i] = font.width(lines[i]);
            maxW = Math.max(maxW, widths[i]);
        }
        // Fits the widest line into maxTextWidth but never exceeds maxFontScale; e.g. a 200 px
        // line with cap 0.68 and width 100 gives 0.5.
        float scale = Math.min(maxFontScale, maxTextWidth / maxW);
        g.pose().pushPose();
        // Z offset of 1 puts the text in front of the disc drawn at z 0.
        g.pose().translate(0, 0, 1.0f);
        g.pose().scale(scale, scale, 1.0f);
        int lineH = 17;
        // Centers the block vertically: with 4 lines and lineH 17, the first line starts at -25.5
        // minus half the font height, so the block's middle sits on the origin.
        float start = -((lines.length - 1) / 2.0f) * lineH - font.lineHeight / 2.0f;
        for (int i = 0; i < lines.length; i++)
        {
            float y = start + i * lineH;
            // Offset by half each line's width so every line is centered horizontally in the
            // scaled space.
            HudTextBatch.draw(g, font, lines[i], -widths[i] / 2, Math.round(y), GuiRenderUtil.withAlpha(colors[i], alpha));
        }
        // Flush while the scale transform is still applied.
        g.flush();
        g.pose().popPose();
    }

    /** Draws a single wheel's title with the belt disk title renderer. */
    protected final void drawSingleWheelTitle(GuiGraphics g, Font font, float alpha, String title)
    {
        Minecraft minecraft = Minecraft.getInstance();
        // Converts layout units to GUI units; e.g. 2 pixels per unit with GUI width 480 and screen
        // width 1920 gives 0.5, and the max with 1 guards a zero screen width.
        float guiScale = (float) ((double) RadialMenuLayout.unitPixels() * g.guiWidth()
                / Math.max(1, minecraft.getWindow().getScreenWidth()));
        g.pose().pushPose();
        g.pose().translate(g.guiWidth(), g.guiHeight() / 2.0f, 0);
        g.pose().scale(guiScale, guiScale, 1.0f);
        // Passes a one-element index list and a label function that returns this title for any
        // index.
        BeltDiskTitle.render(g, font, alpha, new int[]{0}, 0.0f, false, index -> title);
        g.pose().popPose();
    }
}
