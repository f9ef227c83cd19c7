/*
 * Holds the rename dialog state for one pet row: a text field built on first use and filled with
 * the row's name, a pending flag and an error key. The caller checks canSubmit, runs its own
 * submit action, and later reports back through submitted or failed. While pending, clicks, keys
 * and typing no longer reach the field, and it is drawn read-only. The hint line shows waiting
 * while pending, then the translated result.<error> text after a failure, and otherwise the normal
 * hint.
 */
package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.impl.client.screen.IdentityConfirmPopup;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.network.SPetPayload;
import com.dalbenia.edenpower.pet.PetNames;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Rename popup for a pet row. */
final class PetRenamePopup {
    private final SPetPayload.Row row;
    private EditBox field;
    /**
     * Set by submitted and cleared by failed; it blocks a second submit and every edit to the
     * field.
     */
    private boolean pending;
    /**
     * Empty means there is no failure to show; failed never leaves it empty.
     */
    private String error = "";

    PetRenamePopup(SPetPayload.Row row) {
        this.row = row;
    }

    SPetPayload.Row row() {
        return row;
    }

    private static int left(MainGUI host) {
        return host.leftPos() + 19;
    }

    private static int top(MainGUI host) {
        return host.topPos() + 34 + 4;
    }

    /**
     * Builds the field once and then moves it on every call so it follows the host; with leftPos
     * 100 and topPos 50 it sits at x 131, y 130.
     */
    private EditBox field(MainGUI host) {
        if (field == null) {
            field = new EditBox(host.font(), 0, 0, 238, 18, PetPage.tr("rename.title"));
            field.setMaxLength(64);
            field.setValue(row.name());
            field.setFocused(true);
            field.setHighlightPos(0);
        }
        field.setX(left(host) + 12);
        field.setY(top(host) + 42);
        return field;
    }

    String value(MainGUI host) {
        return PetNames.clean(field(host).getValue());
    }

    boolean canSubmit(MainGUI host) {
        // A name that cleans down to nothing cannot be submitted.
        return !pending && !value(host).isEmpty();
    }

    void submitted() {
        pending = true;
        error = "";
    }

    void failed(String result) {
        pending = false;
        // An empty result becomes busy, so the hint resolves the result.busy text.
        error = result.isEmpty() ? "busy" : result;
    }

    void render(MainGUI host, GuiGraphics gui, int mx, int my, boolean available) {
        Component hint = pending ? PetPage.tr("waiting")
                : error.isEmpty() ? PetPage.tr("rename.hint") : PetPage.tr("result." + error);
        IdentityConfirmPopup.render(gui, host.font(), left(host), top(host), 262, 98,
                PetPage.tr("rename.title"), hint, mx, my,
                PetPage.tr("rename.accept"), available && canSubmit(host));
        // Flushes the popup's buffered drawing before Z is raised, so the frame is not emitted
        // later above the field.
        gui.flush();
        gui.pose().pushPose();
        try {
            gui.pose().translate(0.0F, 0.0F, 1301.0F);
            field(host).setEditable(!pending);
            field.render(gui, mx, my, 0.0F);
            gui.flush();
        } finally {
            gui.pose().popPose();
        }
    }

    boolean mouseClicked(MainGUI host, double x, double y, int button, Runnable submit) {
        if (button != 0) {
            return false;
        }
        // A left click on cancel is the only case that returns true; confirm clicks and field
        // clicks return false.
        if (IdentityConfirmPopup.isOverCancel(left(host), top(host), 262, 98, (int) x, (int) y)) {
            return true;
        }
        if (IdentityConfirmPopup.isOverConfirm(left(host), top(host), 262, 98, (int) x, (int) y)) {
            if (canSubmit(host)) {
                submit.run();
            }
        } else if (!pending) {
            field(host).mouseClicked(x, y, button);
            field.setFocused(true);
        }
        return false;
    }

    void keyPressed(MainGUI host, int key, int scan, int modifiers, Runnable submit) {
        if (pending) {
            return;
        }
        // These two key codes submit instead of editing; every other key goes to the field.
        if (key == 257 || key == 335) {
            if (canSubmit(host)) {
                submit.run();
            }
        } else {
            field(host).keyPressed(key, scan, modifiers);
        }
    }

    void charTyped(MainGUI host, char character, int modifiers) {
        if (!pending) {
            field(host).charTyped(character, modifiers);
        }
    }
}
