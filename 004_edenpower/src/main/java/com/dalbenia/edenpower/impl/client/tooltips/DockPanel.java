/*
 * Draws a docked panel in three layers: a plate, then header and body content drawn by
 * caller-supplied callbacks, then an optional footer strip held in static state. Callers first
 * work out sizes with footerHeight and fitBody, then call renderPanel. renderPanel clips to the
 * panel rectangle, moves the origin to the padded content corner and scales only the body.
 * renderAbility is the full path for ability details: it sums the heights of the fixed blocks,
 * asks the content for a fitted description, and draws the icon, title, separators and blocks
 * through renderPanel. The footer is shared by every panel drawn until it is set again or cleared.
 */
package com.dalbenia.edenpower.impl.client.tooltips;

import com.dalbenia.edenpower.impl.client.tools.HdDraw;

import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * 固定停靠面板：绘制面板底板、头部、可缩放的正文以及底条。
 */
public final class DockPanel {

    /** 板身内缩。 */
    public static final int PADDING = 3;

    /** 标题行的板身 y。 */
    public static final int TITLE_Y = PADDING;
    /** 标题左缘——为图标让位。 */
    public static final int TITLE_X = 26;
    /** 等级副标题行板身 y。 */
    public static final int LEVEL_Y = 16;
    /** 标题字号上限；按板宽等比适缩在此上限内。 */
    public static final float TITLE_SCALE = 1.3f;
    /** 等级副标题字号上限。 */
    public static final float LEVEL_SCALE = TITLE_SCALE / 1.3f * 0.7f;
    /** 正文文字的基础缩放。 */
    public static final float DETAIL_TEXT_SCALE = 0.7f;
    /** 头部分隔线的板身 y。 */
    public static final int SEPARATOR_Y = 25;
    /** 正文起始的板身 y——紧贴 SEPARATOR_Y 下。 */
    public static final int DESCRIPTION_Y = SEPARATOR_Y + 3;
    /**
     * Unscaled height of one text row. fitBody multiplies it by the line count to get natural
     * height, and the body callbacks step y by the same amount, so both must stay in step.
     */
    public static final int LINE_HEIGHT = 10;

    /** 板身内容层的 z。 */
    private static final int CONTENT_Z = 401;
    /** 底条单行高度。 */
    private static final int FOOTER_LINE_H = Math.round(7.0f);
    /** 底条分隔线与底条文字之间的间距。 */
    private static final int FOOTER_DIVIDER_GAP = 3;
    /** 底条文字颜色。 */
    private static final int FOOTER_COLOR = 0xFFB3A488;
    /** 正文适缩的最小缩放。 */
    private static final float MIN_BODY_SCALE = 0.45f;

    /**
     * Allocation rows are drawn at this scale inside the already scaled body, and
     * allocationBlockHeight reserves height with the same factor.
     */
    private static final float ALLOCATION_TEXT_SCALE = 0.85f;
    private static final Component REQUIREMENT_LINE = Component.translatable("gui.eden_power.requirements")
            .withStyle(ChatFormatting.DARK_GRAY);

    /**
     * Footer lines read by footerHeight and drawFrameFooter. The list is stored as given, not
     * copied, so later changes to it by the caller appear on the next draw; it never holds an
     * empty list.
     */
    @Nullable
    private static List<Component> frameFooter;

    private DockPanel() {
    }

    /** 设置底条行；null 或空列表即清除。 */
    public static void setFrameFooter(@Nullable List<Component> lines) {
        // Normalising empty to null leaves both readers with a single absent case.
        frameFooter = lines == null || lines.isEmpty() ? null : lines;
    }

    /** 清除底条。 */
    public static void clearFrameFooter() {
        frameFooter = null;
    }

    /** 底条占高（含分隔线与间距）；无底条时为 0。 */
    public static int footerHeight() {
        List<Component> lines = frameFooter;
        // Five pixels are added for the divider and its gap; for example two lines give 3 + 2 + 2
        // × 7 = 19 pixels, which callers take off the room left for the body.
        return lines == null || lines.isEmpty() ? 0 : 3 + 2 + lines.size() * FOOTER_LINE_H;
    }

    /** 内容自绘函数——板身坐标系内绘制。 */
    @FunctionalInterface
    public interface Content {
        /**
         * Called with the pose already translated to the padded content corner, so drawing starts
         * at (0, 0); contentW is the unscaled inner width, panel width minus twice PADDING, at
         * least 1.
         */
        void draw(GuiGraphics g, Font font, int contentW);
    }

