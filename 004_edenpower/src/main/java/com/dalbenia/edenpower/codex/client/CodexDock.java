/*
 * Draws codex tooltips inside the side dock panel. renderElements scans the tooltip elements and
 * sends mob data to renderMob, perk data to DockPanel.renderAbility through PerkDockContent, and
 * plain text to DockText. renderMob sizes the content from the panel, fits the detail lines
 * through a shared DockTextCache, and hands header and body drawing to DockPanel as two callbacks.
 * clear drops that cache together with the tooltip caches.
 */
package com.dalbenia.edenpower.codex.client;

import com.mojang.datafixers.util.Either;
import com.dalbenia.edenpower.impl.client.tools.LevelText;
import com.dalbenia.edenpower.impl.client.tooltips.BuffTooltip;
import com.dalbenia.edenpower.impl.client.tooltips.BuffTooltipData;
import com.dalbenia.edenpower.impl.client.tooltips.DockPanel;
import com.dalbenia.edenpower.impl.client.tooltips.DockText;
import com.dalbenia.edenpower.impl.client.tooltips.DockTextCache;
import com.dalbenia.edenpower.impl.client.tooltips.MobInfoTooltip;
import com.dalbenia.edenpower.impl.client.tooltips.MobInfoTooltipData;
import com.dalbenia.edenpower.impl.client.tooltips.TooltipDrawing;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

// 百科内容的 dock 面板渲染：图鉴生物与能力 tooltip 在侧栏中的绘制。
public final class CodexDock {
    // 缓存适配侧栏后的生物文字行。
    private static final DockTextCache MOB_TEXT_FIT = new DockTextCache();

    private CodexDock() {
    }

    /**
     * Clears the three caches together, so no fitted text or tooltip cache survives the reset.
     */
    public static void clear() {
        MOB_TEXT_FIT.clear();
        BuffTooltip.clearCache();
        MobInfoTooltip.clearCache();
    }

    // 在给定面板内绘制生物 tooltip：头部为图标、标题与等级，正文为适配后的详情行，其后是动作行。
    public static void renderMob(GuiGraphics gui, Font font, MobInfoTooltipData data, long environment, int panelLeft,
            int panelTop, int panelWidth, int panelHeight) {
        // Content is the panel minus 3 pixels of padding per side, and its height also loses the
        // footer; Math.max keeps every size at least 1. Example: a 120x100 panel with a 12-pixel
        // footer gives contentW 114 and contentH 82.
        int contentW = Math.max(1, panelWidth - 6);
        int contentH = Math.max(1,
                panelHeight - 6 - DockPanel.footerHeight());
        // 28 is the header height also passed to renderPanel, so bodyRoom is what the body text
        // may use; contentH 82 leaves 54.
        int bodyRoom = Math.max(1, contentH - 28);
        Component title = MobInfoTooltip.titleFor(data.entityType(), data.mobName());
        List<Component> details;
        // When detailLines is null or empty, the single fallback line is chosen in order: the
        // description key, then the max-level message if maxed, else the upgrade message with
        // remainingKills.
        if (data.detailLines() != null && !data.detailLines().isEmpty()) {
            details = data.detailLines();
        } else {
            // 无详情行时回退到单行描述。
            Component line = data.descriptionKey() != null
                    ? Component.translatable(data.descriptionKey())
                    : data.maxed()
                    ? Component.translatable("codex.entry.max_level")
                    : Component.translatable("codex.entry.upgrade_remaining", data.remainingKills());
            details = List.of(line);
        }
        // 正文可用高度为动作行预留空间。
        List<Component> actions = data.actionLinesOrEmpty();
        // Actions reserve 4 pixels for the separator gap plus 10 per line, so 3 actions reserve 34
        // pixels and no actions reserve none.
        int fixedBodyHeight = actions.isEmpty() ? 0 : 4 + actions.size() * 10;
        // The fit yields the wrapped lines and a scale that make details fit bodyRoom beside the
        // reserved action height; the same scale goes to renderPanel and to the action separator.
        DockPanel.FittedText fit = MOB_TEXT_FIT.fit(font, details, contentW,
                bodyRoom, fixedBodyHeight, environment);
        int originX = panelLeft + 3;
        int originY = panelTop + 3;
        // The first callback draws the header and the second the body, each given the graphics,
        // font and content width cw.
        DockPanel.renderPanel(gui, font, panelLeft, panelTop, panelWidth, panelHeight, data.maxed(),
                28, fit.scale(),
                (g, f, cw) -> {
                    MobInfoTooltip.drawMobIconBare(g, 0, 0, originX, originY, data.entityType());
                    // Title and level text start at x 26, right of the icon, and are shrunk to fit
                    // the remaining cw - 26 width; the title uses scale 1.3 and the level 0.7.
                    DockText.drawScaledFitted(g, f, title, 26, 3,
                            cw - 26, 1.3f);
                    if (data.showsLevel()) {
                        // Example: level 3 of 10 reads label, separator, then "3/10", colored by
                        // levelColor for those two numbers.
                        String levelText = LevelText.levelLabel() + LevelText.levelSeparator() + data.level() + "/"
                                + data.maxLevel();
                        DockText.drawScaledFitted(g, f, Component.literal(levelText), 26,
                                16, cw - 26, 0.7f,
                                LevelText.levelColor(data.level(), data.maxLevel()));
                    }
                    // The header separator at y 25 sits just inside the 28-pixel header.
                    TooltipDrawing.drawSeparation(g, 0, 25, cw, data.maxed());
                },
                (g, f, cw) -> {
                    // 正文：适配后的详情行。
                    int cursorY = 0;
                    for (FormattedCharSequence line : fit.lines()) {
                        g.drawString(f, line, 0, cursorY, 0xFFFFFF, true);
                        // Each detail line advances 10 pixels, the same step used for the action
                        // lines.
                        cursorY += 10;
                    }
                    if (!actions.isEmpty()) {
                        // Actions start 2 pixels below the last detail line, where the separator
                        // is drawn, and the first action follows 4 pixels lower.
                        int actionsTop = cursorY + 2;
                        cursorY = actionsTop + 4;
                        TooltipDrawing.drawSeparation(g, 0, actionsTop, cw, data.maxed(), fit.scale());
                        for (Component line : actions) {
                            g.drawString(f, line, 0, cursorY, 0xFFFFFF, true);
                            cursorY += 10;
                        }
                    }
                });
    }

