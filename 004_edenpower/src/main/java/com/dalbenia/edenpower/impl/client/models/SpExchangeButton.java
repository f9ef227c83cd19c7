/*
 * Button that trades experience for growth points. Each frame it reads the current cost and
 * affordability from ClientCache, chooses a plate state and text color from them, and shrinks the
 * cost label to fit. The tooltip is drawn only when the owning screen calls renderHoverTooltip,
 * and setTooltipSuppressed can silence it. A left click plays the UI click and runs the supplied
 * callback; the exchange itself is left to that callback.
 */
package com.dalbenia.edenpower.impl.client.models;

import com.mojang.datafixers.util.Either;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.SoundPlayer;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipData;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;
import com.dalbenia.edenpower.progression.GrowthPointRules;

import java.util.ArrayList;
import java.util.List;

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
 * 将经验值兑换为可分配成长点数的按钮，会根据当前兑换成本和 xp 数动态刷新文案与可用状态。
 */
public class SpExchangeButton extends AbstractWidget {
    private static final float TEXT_SCALE = 0.7f;
    private final Runnable onPress;
    /**
     * While true, renderHoverTooltip draws nothing and returns false.
     */
    private boolean tooltipSuppressed;

    public void setTooltipSuppressed(boolean tooltipSuppressed) {
        this.tooltipSuppressed = tooltipSuppressed;
    }

    public SpExchangeButton(int x, int y, int width, int height, Runnable onPress) {
        // The message starts with a cost of 0. renderWidget rebuilds the label from the cached
        // cost every frame, so this initial message is never what appears on the plate.
        super(x, y, width, height, Component.translatable("button.eden_power.exchange_sp", 0));
        this.onPress = onPress;
    }

    public void renderWidget(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        int cost = ClientCache.getExchangeCost();
        boolean affordable = ClientCache.canAffordExchange();
        boolean hovered = this.isHovered();
        int x = this.getX();
        int y = this.getY();

        // 底板使用 StatusPlate 皮肤，按可兑换与悬停状态切换样式。
        ModTooltipStyle.StatusPlateState state;
        // An unaffordable button shows DENIED only while hovered and NORMAL otherwise, so it
        // matches an idle affordable button until the cursor reaches it.
        if (!affordable) {
            state = hovered ? ModTooltipStyle.StatusPlateState.DENIED : ModTooltipStyle.StatusPlateState.NORMAL;
        } else {
            state = hovered ? ModTooltipStyle.StatusPlateState.HOVER : ModTooltipStyle.StatusPlateState.NORMAL;
        }
        ModTooltipStyle.drawStatusPlate(gui, x, y, this.width, this.height, ModTooltipStyle.StatusPlateKind.BUTTON, state);

        // Three color cases: unaffordable, affordable and hovered, or default.
        int textColor = !affordable ? -5793672 : hovered ? -2708139 : -1;
        MutableComponent text = Component.translatable("button.eden_power.exchange_sp", cost);
        float scale = fitScale(text);
        drawScaledCenteredText(gui, text, x + this.width / 2.0f, y + this.height / 2.0f, textColor, scale);
    }

    /**
     * Returns true only when it drew, so the caller can skip other tooltips. It checks visibility
     * and the cursor itself, but not whether the button is active.
     */
    public boolean renderHoverTooltip(GuiGraphics gui, int mouseX, int mouseY) {
        if (tooltipSuppressed || !this.visible || !this.isMouseOver(mouseX, mouseY)) {
            return false;
        }
        renderModTooltip(gui, buildTooltip(ClientCache.getExchangeCost(), ClientCache.canAffordExchange()), mouseX, mouseY);
        return true;
    }

    private void renderModTooltip(GuiGraphics gui, List<Component> components, int mouseX, int mouseY) {
        // The lines are wrapped as a single ModTooltipData component rather than plain text lines.
        // ItemStack.EMPTY is passed because no item is involved.
        var elements = List.of(Either.<FormattedText, TooltipComponent>right(new ModTooltipData(components, null, null)));
        gui.renderComponentTooltipFromElements(Minecraft.getInstance().font, elements, mouseX, mouseY, ItemStack.EMPTY);
    }

