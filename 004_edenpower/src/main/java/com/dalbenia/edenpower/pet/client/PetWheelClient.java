/*
 * Runs the client side of the pet wheel. tick() reads the wheel key each client tick: a long press
 * opens the wheel and asks the server for the pet list, and a short press sends one action request
 * without opening it. Replies arrive through receive(), which assembles paged rows into the
 * wheel's pet list, ordered by PetWheelLoadout, or records a result. While the wheel is open,
 * releasing the key or clicking calls select(), which sends an action for the hovered pet and
 * closes the wheel. The overlay reads the public getters each frame, and all state is static and
 * wiped whenever the client level changes.
 */
package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.impl.client.BeltDiskManager;
import com.dalbenia.edenpower.impl.client.SpellWheelClient;
import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.impl.client.tools.RadialMenuLayout;
import com.dalbenia.edenpower.impl.client.tools.UiInteractionSettings;
import com.dalbenia.edenpower.network.CPetPayload;
import com.dalbenia.edenpower.network.SPetPayload;
import com.dalbenia.edenpower.pet.PetClickInterval;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class PetWheelClient {
    /**
     * The overlay sizes its per-slot arrays with this value, so the pet list it draws has to stay
     * within it.
     */
    public static final int MAX_SLOTS = 12;
    private static final PetWheelHoverState HOVER = new PetWheelHoverState();
    private static final PetKeyPress PRESS = new PetKeyPress();
    private static final PetClient.Listener LISTENER = PetWheelClient::receive;
    private static final List<SPetPayload.Row> INCOMING = new ArrayList<>();
    private static List<SPetPayload.Row> pets = List.of();
    private static boolean active;
    /**
     * Set when the wheel closes and cleared once the key is released, so holding the key after a
     * close can neither reopen the wheel nor fire a press.
     */
    private static boolean closedWhileHeld;
    /**
     * True while a list request is outstanding; hover is disabled meanwhile.
     */
    private static boolean waiting;
    /**
     * True from sending an action until its final reply; it blocks further short presses and
     * selections.
     */
    private static boolean operating;
    /**
     * Ids of the latest list and action requests, which receive() matches replies against; -1
     * means none.
     */
    private static int listRequest = -1;
    private static int actionRequest = -1;
    private static float fade;
    private static Object level;
    private static String result = "";
    /**
     * Number of rows flagged stored in the last complete list, shown by status() when nothing is
     * hovered.
     */
    private static long storedCount;

    private PetWheelClient() {
    }

    public static List<SPetPayload.Row> bounded(List<SPetPayload.Row> rows) {
        return PetWheelLoadout.bounded(rows);
    }

    public static int selectionAction(boolean store) {
        return store ? 6 : 4;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isVisible() {
        return fade > 0F;
    }

    public static float alpha() {
        return fade;
    }

    public static int slots() {
        return pets.size();
    }

    public static int hovered() {
        return HOVER.slot();
    }

    public static boolean inside() {
        return HOVER.inside();
    }

    public static int grow(int slot) {
        return HOVER.grow(slot);
    }

    public static SPetPayload.Row row(int slot) {
        return slot >= 0 && slot < pets.size() ? pets.get(slot) : null;
    }

    public static boolean canAct(SPetPayload.Row row) {
        // A row can be acted on only while no list is loading and no action is awaiting its final
        // reply.
        return row != null && !waiting && !operating;
    }

    public static Component status(SPetPayload.Row row) {
        // Priority order: a hovered row first, then a result that PetClickInterval says to show,
        // then the empty notice, then the stored count.
        if (row != null) return PetPage.tr("recall");
        if (PetClickInterval.showResult(result))
            return PetPage.tr("result." + result);
        if (pets.isEmpty()) return PetPage.tr("wheel.empty");
        return Component.translatable("pet.eden_power.wheel.count", storedCount);
    }

    public static void updateFade(DeltaTracker tracker) {
        if (tracker == null) return;
        // Real-time ticks are halved and capped at 1, so a full fade in or out takes two ticks;
        // 0.5 ticks since the last frame moves fade by 0.25.
        float delta = Math.min(1F, tracker.getRealtimeDeltaTicks() / 2F);
        if (delta > 0F)
            fade = active ? Math.min(1F, fade + delta)
                    : Math.max(0F, fade - delta);
    }

    public static void updateHover(
            double mx,
            double my,
            float cx,
            float cy
    ) {
        HOVER.update(active && !waiting, slots(), mx, my, cx, cy);
    }

    private static void updatePointer(Minecraft mc) {
        // Converts raw window pixels to wheel units and puts the centre at half the window size,
        // as the overlay does, so select() hit-tests against what was drawn.
        float unit = RadialMenuLayout.unitPixels();
        updateHover(
                mc.mouseHandler.xpos() / unit,
                mc.mouseHandler.ypos() / unit,
                (float) (mc.getWindow().getScreenWidth() / (2D * unit)),
                (float) (mc.getWindow().getScreenHeight() / (2D * unit))
        );
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Any change of the client level wipes all state; clear() nulls level, so it is set again
        // right after.
        if (level != mc.level) {
            clear();
            level = mc.level;
        }
        boolean held = PetKeys.held();
        boolean clicked = false;
        while (PetKeys.WHEEL.consumeClick()) clicked = true;
        if (!held) closedWhileHeld = false;
        // The wheel works only in live, non-spectator play with no screen open, a focused window
        // and the HUD shown, and with no other wheel, belt disk or their keys in use.
        boolean allowed = mc.player != null && mc.level != null
                && mc.player.isAlive() && !mc.player.isSpectator()
                && mc.screen == null && mc.isWindowActive()
                && !mc.options.hideGui && !SpellWheelClient.isActive()
                && !BeltDiskManager.isAnyActive()
                && !MainKeybind.isBeltKeyHeld()
                && !MainKeybind.isSpellWheelKeyHeld();
        // While the wheel is open, releasing the key acts as a selection, and losing permission
        // closes it without selecting; otherwise the mouse stays released so the pointer can move
        // over the wheel.
        if (active) {
            if (!allowed) {
                PRESS.cancel(held);
                close(mc);
            } else if (!held) select(false);
            else if (mc.mouseHandler.isMouseGrabbed()) mc.mouseHandler.releaseMouse();
            return;
        }
        // PRESS classifies the key as a short or long press on a millisecond clock; after a close
        // it is told presses are not allowed until the key is let go.
        switch (PRESS.update(held, clicked, allowed && !closedWhileHeld, System.nanoTime() / 1_000_000L)) {
            case SHORT -> {
                // Only one action runs at a time, so a short press during an unfinished action is
                // dropped.
                if (operating) return;
                operating = true;
                actionRequest = PetClient.request(12, CPetPayload.NONE, LISTENER);
            }
            case LONG -> {
                // The wheel opens with an empty list and a cleared result, so stale pets stay
                // hidden until the fresh list arrives.
                active = true;
                HOVER.clear();
                pets = List.of();
                result = "";
                requestList();
                mc.mouseHandler.releaseMouse();
            }
            default -> {
            }
        }
    }

    private static void requestList() {
        // Disables hover until the reply is complete and discards any half-received pages.
        waiting = true;
        INCOMING.clear();
        listRequest = PetClient.request(0, CPetPayload.NONE, LISTENER);
    }

    private static void receive(SPetPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Replies that arrive after a level change are ignored.
        if (mc.player == null || level != mc.level) return;
        if (payload.request() == listRequest) {
            // Paged list replies build up until the last page, and only then is the list swapped
            // in, so the wheel never shows a partial list.
            if (payload.page()) {
                INCOMING.addAll(payload.rows());
                if (!payload.last()) return;
                storedCount = INCOMING.stream().filter(SPetPayload.Row::stored).count();
                PetWheelLoadout.setRows(INCOMING);
                pets = bounded(INCOMING);
                INCOMING.clear();
                waiting = false;
                HOVER.clear();
            } else {
                waiting = false;
                INCOMING.clear();
                result = payload.result();
            }
        } else if (payload.request() == actionRequest) {
            result = payload.result();
            // One action can get several replies; operating stays set until the reply marked last.
            operating = !payload.last();
            if (PetClickInterval.showResult(result))
                mc.player.displayClientMessage(PetPage.tr("result." + result), true);
            // If the wheel is still open when the action finishes, the list is reloaded.
            if (payload.last() && active) requestList();
        }
    }

    public static void selectFromClick() {
        select(false);
    }

    public static void selectStoreFromClick() {
        select(true);
    }

    private static void select(boolean store) {
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        updatePointer(mc);
        // Only a pointer inside the hovered sector picks a row; otherwise row is null and the
        // wheel just closes.
        SPetPayload.Row row = inside() ? row(hovered()) : null;
        if (canAct(row) && !row.dead() && (!store || !row.stored())) {
            int request = PetClient.request(selectionAction(store), row.id(), LISTENER);
            // A negative id means nothing was sent, so there is no click sound and no pending
            // action.
            if (request >= 0) {
                UiInteractionSettings.playClick();
                operating = true;
                actionRequest = request;
            }
        }
        // The wheel closes whether or not a request went out.
        close(mc);
    }

    public static void cancel() {
        PRESS.cancel(PetKeys.held());
        if (active) close(Minecraft.getInstance());
    }

    private static void close(Minecraft mc) {
        PRESS.cancel(PetKeys.held());
        active = false;
        closedWhileHeld = true;
        // The mouse is grabbed again only when returning straight to gameplay.
        if (mc.screen == null && mc.player != null && mc.isWindowActive())
            mc.mouseHandler.grabMouse();
    }

    public static void clear() {
        cancel();
        PetClient.cancel(LISTENER);
        pets = List.of();
        INCOMING.clear();
        HOVER.clear();
        PRESS.clear();
        fade = 0F;
        closedWhileHeld = false;
        waiting = false;
        operating = false;
        // With the ids reset, replies to earlier requests match neither branch in receive().
        listRequest = -1;
        actionRequest = -1;
        storedCount = 0L;
        result = "";
        level = null;
    }
}
