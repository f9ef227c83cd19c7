/*
 * A centred modal dialog for renaming, drawn above the rest of the screen, to which the owning
 * screen forwards render, click, key and character events. Saving passes the cleaned name to the
 * submit consumer and locks input until failed is called with a result key. Cancel and Escape run
 * the close callback.
 */
package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.pet.PetNames;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

final class PetMountRenameForm {
    private final EditBox field;
    private final PetMountButton save;
    private final PetMountButton cancel;
    private final Runnable close;
    private final Consumer<String> submit;
    private final int x;
    private final int y;
    private final int width;
    private boolean pending;
    private String error = "";

    PetMountRenameForm(int screenWidth, int screenHeight, String name, Consumer<String> submit, Runnable close) {
        this.submit = submit;
        this.close = close;
        // Caps the dialog at 250 pixels but keeps an 8-pixel margin on narrow screens; for a
        // 200-wide screen, width is 184 and x is 8.
        width = Math.min(250, screenWidth - 16);
        x = (screenWidth - width) / 2;
        // Centres the 112-pixel panel vertically, never closer than 4 pixels to the top.
        y = Math.max(4, (screenHeight - 112) / 2);
        field = new EditBox(Minecraft.getInstance().font, x + 12, y + 32, width - 24, 20, tr("rename.title"));
        field.setMaxLength(64);
        field.setValue(name);
        field.setFocused(true);
        field.setHighlightPos(0);
        save = new PetMountButton(x + 12, y + 78, (width - 30) / 2, tr("rename.accept"), b -> submit());
        cancel = new PetMountButton(x + width / 2 + 3, y + 78, (width - 30) / 2, Component.translatable("gui.cancel"), b -> close.run());
    }

    private static Component tr(String key) {
        return Component.translatable("pet.eden_power." + key);
    }

    private void submit() {
        String name = PetNames.clean(field.getValue());
        // The pending flag blocks a second submission while one awaits an answer, and names that
        // clean to empty are ignored.
        if (!pending && !name.isEmpty()) {
            pending = true;
            error = "";
            submit.accept(name);
        }
    }

    void failed(String result) {
        pending = false;
        // An empty result falls back to the rate key, shown in red as the result.rate message.
        error = result.isEmpty() ? "rate" : result;
    }

    void render(GuiGraphics gui, int mx, int my, float partial, int screenWidth, int screenHeight) {
        Font font = Minecraft.getInstance().font;
        gui.flush();
        gui.pose().pushPose();
        try {
            // Flushing earlier drawing and then raising z to 700 puts the dim overlay and panel
            // above the screen's own widgets.
            gui.pose().translate(0.0F, 0.0F, 700.0F);
            gui.fill(0, 0, screenWidth, screenHeight, 0xAA000000);
            gui.fill(x, y, x + width, y + 110, 0xFF373737);
            gui.fill(x + 1, y + 1, x + width - 1, y + 109, 0xFFFFFFFF);
            gui.fill(x + 2, y + 2, x + width - 2, y + 108, 0xFFC6C6C6);
            gui.drawString(font, tr("rename.title"), x + 12, y + 12, 0x404040, false);
            field.setEditable(!pending);
            field.render(gui, mx, my, partial);
            // The waiting text takes precedence over any error, and the default hint shows only
            // when no error is set.
            Component hint = pending ? tr("mount.pending") : error.isEmpty() ? tr("mount.rename_hint") : tr("result." + error);
            gui.drawString(font, font.plainSubstrByWidth(hint.getString(), width - 24), x + 12, y + 60, error.isEmpty() ? 0x404040 : 0xA00000, false);
            save.active = !pending && !PetNames.clean(field.getValue()).isEmpty();
            save.render(gui, mx, my, partial);
            cancel.render(gui, mx, my, partial);
            gui.flush();
        } finally {
            gui.pose().popPose();
        }
    }

    void mouseClicked(double mx, double my, int button) {
        // A click that hits either button is consumed there; only otherwise, and when not pending,
        // does it reach the text field.
        if (!save.mouseClicked(mx, my, button) && !cancel.mouseClicked(mx, my, button) && !pending) {
            field.mouseClicked(mx, my, button);
            field.setFocused(true);
        }
    }

    void keyPressed(int key, int scan, int modifiers) {
        // Escape closes even while pending; other keys are dropped until failed clears the flag.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            close.run();
            return;
        }
        if (pending) {
            return;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            submit();
        } else {
            field.keyPressed(key, scan, modifiers);
        }
    }

    void charTyped(char codePoint, int modifiers) {
        if (!pending) {
            field.charTyped(codePoint, modifiers);
        }
    }
}
