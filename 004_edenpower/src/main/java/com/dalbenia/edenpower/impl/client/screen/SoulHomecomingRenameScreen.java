/*
 * Shows a centered text field prefilled with a name, plus confirm and cancel buttons. Confirming
 * by button or by Enter sends the slot and the field's current text to the server in a rename
 * payload, then closes the screen. The slot and starting name are fixed at construction. init
 * builds every widget from the current width and height. The screen does not pause the game.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.dalbenia.edenpower.impl.client.models.RandomClickButton;
import com.dalbenia.edenpower.impl.client.models.RandomClickEditBox;
import com.dalbenia.edenpower.network.CSoulHomecomingRenamePayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** 回归术名字输入框；确认时上报服务端。 */
public class SoulHomecomingRenameScreen extends Screen {
    private static final int FIELD_WIDTH = 220;
    private static final int FIELD_HEIGHT = 20;

    private final int slot;
    private final String initialName;
    private EditBox nameBox;

    public SoulHomecomingRenameScreen(final int slot, final String initialName) {
        super(Component.translatable("gui.eden_power.soul_homecoming.rename_title"));
        this.slot = slot;
        // A null name becomes an empty string, so init always has a non-null value to put in the
        // field.
        this.initialName = initialName == null ? "" : initialName;
    }

    @Override
    protected void init() {
        // Centers the field on screen; for example, a width of 400 gives left = 200 - 110 = 90.
        final int left = this.width / 2 - FIELD_WIDTH / 2;
        final int top = this.height / 2 - FIELD_HEIGHT / 2;
        this.nameBox = new RandomClickEditBox(
                this.font,
                left,
                top,
                FIELD_WIDTH,
                FIELD_HEIGHT,
                Component.translatable("gui.eden_power.soul_homecoming.rename_field")
        );
        // The 24-character limit is repeated as the argument of the hint text in render, so change
        // both together.
        this.nameBox.setMaxLength(24);
        this.nameBox.setValue(this.initialName);
        this.addRenderableWidget(this.nameBox);
        this.setInitialFocus(this.nameBox);

        // Both buttons sit 12 px below the field. At x = center - 102 and x = center + 2, the two
        // 100-wide buttons leave a 4 px gap at the middle.
        final int buttonY = top + FIELD_HEIGHT + 12;
        this.addRenderableWidget(new RandomClickButton(
                this.width / 2 - 102, buttonY, 100, 20,
                Component.translatable("gui.eden_power.soul_homecoming.rename_confirm"),
                b -> this.confirm()
        ));
        this.addRenderableWidget(new RandomClickButton(
                this.width / 2 + 2, buttonY, 100, 20,
                Component.translatable("gui.cancel"),
                b -> this.onClose()
        ));
    }

    private void confirm() {
        // The text is sent exactly as typed, and the screen closes right after the send.
        PacketDistributor.sendToServer(new CSoulHomecomingRenamePayload(this.slot, this.nameBox.getValue()));
        this.onClose();
    }

    @Override
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        // 257 = Enter, 335 = 小键盘 Enter
        if (keyCode == 257 || keyCode == 335) {
            // This check runs before super, so Enter confirms whichever widget has focus, even the
            // cancel button.
            this.confirm();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(final GuiGraphics guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
        // The background is drawn first, so the widgets, title and hint appear on top of it.
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // The title's y is center - 20 - 36, which places it above the field.
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, this.height / 2 - FIELD_HEIGHT - 36, -1);
        guiGraphics.drawCenteredString(
                this.font,
                Component.translatable("gui.eden_power.soul_homecoming.rename_hint", 24),
                this.width / 2,
                this.height / 2 + FIELD_HEIGHT + 24,
                0xFFB9B9B9
        );
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the screen is open.
        return false;
    }
}
