/*
 * Turns mouse events over the loadout slot panel into slot actions: a right-click clears a slot, a
 * left click without movement clicks it, and a left drag from one slot to another swaps them.
 * State is kept only between press and release, and the caller supplies an Actions that carries
 * out the result.
 */
package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.impl.client.screen.MainGUI;

import java.util.function.IntConsumer;

final class PetWheelSlotInteraction {
    private int pressed = -1;
    private double startX;
    private double startY;
    private boolean moved;

    /**
     * Resolves a drop point to a slot and passes it on; returns false when no slot is there.
     */
    static boolean drop(MainGUI host, double x, double y,
            IntConsumer target) {
        int slot = PetWheelSlotPanel.slotIndexAt(host, x, y);
        if (slot < 0) return false;
        target.accept(slot);
        return true;
    }

    void reset() {
        pressed = -1;
        moved = false;
    }

    boolean mouseClicked(MainGUI host, double x, double y, int button,
            Actions actions) {
        int slot = PetWheelSlotPanel.slotIndexAt(host, x, y);
        if (slot < 0) return false;
        if (button == 1) {
            actions.clear(slot);
            reset();
        } else if (button == 0) {
            pressed = slot;
            startX = x;
            startY = y;
            moved = false;
        }
        return true;
    }

    boolean mouseDragged(double x, double y, int button) {
        if (button != 0 || pressed < 0) return false;
        // Moving 3 pixels or more from the press point makes it a drag for the rest of the press.
        if (!moved && Math.hypot(x - startX, y - startY) >= 3D) moved = true;
        return true;
    }

    boolean mouseReleased(MainGUI host, double x, double y, int button,
            Actions actions) {
        if (button != 0 || pressed < 0) return false;
        int source = pressed;
        int target = PetWheelSlotPanel.slotIndexAt(host, x, y);
        // A drag released off the panel or on its own slot does nothing, and so does a click
        // released elsewhere.
        if (moved && target >= 0 && target != source) actions.swap(source, target);
        else if (!moved && target == source) actions.click(source);
        reset();
        return true;
    }

    interface Actions {
        void click(int slot);

        void swap(int first, int second);

        void clear(int slot);
    }
}
