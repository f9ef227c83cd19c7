// Stand-in for NeoForge's RenderTooltipEvent: only the members this project calls.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderTooltipEvent extends Event {
    private final GuiGraphics graphics;
    private final int x, y;
    private final Font font;
    private final List<ClientTooltipComponent> components;

    protected RenderTooltipEvent(GuiGraphics graphics, int x, int y, Font font, List<ClientTooltipComponent> components) {
        this.graphics = graphics;
        this.x = x;
        this.y = y;
        this.font = font;
        this.components = components;
    }

    public GuiGraphics getGraphics() {
        return graphics;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public Font getFont() {
        return font;
    }

    public List<ClientTooltipComponent> getComponents() {
        return components;
    }

    public static class Pre extends RenderTooltipEvent implements ICancellableEvent {
        private final int screenWidth, screenHeight;
        private final ClientTooltipPositioner positioner;

        public Pre(GuiGraphics graphics, int x, int y, int screenWidth, int screenHeight, Font font,
                List<ClientTooltipComponent> components, ClientTooltipPositioner positioner) {
            super(graphics, x, y, font, components);
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.positioner = positioner;
        }

        public int getScreenWidth() {
            return screenWidth;
        }

        public int getScreenHeight() {
            return screenHeight;
        }

        public ClientTooltipPositioner getTooltipPositioner() {
            return positioner;
        }
    }

    /**
     * This stub has no getters, so colors set by listeners are never read back; NeoForge draws the
     * tooltip with the background and border colors that listeners set.
     */
    public static class Color extends RenderTooltipEvent {
        private int background, borderStart, borderEnd;

        public Color(GuiGraphics graphics, int x, int y, Font font, int background, int borderStart, int borderEnd,
                List<ClientTooltipComponent> components) {
            super(graphics, x, y, font, components);
            this.background = background;
            this.borderStart = borderStart;
            this.borderEnd = borderEnd;
        }

        public void setBackground(int background) {
            this.background = background;
        }

        public void setBorderStart(int borderStart) {
            this.borderStart = borderStart;
        }

        public void setBorderEnd(int borderEnd) {
            this.borderEnd = borderEnd;
        }
    }
}
