/*
 * Toggle row for automatic SP exchange: a plate with the label on the left and a switch at the
 * right edge. The on/off flag lives in ClientCache. Rendering and the tooltip read it, and a left
 * click anywhere on the button flips it in the cache and then passes the new value to onToggle.
 * renderWidget and renderHoverTooltip compute the same switch rectangle separately, so both must
 * change together. The tooltip appears only while the cursor is on the switch itself.
 */
package com.dalbenia.edenpower.impl.client.models;

import com.mojang.datafixers.util.Either;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.SoundPlayer;
import com.dalbenia.edenpower.impl.client.tools.UiHitTest;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipData;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

/**
 * SP 自动转换占位按钮：名称在左，开/关开关在右，点击在客户端切换并通知回调。
 */
public class SpPlaceholderButton extends AbstractWidget {

    private static final int TEXT_INSET = 3;
    private static final float TEXT_SCALE = 0.7f;
    /**
     * Switch size in pixels; SWITCH_MARGIN plus one more pixel separates it from the right edge.
     */
    private static final int SWITCH_W = 13;
    private static final int SWITCH_H = 7;
    private static final int SWITCH_MARGIN = 1;
    private static final String LABEL_KEY = "button.eden_power.auto_exchange_sp";

    private final Consumer<Boolean> onToggle;
    private boolean tooltipSuppressed;

    public void setTooltipSuppressed(boolean tooltipSuppressed) {
        this.tooltipSuppressed = tooltipSuppressed;
    }

    public SpPlaceholderButton(int x, int y, int width, int height, Consumer<Boolean> onToggle) {
        super(x, y, width, height, Component.translatable(LABEL_KEY));
        this.onToggle = onToggle;
    }

    public void renderWidget(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        int x = this.getX();
        int y = this.getY();
        int w = this.width;
        int h = this.height;
        boolean buttonHovered = this.isHovered();
        ModTooltipStyle.drawStatusPlate(gui, x, y, w, h, ModTooltipStyle.StatusPlateKind.BUTTON,
                buttonHovered ? ModTooltipStyle.StatusPlateState.HOVER : ModTooltipStyle.StatusPlateState.NORMAL);

        // The switch sits flush right. For example, x=100 and w=80 give 100+80-1-1-13 = 165,
        // leaving 2 px to the edge. Vertical centering rounds down, so h=12 gives y+2.
        int switchX = x + w - SWITCH_MARGIN - 1 - SWITCH_W;
        int switchY = y + (h - SWITCH_H) / 2;
        // Switch hover is tested separately from button hover, so the switch can light up on its
        // own.
        boolean switchHover = UiHitTest.contains(mouseX, mouseY, switchX, switchY, SWITCH_W, SWITCH_H);
        ModTooltipStyle.drawSwitch(gui, switchX, switchY, SWITCH_W, SWITCH_H, ClientCache.isAutoExchangeEnabled(), switchHover, true);

        // 文本在按钮内部左对齐，垂直方向与按钮中心对齐；缩放时绕文本左端垂直中心缩放。
        MutableComponent label = Component.translatable(LABEL_KEY);
        // The label starts 4 px inside the button and must end 2 px before the switch.
        int textLeftX = x + SWITCH_MARGIN + TEXT_INSET;
        int rightLimit = switchX - 2;
        // Clamped at 0 for a very narrow button; fitScale then falls back to 0.7 instead of
        // shrinking.
        int maxTextWidth = Math.max(0, rightLimit - textLeftX);
        float scale = fitScale(label, maxTextWidth);
        drawScaledTextLeft(gui, label, textLeftX, y + h / 2.0f, buttonHovered ? -2708139 : -1, scale);
    }

    public boolean renderHoverTooltip(GuiGraphics gui, int mouseX, int mouseY) {
        if (tooltipSuppressed || !this.visible) {
            return false;
        }
        int switchX = this.getX() + this.width - SWITCH_MARGIN - 1 - SWITCH_W;
        int switchY = this.getY() + (this.height - SWITCH_H) / 2;
        // Hovering the label area shows no tooltip; only the switch rectangle does.
        if (!UiHitTest.contains(mouseX, mouseY, switchX, switchY, SWITCH_W, SWITCH_H)) {
            return false;
        }
        var elements = List.of(Either.<FormattedText, TooltipComponent>right(new ModTooltipData(List.of(buildSwitchTooltip()), null, null)));
        gui.renderComponentTooltipFromElements(Minecraft.getInstance().font, elements, mouseX, mouseY, ItemStack.EMPTY);
        return true;
    }

    private Component buildSwitchTooltip() {
        boolean enabled = ClientCache.isAutoExchangeEnabled();
        ChatFormatting stateColor = enabled ? ChatFormatting.GREEN : ChatFormatting.RED;
        // The state appears as the raw text true or false in brackets, green when on and red when
        // off, not as a translated word.
        return Component.empty()
                .append(Component.translatable(LABEL_KEY))
                .append(Component.literal(" [").append(Component.literal(String.valueOf(enabled)).withStyle(stateColor)).append(Component.literal("]")));
    }

    /**
     * For example, maxTextWidth 60 and text width 100 give 0.6, while a short label stays capped
     * at 0.7.
     */
    private float fitScale(Component text, int maxTextWidth) {
        int textWidth = Minecraft.getInstance().font.width(text);
        if (textWidth <= 0 || maxTextWidth <= 0) {
            return TEXT_SCALE;
        }
        return Math.min(TEXT_SCALE, (float) maxTextWidth / (float) textWidth);
    }

    private void drawScaledTextLeft(GuiGraphics gui, Component text, int leftX, float centerY, int color, float scale) {
        Font font = Minecraft.getInstance().font;
        gui.pose().pushPose();
        // Translating to the left edge and vertical center before scaling keeps the shrunken text
        // anchored at its left end; -4 lifts it about half a line in font units.
        gui.pose().translate(leftX, centerY, 0.0f);
        gui.pose().scale(scale, scale, 1.0f);
        gui.drawString(font, text, 0, -4, color, false);
        gui.pose().popPose();
    }

    /**
     * A click anywhere on the button toggles the flag, not only a click on the switch.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && this.active && this.visible && this.isMouseOver(mouseX, mouseY)) {
            this.playDownSound(Minecraft.getInstance().getSoundManager());
            boolean next = !ClientCache.isAutoExchangeEnabled();
            // The cache is written before onToggle runs, and the callback receives the new value
            // rather than the old one.
            ClientCache.setAutoExchange(next);
            onToggle.accept(next);
            return true;
        }
        return false;
    }

    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        this.defaultButtonNarrationText(narrationElementOutput);
    }

    public void playDownSound(SoundManager handler) {
        // Ignores the given SoundManager and plays the mod's UI click only when a local player
        // exists.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            SoundPlayer.PlayUIClick();
        }
    }
}
