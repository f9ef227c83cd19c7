package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.dalbenia.edenpower.impl.client.ManaClient;
import com.dalbenia.edenpower.impl.client.MyriadSwordsClient;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Celestial Sword Myriad's HUD counter: five sword icons above the hotbar, revealed from the
 * bottom up by {@link ManaClient}'s mana fraction, with the first swords lit by the charge count
 * and the integer mana value drawn below.
 */
public final class MyriadSwordsHudOverlay implements LayeredDraw.Layer {

    private static final ResourceLocation SWORD = ResourceLocation.fromNamespaceAndPath(
            "eden_power", "textures/gui/hud/celestial_sword.png");

    /** Order in which the sword slots are drawn. */
    private static final int[] DRAW_ORDER = {0, 4, 1, 3, 2};
    /** Color of the mana value text. */
    private static final int MANA_TEXT_COLOR = 0xFF3A7BFF;

    /** Distance of the vanilla XP bar's top from the bottom of the screen. */
    private static final int VANILLA_EXP_BAR_FROM_BOTTOM = 29;
    private static final int SWORD_BOTTOM = 27;

    private static final CelestialHudBatch[] SWORDS = new CelestialHudBatch[5];

    static {
        // Precompute each sword's projected quad.
        int size = 32;
        // Each quad is projected from a 32x32 icon square, with corners in the order (0,0),
        // (0,32), (32,32), (32,0).
        for (int i = 0; i < SWORDS.length; i++) {
            CelestialHudStyle.SwordPose pose = CelestialHudStyle.swordPose(i);
            SWORDS[i] = new CelestialHudBatch(
                    pose.projectX(0, 0), pose.projectY(0, 0),
                    pose.projectX(0, size), pose.projectY(0, size),
                    pose.projectX(size, size), pose.projectY(size, size),
                    pose.projectX(size, 0), pose.projectY(size, 0));
        }
    }
    /** Cached label - the count and its glyph width only change in steps of a whole mana point. */
    private static int cachedMana = Integer.MIN_VALUE;
    private static int manaWidth;
    private static String manaText = "";
    private static Font cachedFont;

    /** Forces the cached label to repopulate on the next render. */
    public static void clearText() {
        cachedFont = null;
        cachedMana = Integer.MIN_VALUE;
    }

    private static void updateManaText(Font font) {
        int mana = Math.round(ManaClient.mana());
        // The font is compared by identity, so a font reload recomputes the width.
        if (mana != cachedMana || cachedFont != font) {
            cachedMana = mana;
            cachedFont = font;
            manaText = Integer.toString(mana);
            manaWidth = font.width(manaText);
        }
    }

    @Override
    public void render(GuiGraphics gui, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Hidden while spectating, while the GUI is hidden, or on a jumpable vehicle.
        if (player == null || mc.gameMode == null || mc.options.hideGui || player.isSpectator()
                || player.jumpableVehicle() != null) return;

        Integer remaining = MyriadSwordsClient.counts().get(player.getId());
        // A missing count means 0. The count is clamped to the five sword slots.
        int dealt = Mth.clamp(remaining == null ? 0 : remaining, 0, 5);

        int centerX = gui.guiWidth() / 2;
        int iconLeft = centerX - 16;
        // The icon top sits 69 pixels above the screen bottom. For example, guiHeight 240 gives
        // 171.
        int iconTop = gui.guiHeight() - 53 - 16;
        if (ManaClient.initialized()) updateManaText(mc.font);
        // The same arc renderer is called again with false after the sword passes. This call comes
        // before them.
        DodgeBladeArcRenderer.render(gui, delta, iconLeft, iconTop, true);

        RenderSystem.enableBlend();
        try {
        // Color and blend are reset in finally even if a pass throws.
        gui.setColor(1F, 1F, 1F, 1F);

        // Backing pass: every sword in the dim base color.
        drawSwords(gui, iconLeft, iconTop, SWORDS.length, -9929826);

        // Mana pass: the swords are revealed from the bottom up by the mana fraction.
        if (ManaClient.initialized()) {
            // Rows revealed out of 27. For example, fraction 0.5 gives Math.round(13.5) = 14 rows,
            // scissored from iconTop + 13 to iconTop + 27.
            int fill = Math.round(SWORD_BOTTOM * Mth.clamp(ManaClient.fraction(), 0F, 1F));
            if (fill > 0) {
                gui.enableScissor(iconLeft, iconTop + SWORD_BOTTOM - fill, iconLeft + 32,
                        iconTop + SWORD_BOTTOM);
                try {
                    drawSwords(gui, iconLeft, iconTop, SWORDS.length, -10964993);
                } finally {
                    // Disabled in finally so a failed draw cannot leave the scissor clipping the
                    // rest of the HUD.
                    gui.disableScissor();
                }
            }
        }

        // Charge pass: the first slots in draw order are lit by the charge count.
        if (dealt > 0) drawSwords(gui, iconLeft, iconTop, dealt, -1191182337);

        // Arc overlay above the swords and below the mana value.
        DodgeBladeArcRenderer.render(gui, delta, iconLeft, iconTop, false);

        if (ManaClient.initialized()) {
            Font font = mc.font;
            // manaWidth was set by updateManaText earlier in this frame under the same initialized
            // check.
            int manaX = gui.guiWidth() / 2 - manaWidth / 2;
            int barTop = gui.guiHeight() - VANILLA_EXP_BAR_FROM_BOTTOM;
            // Centers the text between the icon bottom and the XP bar top. For example, guiHeight
            // 240 gives icon bottom 203 and bar top 211, so the midpoint is 207 and, with line
            // height 9, the y is 203.
            int manaY = (iconTop + 32 + barTop) / 2 - font.lineHeight / 2;
            gui.drawString(font, manaText, manaX, manaY, MANA_TEXT_COLOR, true);
        }
        } finally {
            gui.setColor(1F, 1F, 1F, 1F);
            RenderSystem.disableBlend();
        }
    }

    private static void drawSwords(GuiGraphics gui, int left, int top, int count, int color) {
        Matrix4f pose = gui.pose().last().pose();
        BufferBuilder buffer = CelestialHudBatch.begin(SWORD);
        // The count filters by slot index, while DRAW_ORDER only sets paint order, so count 2
        // lights slots 0 and 1 and slot 2 is always painted last.
        for (int index : DRAW_ORDER) if (index < count) {
            SWORDS[index].append(buffer, pose, left, top, color);
        }
        CelestialHudBatch.end(buffer);
    }
}
