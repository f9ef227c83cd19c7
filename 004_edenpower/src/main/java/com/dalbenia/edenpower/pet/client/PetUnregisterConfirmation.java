/*
 * Draws and handles the confirmation popup for unregistering one pet. The title, body and button
 * texts switch to their stored variants when the row is stored. Confirmation runs only on a left
 * click over the confirm button while the caller allows it and the row is alive.
 */
package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.impl.client.screen.IdentityConfirmPopup;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.network.SPetPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Unregister confirmation popup for a pet row. */
final class PetUnregisterConfirmation {
    private final SPetPayload.Row row;

    PetUnregisterConfirmation(SPetPayload.Row row) {
        this.row = row;
    }

    SPetPayload.Row row() {
        return row;
    }

    boolean matches(SPetPayload.Row current) {
        // A popup stays valid only while the current row still equals the saved one and is not
        // dead.
        return row.equals(current) && !current.dead();
    }

    private static int left(MainGUI host) {
        return host.leftPos() + 19;
    }

    private static int top(MainGUI host) {
        return host.topPos() + 34 + 4;
    }

    void render(MainGUI host, GuiGraphics gui, int mouseX, int mouseY, boolean canConfirm) {
        IdentityConfirmPopup.render(gui, host.font(), left(host), top(host), 262, 98,
                PetPage.tr(row.stored() ? "unbind_confirm.stored_title" : "unbind_confirm.title"),
                Component.translatable(row.stored() ? "pet.eden_power.unbind_confirm.stored_body"
                        : "pet.eden_power.unbind_confirm.body", row.name()), mouseX, mouseY,
                PetPage.tr(row.stored() ? "unbind_confirm.delete" : "unbind_confirm.accept"), canConfirm);
    }

    boolean mouseClicked(MainGUI host, double x, double y, int button, boolean canConfirm, Runnable confirmed) {
        // Every left click is consumed, whether or not it confirms, so clicks never pass through
        // the popup.
        if (button != 0) {
            return false;
        }
        // Coordinates are floored rather than truncated, so negative fractions land in the right
        // pixel.
        if (canConfirm && !row.dead()
                && IdentityConfirmPopup.isOverConfirm(left(host), top(host), 262, 98,
                (int) Math.floor(x), (int) Math.floor(y))) {
            confirmed.run();
        }
        return true;
    }
}
