/*
 * Draws a modal confirmation box: a stretched plate texture, a gold title, wrapped body text, and
 * accept and cancel buttons side by side, all lifted in Z above other screen content. Button
 * positions come from confirmX, cancelX and buttonY, which both render and the isOver hit tests
 * use, so clicks line up with what is drawn. Callers pass the box rectangle and the mouse position
 * on every call, and the class keeps no state of its own.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.dalbenia.edenpower.impl.client.render.FeedbackTextures;
import com.dalbenia.edenpower.impl.client.tools.UiHitTest;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Shared modal: plate texture, title, body, two buttons. */
public final class IdentityConfirmPopup {

    private static final ResourceLocation PLATE = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/identity_confirm.png");

    private static final int PLATE_TEX_SCALE = 4;
    /**
     * The source texture is 262x98, stored at 4x (1048x392); blit maps the whole texture onto the
     * box size.
     */
    private static final int PLATE_TEX_W = 262 * PLATE_TEX_SCALE;
    private static final int PLATE_TEX_H = 98 * PLATE_TEX_SCALE;

    private static final int PAD = 10;
    private static final int BTN_W = 72;
    private static final int BTN_H = 18;
    private static final int BTN_GAP = 12;
    private static final int BTN_BOTTOM_PAD = 10;
    private static final int TITLE_GAP = 8;
    private static final int LINE_HEIGHT = 10;

    // Lifts the modal above the other screen elements.
    private static final float POPUP_LIFT_Z = 1300.0F;

    private IdentityConfirmPopup() {}
    /**
     * The two buttons sit on either side of the box centre with BTN_GAP between them; for example,
     * left 0 and width 200 put accept at 22–94 and cancel at 106–178.
     */
    public static int confirmX(int l, int w) { return l + w / 2 - BTN_GAP / 2 - BTN_W; }
    public static int cancelX(int l, int w) { return l + w / 2 + BTN_GAP / 2; }
    /**
     * The buttons' top edge sits BTN_BOTTOM_PAD plus BTN_H above the bottom of the box.
     */
    public static int buttonY(int t, int h) { return t + h - BTN_BOTTOM_PAD - BTN_H; }

    public static boolean isOverConfirm(int l, int t, int w, int h, int mx, int my) {
        return UiHitTest.contains(mx, my, confirmX(l, w), buttonY(t, h), BTN_W, BTN_H);
    }

    public static boolean isOverCancel(int l, int t, int w, int h, int mx, int my) {
        return UiHitTest.contains(mx, my, cancelX(l, w), buttonY(t, h), BTN_W, BTN_H);
    }

    public static void render(GuiGraphics gui, Font font, int l, int t, int w, int h,
                              Component title, Component body, int mx, int my) {
        // Uses the default accept label, with the accept button enabled.
        render(gui, font, l, t, w, h, title, body, mx, my,
                Component.translatable("gui.eden_power.identity.confirm.accept"), true);
    }

    public static void render(GuiGraphics gui, Font font, int l, int t, int w, int h,
                              Component title, Component body, int mx, int my,
                              Component acceptLabel, boolean acceptEnabled) {
        gui.pose().pushPose();
        // The finally block pops the pose even if drawing throws, which keeps the pose stack
        // balanced.
        try {
            gui.pose().translate(0.0F, 0.0F, POPUP_LIFT_Z);
            gui.blit(PLATE, l, t, w, h, 0.0F, 0.0F, PLATE_TEX_W, PLATE_TEX_H, PLATE_TEX_W, PLATE_TEX_H);

            // Clamped to 1 so that a box narrower than its padding still gives font.split a
            // positive width.
            int contentW = Math.max(1, w - PAD * 2);
            // Title in gold.
            drawCenteredScaled(gui, font, title, l + w / 2, t + PAD, contentW, 1.0f, 0xFFFFD966);

            List<FormattedCharSequence> lines = font.split(body, contentW);
            // The body starts below one font line of title plus TITLE_GAP, and each wrapped line
            // then advances by LINE_HEIGHT.
            int bodyY = t + PAD + Math.round(font.lineHeight * 1.0f) + TITLE_GAP;
            for (FormattedCharSequence line : lines) {
                int lw = font.width(line);
                gui.drawString(font, line, l + (w - lw) / 2, bodyY, 0xFFE0E0E0, false);
                bodyY += LINE_HEIGHT;
            }

            int btnY = buttonY(t, h);
            boolean overA = UiHitTest.contains(mx, my, confirmX(l, w), btnY, BTN_W, BTN_H);
            boolean overC = UiHitTest.contains(mx, my, cancelX(l, w), btnY, BTN_W, BTN_H);
            drawButton(gui, font, confirmX(l, w), btnY, overA, true, acceptLabel, acceptEnabled);
            drawButton(gui, font, cancelX(l, w), btnY, overC, false,
                    Component.translatable("gui.eden_power.identity.confirm.cancel"), true);
        } finally {
            gui.pose().popPose();
        }
    }

    static void drawButton(GuiGraphics gui, Font font, int x, int y, boolean hovered,
                           boolean primary, Component label, boolean enabled) {
        FeedbackTextures.button(gui, x, y, BTN_W, BTN_H, primary, hovered, enabled);
        // The disabled state takes precedence over hover, so a disabled button stays grey under
        // the mouse.
        int color = !enabled ? 0xFF777777 : hovered ? 0xFFD6AD55 /* gold */ : 0xFFFFFFFF;
        drawCenteredScaled(gui, font, label,
                x + BTN_W / 2, y + (BTN_H - font.lineHeight) / 2 + 1, BTN_W - 6, 1.0f, color);
    }

    private static void drawCenteredScaled(GuiGraphics gui, Font font, Component text,
                                           int centerX, int y, int room, float baseScale, int color) {
        int width = Math.max(1, font.width(text));
        // Only shrinks text that is wider than room and never enlarges it past baseScale; for
        // example, an 88-pixel label in a 66-pixel slot (72 - 6) is drawn at 0.75.
        float scale = Math.min(baseScale, (float) room / width);
        gui.pose().pushPose();
        gui.pose().translate(centerX, y, 0.0F);
        gui.pose().scale(scale, scale, 1.0F);
        // After translating to the centre, drawing at minus half the unscaled width centres the
        // text at any scale.
        gui.drawString(font, text, -Math.round(width / 2.0F), 0, color, false);
        gui.pose().popPose();
    }
}