    /**
     * 绘制停靠面板。
     *
     * @param headerHeight 头部内容占高（板身像素，正文从此处开始）。
     * @param bodyScale    正文缩放。
     * @param header       头部自绘（板身坐标）。
     * @param body         正文自绘（板身坐标）；在 headerHeight 处以 bodyScale 缩放。
     */
    public static void renderPanel(GuiGraphics gui, @Nullable Font font, int panelLeft, int panelTop, int panelWidth,
            int panelHeight, boolean maxed, int headerHeight, float bodyScale,
            @Nullable Content header, @Nullable Content body) {

        // The tint is set before the plate and reset straight after, so a maxed panel gets a warm
        // plate while the text drawn later keeps its own colours.
        if (maxed) HdDraw.tint(gui, 1.0F, 0.92F, 0.70F, 1.0F);
        ModTooltipStyle.drawPanelPlate(gui, panelLeft, panelTop, panelWidth, panelHeight, ModTooltipStyle.PanelKind.RIGHT);
        HdDraw.resetTint(gui);

        int contentX = panelLeft + PADDING;
        int contentY = panelTop + PADDING;
        int contentW = Math.max(1, panelWidth - PADDING * 2);

        // Without a font only the plate is drawn, with no header, body or footer.
        if (font == null) return;

        // The scissor clips header, body and footer to the panel rectangle, so text that still
        // overflows at the minimum body scale is cut at the panel edge.
        gui.enableScissor(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight);
        gui.pose().pushPose();
        try {
            gui.pose().translate(contentX, contentY, CONTENT_Z);
            if (header != null) header.draw(gui, font, contentW);
            if (body != null) {
                // Clamped to [0.05, 1]: the body can shrink but never grows past its unscaled
                // size.
                float scale = Math.min(1.0f, Math.max(0.05f, bodyScale));
                gui.pose().pushPose();
                try {
                    // The body origin sits headerHeight below the content corner, and the scale
                    // comes after the translate, so only the body's own drawing shrinks, not its
                    // offset.
                    gui.pose().translate(0, headerHeight, 0);
                    gui.pose().scale(scale, scale, 1.0f);
                    body.draw(gui, font, contentW);
                } finally {
                    gui.pose().popPose();
                }
            }
            // The footer is drawn inside the outer pose but outside the body's scaled pose, so it
            // keeps full layout size and stays pinned to the bottom whatever bodyScale is.
            drawFrameFooter(gui, font, panelHeight, contentW);
        } finally {
            // Pops run in finally blocks, so an exception in a callback still leaves the pose
            // stack and scissor balanced.
            gui.pose().popPose();
            gui.disableScissor();
        }
    }

    /** 底条——贴板身底缘，逐行居中并按板宽缩小。 */
    private static void drawFrameFooter(GuiGraphics gui, Font font, int panelHeight, int contentW) {
        List<Component> lines = frameFooter;
        if (lines == null || lines.isEmpty()) return;
        // Lines are laid out upward from the bottom of the padded area: with panelHeight 100 and
        // two lines, contentH is 94, blockTop is 94 − 14 = 80 and the divider sits at 80 − 3 − 1 =
        // 76.
        int contentH = Math.max(1, panelHeight - PADDING * 2);
        int blockH = lines.size() * FOOTER_LINE_H;
        int blockTop = contentH - blockH;
        TooltipDrawing.drawSeparation(gui, 0, blockTop - FOOTER_DIVIDER_GAP - 1, contentW, false, 1.0f);
        int y = blockTop;
        for (Component line : lines) {
            int w = Math.max(1, font.width(line));
            // Each line is drawn at the detail scale, or smaller if it would not fit: a 200-pixel
            // line in a 100-pixel content width gets scale 0.5.
            float scale = Math.min(DETAIL_TEXT_SCALE, (float) contentW / w);
            // Centres the scaled line: an 80-pixel line at 0.7 is 56 wide, so in 100 pixels x =
            // round(44 × 0.5) = 22. Clamping at 0 keeps a line from starting left of the content
            // edge.
            int x = Math.max(0, Math.round((contentW - w * scale) * 0.5f));
            gui.pose().pushPose();
            gui.pose().translate(x, y, 0);
            gui.pose().scale(scale, scale, 1.0f);
            gui.drawString(font, line, 0, 0, FOOTER_COLOR, true);
            gui.pose().popPose();
            y += FOOTER_LINE_H;
        }
    }

    /** 正文适缩的结果：缩放、换行后的行、未缩放的自然高度。 */
    public record FittedText(float scale, List<FormattedCharSequence> lines, int naturalHeight) {}

