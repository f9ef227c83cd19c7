package com.dalbenia.edenpower.impl.client.tooltips;

import com.dalbenia.edenpower.impl.client.screen.MainGUI;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;

import org.joml.Vector2ic;

/**
 * Draws an opaque, rounded rectangle behind a tooltip at the position the tooltip's
 * positioner resolves, then flushes the GUI batch.
 */
public final class TooltipBacking {

    private static final int BORDER = 4;
    private static final int RADIUS = 4;
    /**
     * Full alpha, so the backing is opaque black.
     */
    private static final int COLOR = 0xFF000000;

    private TooltipBacking() {
        // Utility class
    }

    /**
     * Returns true when the tooltip should use an opaque backing: inside {@link MainGUI}, or
     * when it contains one of our own tooltip components.
     */
    public static boolean needsBacking(List<ClientTooltipComponent> components) {
        // An empty tooltip draws nothing, so no backing is needed.
        if (components.isEmpty()) {
            return false;
        }
        if (Minecraft.getInstance().screen instanceof MainGUI) {
            return true;
        }
        return containsModComponent(components);
    }

    /**
     * Handles {@code RenderTooltipEvent.Pre}: draws the opaque backing for the event's tooltip,
     * using the default positioner when the event has none.
     */
    public static void drawOpaqueBacking(RenderTooltipEvent.Pre event) {
        ClientTooltipPositioner positioner = event.getTooltipPositioner();
        if (positioner == null) {
            positioner = DefaultTooltipPositioner.INSTANCE;
        }

        drawOpaqueBacking(
                event.getGraphics(),
                event.getFont(),
                event.getComponents(),
                event.getX(),
                event.getY(),
                event.getScreenWidth(),
                event.getScreenHeight(),
                positioner);
    }

    /**
     * Resolves the tooltip geometry from the given positioner and fills a rounded backing rect
     * around it.
     */
    public static void drawOpaqueBacking(
            GuiGraphics gui,
            Font font,
            List<ClientTooltipComponent> components,
            int mouseX,
            int mouseY,
            int screenWidth,
            int screenHeight,
            ClientTooltipPositioner positioner) {
        if (components.isEmpty()) {
            return;
        }

        // Checked here too because callers can use this overload directly.
        if (positioner == null) {
            positioner = DefaultTooltipPositioner.INSTANCE;
        }

        int width = 0;
        int height = 0;
        for (ClientTooltipComponent component : components) {
            width = Math.max(width, component.getWidth(font));
            height += component.getHeight();
        }
        // A single-component tooltip is sized 2 px shorter, e.g. one 10 px line gives a height of
        // 8.
        if (components.size() == 1) {
            height -= 2;
        }

        if (width <= 0 || height <= 0) {
            return;
        }

        Vector2ic pos = positioner.positionTooltip(screenWidth, screenHeight, mouseX, mouseY, width, height);
        // Expands by BORDER on every side, e.g. a 100x30 tooltip at (50, 20) gets a 108x38 backing
        // at (46, 16).
        fillRounded(gui, pos.x() - BORDER, pos.y() - BORDER, width + BORDER * 2, height + BORDER * 2, RADIUS, COLOR);

        // Flush the batch so the backing is rendered before the tooltip content.
        gui.flush();
    }

    /**
     * Whether {@code components} contains a component we claim for the opaque backing.
     */
    private static boolean containsModComponent(List<ClientTooltipComponent> components) {
        for (ClientTooltipComponent component : components) {
            if (component instanceof SkillTooltip
                    || component instanceof BuffTooltip
                    || component instanceof MobInfoTooltip
                    || component instanceof ModTooltip
                    || component instanceof CategoryTooltip) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws an axis-aligned rectangle with rounded corners as a few {@link GuiGraphics#fill} bands.
     */
    private static void fillRounded(GuiGraphics gui, int x, int y, int width, int height, int radius, int color) {
        if (width <= 0 || height <= 0) {
            return;
        }

        // Too small for two corners of this radius, so a plain rectangle is drawn instead of
        // overlapping bands.
        if (radius <= 0 || width <= radius * 2 || height <= radius * 2) {
            gui.fill(x, y, x + width, y + height, color);
            return;
        }

        // Full-width middle band; the loop below fills the top and bottom radius rows.
        gui.fill(x, y + radius, x + width, y + height - radius, color);

        // Each row is inset by the circle's horizontal gap at the row's centre. With radius 4 the
        // insets are 2, 1, 0, 0, mirrored top and bottom.
        for (int row = 0; row < radius; row++) {
            double dy = radius - (row + 0.5);
            // Clamped so sqrt never receives a negative value.
            double dx = Math.sqrt(Math.max(0.0D, (double) radius * radius - dy * dy));
            int inset = (int) Math.round(radius - dx);

            gui.fill(x + inset, y + row, x + width - inset, y + row + 1, color);
            gui.fill(x + inset, y + height - row - 1, x + width - inset, y + height - row, color);
        }
    }
}