    // 按 tooltip 元素分派 dock 渲染：生物与能力数据各自成板，纯文字合并为一板；没有可渲染内容时返回 false。
    public static boolean renderElements(GuiGraphics gui, Font font,
            List<Either<FormattedText, TooltipComponent>> elements, long environment, int left, int top, int width,
            int height) {
        // The first renderable element decides the whole panel: mob or perk data returns at once,
        // while the first text element renders every text element in the list as one panel,
        // including text after skipped components.
        for (Either<FormattedText, TooltipComponent> element : elements) {
            Optional<TooltipComponent> componentOpt = element.right();
            if (componentOpt.isPresent()) {
                TooltipComponent component = componentOpt.get();
                if (component instanceof MobInfoTooltipData mobData) {
                    renderMob(gui, font, mobData, environment, left, top, width, height);
                    return true;
                }
                if (component instanceof BuffTooltipData buffData) {
                    DockPanel.renderAbility(gui, font, new PerkDockContent(buffData),
                            left, top, width, height);
                    return true;
                }
                // 其它 component 类型不参与 dock 渲染。
            } else {
                // 纯文字 tooltip：收集全部文字元素单独渲染。
                List<Component> lines = new ArrayList<>();
                for (Either<FormattedText, TooltipComponent> e : elements) {
                    Optional<FormattedText> textOpt = e.left();
                    if (textOpt.isPresent()) {
                        // FormattedText that is not a Component is flattened to a literal string,
                        // so its styling is lost.
                        lines.add(textOpt.get() instanceof Component c ? c : Component.literal(textOpt.get().getString()));
                    }
                }
                if (!lines.isEmpty()) {
                    DockText.render(gui, font, null, lines, environment,
                            () -> { throw new IllegalStateException("图鉴已确认非空的文字贡献不应回退空栏"); },
                            left, top, width, height);
                    return true;
                }
            }
        }
        // Reached only for an empty list or when every element is a component of some other type.
        return false;
    }

}
