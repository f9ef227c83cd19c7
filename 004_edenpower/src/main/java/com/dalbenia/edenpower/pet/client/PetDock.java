/*
 * Lays out and draws a pet card: title and state in a 28 px header, a portrait below it, then text
 * fitted into the space left. Action hints take the text area when present, otherwise the detail
 * lines do. Two DockTextCache instances keep fitted detail text and action text apart. renderLines
 * draws a plain panel of text lines.
 */
package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.impl.client.render.PetPortraitAnimation;
import com.dalbenia.edenpower.impl.client.render.PetPortraitRenderer;
import com.dalbenia.edenpower.impl.client.tooltips.DockPanel;
import com.dalbenia.edenpower.impl.client.tooltips.DockText;
import com.dalbenia.edenpower.impl.client.tooltips.DockTextCache;
import com.dalbenia.edenpower.impl.client.tooltips.TooltipDrawing;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;

final class PetDock {
    private static final DockTextCache DETAILS = new DockTextCache();
    private static final DockTextCache ACTIONS = new DockTextCache();

    static void render(GuiGraphics gui, Font font, Component title, Component state, List<Component> details,
                       List<Component> actions, LivingEntity preview, PetPortraitAnimation animation,
                       int x, int y, int w, int h) {
        int contentW = Math.max(1, w - 6);
        int contentH = Math.max(1, h - 6 - DockPanel.footerHeight());
        // A 3 px margin is kept on each side, and 28 px each is reserved for the header and for
        // text. Example: w 120 and h 200 with a zero footer give contentW 114 and contentH 194;
        // 194 - 56 = 138, min(114, 138) = 114, capped to 72, so detailsY = 28 + 72 + 3 = 103.
        int portraitSize = Math.min(contentW, Math.max(0, contentH - 28 - 28));
        portraitSize = Math.min(portraitSize, 72);
        int detailsY = 28 + portraitSize + 3;
        // The text area is at least 1 px tall even when the portrait fills the content.
        DockPanel.FittedText fit = (actions.isEmpty() ? DETAILS : ACTIONS).fit(font, actions.isEmpty() ? details : actions,
                contentW, Math.max(1, contentH - detailsY), 0, 0L);

        DockPanel.renderPanel(gui, font, x, y, w, h, false, detailsY, 1F, (g, f, cw) -> {
            DockText.drawScaledFitted(g, f, title, 0, 3, cw, 1.3F);
            DockText.drawScaledFitted(g, f, state, 0, 16, cw, .7F);
            TooltipDrawing.drawSeparation(g, 0, 25, cw, false);
        }, (g, f, cw) -> drawFit(g, f, fit, 0));

        // The portrait is skipped at 4 px or less; the scissor clips it to the panel, and finally
        // disables it even if rendering throws.
        if (preview != null && animation != null && portraitSize > 4) {
            int px = x + 3 + (contentW - portraitSize) / 2;
            int py = y + 3 + 28;
            gui.enableScissor(x, y, x + w, y + h);
            try {
                PetPortraitRenderer.render(gui, preview, animation, px, py, portraitSize);
            } finally {
                gui.disableScissor();
            }
        }
    }

    static void renderLines(GuiGraphics gui, Font font, List<Component> lines, int x, int y, int w, int h) {
        DockText.render(gui, font, null, List.copyOf(lines), 0L, () -> DockPanel.renderPanel(gui, font, x, y, w, h, false,
                0, 1F, null, null), x, y, w, h);
    }

    /**
     * Lines step 10 px before scaling, so the spacing shrinks with the text.
     */
    private static void drawFit(GuiGraphics gui, Font font, DockPanel.FittedText fit, int y) {
        gui.pose().pushPose();
        try {
            gui.pose().translate(0F, y, 0F);
            gui.pose().scale(fit.scale(), fit.scale(), 1F);
            int cursor = 0;
            for (FormattedCharSequence line : fit.lines()) {
                gui.drawString(font, line, 0, cursor, 0xFFFFFF, true);
                cursor += 10;
            }
        } finally {
            gui.pose().popPose();
        }
    }

    private PetDock() {}
}