    /**
     * 按给定板宽/可用高度换行并求缩放；放不下时对缩放做 16 轮二分，换行宽度随缩放放大。
     *
     * @param extraFixedHeight 换行文字之外另占的高度（板身像素）。
     * @param baseScale        基础缩放。
     */
    public static FittedText fitBody(int contentW, int bodyRoom, int extraFixedHeight, float baseScale, IntFunction<List<FormattedCharSequence>> wrap) {
        // The base scale is floored at 0.05 so the divisions below stay finite.
        baseScale = Math.max(0.05f, baseScale);
        // The wrap width is the content width divided by the scale the text will be drawn at, so
        // lines fill the width once scaled: 100 pixels at 0.7 wraps at 143.
        List<FormattedCharSequence> full = wrap.apply(Math.max(1, Math.round(contentW / baseScale)));
        int fullNatural = full.size() * LINE_HEIGHT + extraFixedHeight;
        if (fullNatural * baseScale <= bodyRoom) return new FittedText(baseScale, full, fullNatural);
        // The relative factor is searched between MIN_BODY_SCALE and 1. Each trial rewraps at a
        // wider width, since smaller text fits more characters per line. The search keeps the
        // largest factor found to fit; for example 12 lines at 0.7 need 84 pixels, so with 60
        // available it settles where rewrapped height × 0.7 × factor stays within 60.
        float lo = MIN_BODY_SCALE, hi = 1.0f;
        for (int i = 0; i < 16; i++) {
            float mid = (lo + hi) * 0.5f;
            int w = Math.max(1, Math.round(contentW / (baseScale * mid)));
            int natural = wrap.apply(w).size() * LINE_HEIGHT + extraFixedHeight;
            // lo only rises when a trial fits, so if none does it stays at MIN_BODY_SCALE, and the
            // body is drawn at that floor and clipped.
            if (natural * baseScale * mid <= bodyRoom) lo = mid; else hi = mid;
        }
        int w = Math.max(1, Math.round(contentW / (baseScale * lo)));
        List<FormattedCharSequence> chosen = wrap.apply(w);
        // The returned scale is base times factor, and the natural height is the unscaled height
        // of the chosen wrap, which renderAbility uses to place the toggle row.
        return new FittedText(baseScale * lo, chosen, chosen.size() * LINE_HEIGHT + extraFixedHeight);
    }

    /** 基础缩放为 1.0 的 fitBody。 */
    public static FittedText fitBody(int contentW, int bodyRoom, int extraFixedHeight, IntFunction<List<FormattedCharSequence>> wrap) {
        return fitBody(contentW, bodyRoom, extraFixedHeight, 1.0f, wrap);
    }

    /** 分配块占高——行数×行高×分配文字缩放。 */
    private static int allocationBlockHeight(int lineCount) {
        // Rounded to the nearest pixel: three lines give round(3 × 10 × 0.85) = round(25.5) = 26.
        return Math.round(lineCount * LINE_HEIGHT * ALLOCATION_TEXT_SCALE);
    }

