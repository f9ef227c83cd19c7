// Stand-in for Minecraft's Button: only the members this project calls.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractWidget {
    protected static final CreateNarration DEFAULT_NARRATION = Supplier::get;
    protected final OnPress onPress;

    /**
     * The narration argument is dropped, unlike Minecraft, which keeps it to build the button's
     * narrated message.
     */
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    /** Enter, space and keypad enter press a focused, active button. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible || keyCode != 257 && keyCode != 32 && keyCode != 335) return false;
        playDownSound(Minecraft.getInstance().getSoundManager());
        onPress();
        return true;
    }

    /**
     * Draws nothing, unlike Minecraft, which draws the button background and its message.
     */
    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public interface CreateNarration {
        MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultNarration);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            return new Button(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        }
    }
}
