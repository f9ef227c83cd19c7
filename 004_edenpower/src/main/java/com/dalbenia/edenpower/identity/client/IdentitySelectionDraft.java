/*
 * Holds an identity choice that awaits confirmation. choose() either rejects, acknowledges the
 * current identity, selects at once when switching is free, or stores the choice as a draft.
 * render and renderDocked draw the stored draft, and confirm() selects it through IdentityUi,
 * which must already be installed.
 */
package com.dalbenia.edenpower.identity.client;

import com.dalbenia.edenpower.impl.client.screen.IdentityWidget;
import com.dalbenia.edenpower.impl.client.tools.IdentityIcons;
import com.dalbenia.edenpower.impl.identity.Identity;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class IdentitySelectionDraft {
    private Identity pending;
    private int cost;
    private boolean firstChoice;

    public boolean open() { return pending != null; }
    public void close() { pending = null; }

    public void choose(Identity identity) {
        if (identity == null) { IdentityUi.reject(); return; }
        String current = IdentityProjection.getProfession();
        if (identity.getId().equals(current)) { IdentityUi.click(); return; }
        // A player with no current identity gets the first choice free but still goes through the
        // confirmation.
        boolean firstFree = current == null || current.isBlank();
        // Example: a switch cost of -5 clamps to 0 and selects at once. A cost of 30 with 20
        // points is rejected; with 30 points it becomes a draft costing 30.
        int required = firstFree ? 0 : Math.max(0, IdentityUi.rules().switchCost());
        if (required > 0 && IdentityUi.points() < required) { IdentityUi.reject(); return; }
        IdentityUi.click();
        if (firstFree || required > 0) {
            pending = identity;
            cost = required;
            firstChoice = firstFree;
        } else {
            IdentityUi.select(identity.getId());
        }
    }

    public void confirm() {
        Identity chosen = pending;
        // Clears the draft before selecting; confirm with no draft does nothing.
        close();
        if (chosen != null) IdentityUi.select(chosen.getId());
    }

    /**
     * Returns whether anything was drawn, so the caller can draw something else when no draft is
     * open.
     */
    public boolean renderDocked(GuiGraphics graphics, Font font, int left, int top, int width, int height) {
        if (pending == null) return false;
        IdentityUi.renderLines(graphics, font, IdentityIcons.of(pending), IdentityWidget.tooltipLines(pending),
                left, top, width, height);
        return true;
    }

    public void render(GuiGraphics graphics, Font font, int left, int top, int width, int height,
                       int mouseX, int mouseY) {
        if (pending == null) return;
        // The first-choice dialog uses its own title and body keys, and only the paid body is
        // given the cost.
        Component title = Component.translatable(firstChoice
                ? "gui.eden_power.identity.confirm.first.title"
                : "gui.eden_power.identity.confirm.title");
        Component name = Component.translatable(pending.getDisplayName()).withStyle(ChatFormatting.GOLD);
        Component description = firstChoice
                ? Component.translatable("gui.eden_power.identity.confirm.first.body", name)
                : Component.translatable("gui.eden_power.identity.confirm.body",
                name, Component.literal(String.valueOf(cost)).withStyle(ChatFormatting.GOLD));
        IdentityUi.confirmation(graphics, font, left, top, width, height, title, description, mouseX, mouseY);
    }
}