    /** 绘制能力详情面板：图标、标题、描述、分配、操作、需求与开关行。 */
    public static void renderAbility(GuiGraphics gui, Font font, AbilityDockContent c,
            int panelLeft, int panelTop, int panelWidth, int panelHeight) {
        int contentW = Math.max(1, panelWidth - PADDING * 2);
        // The footer height is taken off before the body room is worked out, so fitted text stops
        // above the footer.
        int contentH = Math.max(1, panelHeight - PADDING * 2 - footerHeight());
        int bodyRoom = Math.max(1, contentH - DESCRIPTION_Y);
        List<Component> allocation = c.allocationLines();
        List<Component> detail = c.actionLines();
        List<Component> infos = c.requirementLines();
        boolean expanded = c.expandedRequirements();
        Component toggleLine = c.toggleLine();
        boolean hasInfos = !infos.isEmpty();

        // 描述以外各块的固定占高
        boolean maxed = c.maxed();
        // Each present block costs PADDING + 1 pixels for its separator gap plus its rows. These
        // heights go into fitBody, so the description and the blocks shrink together; three
        // allocation lines and a collapsed requirements hint give (4 + 26) + (4 + 10) = 44.
        int fixedBodyHeight = 0;
        if (!allocation.isEmpty()) fixedBodyHeight += PADDING + 1 + allocationBlockHeight(allocation.size());
        if (!detail.isEmpty()) fixedBodyHeight += PADDING + 1 + detail.size() * LINE_HEIGHT;
        if (hasInfos) fixedBodyHeight += PADDING + 1 + (expanded ? 1 + 1 + infos.size() * LINE_HEIGHT : LINE_HEIGHT);
        if (toggleLine != null) fixedBodyHeight += TooltipDrawing.toggleBlockHeight(toggleLine);

        // The content does the wrapping and any caching; its result supplies both the body scale
        // and the natural height used for the toggle.
        FittedText fit = c.fitted(contentW, bodyRoom, fixedBodyHeight);
        int bodyNatural = fit.naturalHeight();
        float bodyScale = fit.scale();

        renderPanel(gui, font, panelLeft, panelTop, panelWidth, panelHeight, maxed,
                DESCRIPTION_Y, fit.scale(),
                /* header: 图标 + 标题行 + 分隔线  body: 描述 + 各信息块 */
                (g, f, cw) -> {
                    c.drawIcon(g);
                    renderTitleRow(g, f, c, cw);
                    TooltipDrawing.drawSeparation(g, 0, SEPARATOR_Y, cw, maxed);
                },
                (g, f, cw) -> {
                    int y = 0;
                    for (FormattedCharSequence line : fit.lines()) {
                        g.drawString(f, line, 0, y, 0xFFFFFF, true);
                        y += LINE_HEIGHT;
                    }
                    if (!allocation.isEmpty()) {
                        // Separators sit PADDING - 1 below the previous row. The block's rows
                        // start PADDING + 1 below the previous row.
                        int sepY = y + PADDING - 1;
                        // Advancing by PADDING + 1 matches what fixedBodyHeight counted for this
                        // block; changing one without the other puts the blocks out of step with
                        // the fitted scale.
                        y += PADDING + 1;
                        TooltipDrawing.drawSeparation(g, 0, sepY, cw, maxed, bodyScale);
                        g.pose().pushPose();
                        g.pose().translate(0, y, 0);
                        g.pose().scale(ALLOCATION_TEXT_SCALE, ALLOCATION_TEXT_SCALE, 1.0f);
                        int ay = 0;
                        for (Component la : allocation) {
                            g.drawString(f, la, 0, ay, 0xFFFFFF, true);
                            ay += LINE_HEIGHT;
                        }
                        g.pose().popPose();
                        // y advances by the rounded block height, the same value fixedBodyHeight
                        // reserved, rather than by the scaled row sum.
                        y += allocationBlockHeight(allocation.size());
                    }
                    if (!detail.isEmpty()) {
                        int sepY = y + PADDING - 1;
                        y += PADDING + 1;
                        TooltipDrawing.drawSeparation(g, 0, sepY, cw, maxed, bodyScale);
                        for (Component a : detail) {
                            g.drawString(f, a, 0, y, 0xFFFFFF, true);
                            y += LINE_HEIGHT;
                        }
                    }
                    if (!infos.isEmpty()) {
                        int sepY = y + PADDING - 1;
                        y += PADDING + 1;
                        // 展开时列出全部需求，否则只显示一行提示。
                        if (expanded) {
                            TooltipDrawing.drawSeparation(g, 0, sepY, cw, maxed, bodyScale);
                            // sepY + 2 equals the previous row plus PADDING + 1, the same offset
                            // as the collapsed case, matching the 1 + 1 counted for expanded
                            // requirements.
                            y = sepY + 1 + 1;
                            for (Component info : infos) { g.drawString(f, info, 0, y, 0xFFFFFF, true); y += LINE_HEIGHT; }
                        } else {
                            // The single hint row takes LINE_HEIGHT, the amount fixedBodyHeight
                            // reserved for a collapsed block.
                            g.drawString(f, REQUIREMENT_LINE, 0, y, 0xFFFFFF, true);
                        }
                    }
                    // 开关行贴在正文自然高度的底部。
                   if (toggleLine != null) TooltipDrawing.drawToggleLines(g, f, toggleLine, 0, bodyNatural - 1);
                });
    }

    /** 标题行与等级副标题行。 */
    private static void renderTitleRow(GuiGraphics gui, Font font, AbilityDockContent c, int contentW) {
        Component name = c.title();
        int nameRoom = Math.max(1, contentW - TITLE_X);
        int nameW = Math.max(1, font.width(name));
        // The title is capped at TITLE_SCALE and shrunk to fit the room right of the icon: with
        // contentW 120 the room is 94, so a 100-pixel name draws at 0.94.
        float nameScale = Math.min(TITLE_SCALE, (float) (nameRoom) / nameW);
        gui.pose().pushPose();
        gui.pose().translate(TITLE_X, TITLE_Y, 0);
        gui.pose().scale(nameScale, nameScale, 1.0f);
        gui.drawString(font, name, 0, 0, 0xFFFFFFFF, true);
        gui.pose().popPose();

        // 副标题行——可选。
        Component sub = c.levelLine();
        if (sub == null) return;
        int subW = Math.max(1, font.width(sub));
        // The subtitle shares the title's room but is capped at LEVEL_SCALE, which works out to
        // about 0.7.
        float subScale = Math.min(LEVEL_SCALE, (float) (nameRoom) / subW);
        gui.pose().pushPose();
        gui.pose().translate(TITLE_X, LEVEL_Y, 0);
        gui.pose().scale(subScale, subScale, 1.0f);
        gui.drawString(font, sub, 0, 0, c.levelLineColor(), true);
        gui.pose().popPose();
    }
}