    private List<Component> buildTooltip(int cost, boolean affordable) {
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.translatable("button.eden_power.exchange_sp.tooltip", cost));
        // The xp line is added only while a local player exists, although its value comes from
        // ClientCache.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            tooltip.add(Component.translatable("button.eden_power.exchange_sp.tooltip.xp", ClientCache.getExperiencePoints())
                    .withStyle(ChatFormatting.GRAY));
        }
        // 存在上限时显示上限与当前成长点总数；达到上限时优先使用带参本地化提示。
        if (ClientCache.getSpCap() != Integer.MAX_VALUE) {
            // A cap of Integer.MAX_VALUE counts as no cap, and then neither the cap line nor the
            // growth total appears.
            tooltip.add(Component.translatable("button.eden_power.exchange_sp.tooltip.cap", ClientCache.getSpCap())
                    .withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("button.eden_power.exchange_sp.tooltip.growth",
                    GrowthPointRules.total(ClientCache.getSP(), ClientCache.getAllocatedSp())).withStyle(ChatFormatting.GRAY));
        }
        // The capped branch takes priority over not-enough, so a capped player who also lacks xp
        // sees only the cap lines. A non-empty cached hint key is shown with its cached args;
        // otherwise the generic capped hint is used.
        if (ClientCache.isSpCapped()) {
            tooltip.add(Component.translatable("button.eden_power.exchange_sp.tooltip.capped")
                    .withStyle(ChatFormatting.RED));
            String hintKey = ClientCache.getSpHintKey();
            if (!hintKey.isEmpty()) {
                // The Object[] cast makes the list's elements the translation's separate
                // arguments.
                tooltip.add(Component.translatable(hintKey, (Object[]) ClientCache.getSpHintArgs().toArray())
                        .withStyle(ChatFormatting.GRAY));
            } else {
                tooltip.add(Component.translatable("button.eden_power.exchange_sp.tooltip.capped_hint")
                        .withStyle(ChatFormatting.GRAY));
            }
        } else if (!affordable) {
            tooltip.add(Component.translatable("button.eden_power.exchange_sp.tooltip.not_enough")
                    .withStyle(ChatFormatting.RED));
        }
        return tooltip;
    }

    /**
     * The scale never exceeds 0.7 and leaves 6 px on each side. For example, width 80 and text 120
     * give min(0.7, 68/120), about 0.567. Text of zero width keeps 0.7.
     */
    private float fitScale(Component text) {
        int textWidth = Minecraft.getInstance().font.width(text);
        if (textWidth <= 0) {
            return TEXT_SCALE;
        }
        return Math.min(TEXT_SCALE, (this.width - 12f) / textWidth);
    }

    private void drawScaledCenteredText(GuiGraphics gui, Component text, float centerX, float centerY, int color, float scale) {
        Font font = Minecraft.getInstance().font;
        int textWidth = font.width(text);
        gui.pose().pushPose();
        // Translating to the center before scaling makes the text shrink around the center. The
        // -textWidth/2 and -4 offsets are in unscaled font units, centering the text horizontally
        // and lifting it about half a line.
        gui.pose().translate(centerX, centerY, 0.0f);
        gui.pose().scale(scale, scale, 1.0f);
        gui.drawString(font, text, -textWidth / 2, -4, color, false);
        gui.pose().popPose();
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0 counts, and only while the button is active, visible and under the cursor.
        if (button == 0 && this.active && this.visible && this.isMouseOver(mouseX, mouseY)) {
            this.playDownSound(Minecraft.getInstance().getSoundManager());
            this.onPress.run();
            return true;
        }
        return false;
    }

    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        this.defaultButtonNarrationText(narrationElementOutput);
    }

    public void playDownSound(SoundManager handler) {
        // Ignores the given SoundManager and plays the mod's UI click, but only when a local
        // player exists.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            SoundPlayer.PlayUIClick();
        }
    }
}
