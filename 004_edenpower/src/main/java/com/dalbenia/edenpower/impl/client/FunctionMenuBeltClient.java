package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.tools.RadialMenuLayout;
import com.dalbenia.edenpower.impl.client.tools.UiInteractionSettings;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

/** Hold-to-open radial function menu on the belt, with a release latch. */
public final class FunctionMenuBeltClient {
    /** Slot count follows {@link FunctionMenuEntries#ALL}. */
    public static final int SLOTS = FunctionMenuEntries.ALL.size();
    public static final float UNIT_PIXELS = 3.0F;
    public static final int FADE_TICKS = 2;
    public static final float INNER = 40.0F;
    public static final float OUTER = 100.0F;
    public static final float ICON_DISTANCE = 66.0F;
    public static final float DRAWS = 300.0F;
    public static final int GROW_MAX = 10;
    public static final float SELECT_RADIUS_MIN = 40.0F;
    /**
     * One grow step per 25 ms at most, so going from 0 to GROW_MAX takes about 250 ms.
     */
    private static final long GROW_FRAME_MILLIS = 25L;
    private static boolean active = false;
    private static int hoveredSlot = -1;
    private static boolean hoveredInsideDisc = false;
    /** Open/close fade value. 0 = hidden, 1 = fully shown. */
    private static float fade = 0.0F;
    /** Per-slot hover-grow value: index = slot, value = {@code [0, GROW_MAX]}.
     *  The hovered slot's value ramps to GROW_MAX and every other slot
     *  ramps back to 0. Stepped on wall-clock so it animates at a constant
     *  pace regardless of client tick/frame rate. */
    private static int[] hoverGrows = new int[0];
    /** Wall-clock time of the last {@link #updateHoverGrows} step. */
    private static long lastGrowUpdate = 0L;
    /** Latched after a release close until the menu key is physically up. */
    private static boolean closedWhileHeld = false;

    private FunctionMenuBeltClient(){
    }

    public static boolean isActive(){
        return active;
    }

    /** Current open/close fade alpha, {@code [0, 1]}. */
    public static float alpha(){
        return fade;
    }

    /** Whether the menu is shown or still fading in/out. */
    public static boolean isVisible(){
        // Hidden once the player is gone, even in the middle of a fade.
        return fade > 0.0F && Minecraft.getInstance().player != null;
    }

    /** How many slots the panel shows: every entry. */
    public static int visibleSlots(){
        return SLOTS;
    }

    public static int hoveredSlot(){
        return hoveredSlot;
    }

    public static boolean hoveredInsideDisc(){
        return hoveredInsideDisc;
    }

    /** Current hover-grow value for a slot ({@code [0, GROW_MAX]}), 0 for unknown slots. */
    public static int hoverGrow(int index){
        return index >= 0 && index < hoverGrows.length ? hoverGrows[index] : 0;
    }

    public static boolean isValidSlot(int slot){
        return slot >= 0 && slot < SLOTS;
    }

    public static float unitPixels(){
        return RadialMenuLayout.unitPixels();
    }

    public static float sliceStartDegrees(int index, int count){
        return RadialMenuLayout.sliceStartDegrees(index, count);
    }

    public static float iconAngleDegrees(int index, int count){
        return RadialMenuLayout.iconAngleDegrees(index, count);
    }

    public static float wrapDegrees(float angle){
        return RadialMenuLayout.wrapDegrees(angle);
    }

    public static void onClientTick(){
        Minecraft minecraft = Minecraft.getInstance();
        if(active){
            if(minecraft.player == null || minecraft.screen != null){
                // A world/screen change mid-hold: drop the flag without grabbing — the
                // screen owns the cursor.
                active = false;
                hoveredSlot = -1;
                hoveredInsideDisc = false;
            }else if(!MainKeybind.isBeltKeyHeld()){
                release(minecraft);
            }else if(BeltDiskManager.selectedDisk() != 1){
                closeForSwitch(minecraft);
            }
        }else{
            boolean held = MainKeybind.isBeltKeyHeld();
            // The latch clears only once the key is up, so holding after a close doesn't reopen
            // the menu every tick.
            if(!held){
                closedWhileHeld = false;
            }
            if(held && !closedWhileHeld && BeltDiskManager.selectedDisk() == 1
                    && minecraft.player != null && minecraft.screen == null){
                open(minecraft);
            }
        }
    }

    public static boolean canOpen(){
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.screen == null;
    }

    private static void release(Minecraft minecraft){
        // Releasing in the hub or outside OUTER selects nothing and just closes.
        int slot = hoveredInsideDisc ? hoveredSlot : -1;
        if(!isValidSlot(slot)){
            closePanel(minecraft);
            return;
        }
        activate(minecraft, slot);
    }

    public static void activateFromClick(){
        if(!active){
            return;
        }
        // A click needs the same inside-disc hover as a release.
        if(!hoveredInsideDisc || !isValidSlot(hoveredSlot)){
            return;
        }
        activate(Minecraft.getInstance(), hoveredSlot);
    }

    private static void activate(Minecraft minecraft, int slot){
        FunctionMenuEntries.Entry entry = FunctionMenuEntries.at(slot);
        // Entries without a tab key do nothing and leave the menu open.
        if(entry == null || !entry.opensTab()){
            return;
        }
        UiInteractionSettings.playClick();
        // The screen is set before closing, so closePanel sees a screen and doesn't re-grab the
        // mouse.
        minecraft.setScreen(MainGUI.forTab(entry.tabKey()));
        closePanel(minecraft);
    }

    private static void open(Minecraft minecraft){
        active = true;
        hoveredSlot = -1;
        hoveredInsideDisc = false;
        // Fresh hover-grow every open so the menu never inherits the previous
        // open's grown slot.
        hoverGrows = new int[0];
        lastGrowUpdate = 0L;
        // Frees the cursor so it can point at slots.
        minecraft.mouseHandler.releaseMouse();
    }

    private static void closeForSwitch(Minecraft minecraft){
        closePanel(minecraft, false);
        closedWhileHeld = false;
    }

    public static void clearHeldLatch(){
        closedWhileHeld = false;
    }

    private static void closePanel(Minecraft minecraft){
        closePanel(minecraft, true);
    }

    private static void closePanel(Minecraft minecraft, boolean grabMouse){
        active = false;
        // Set on every close, so the key must be let go before the menu opens again.
        closedWhileHeld = true;
        hoveredSlot = -1;
        hoveredInsideDisc = false;
        if(grabMouse && minecraft.screen == null){
            minecraft.mouseHandler.grabMouse();
        }
    }

    /** Steps the open/close fade: open → 1, close → 0, over {@link #FADE_TICKS}
     *  ticks of real-time delta. A {@code null} tracker skips updating. */
    public static void updateFade(DeltaTracker deltaTracker){
        if(deltaTracker == null){
            return;
        }
        // Example: with FADE_TICKS 2 and a frame delta of 0.5 ticks, fade moves 0.25 per frame,
        // for a full fade in 2 ticks.
        float step = Math.min(1.0F, deltaTracker.getRealtimeDeltaTicks() / (float) FADE_TICKS);
        if(step <= 0.0F){
            return;
        }
        if(active){
            fade = Math.min(1.0F, fade + step);
        }else{
            fade = Math.max(0.0F, fade - step);
        }
    }

    public static void updateHover(double mouseX, double mouseY, float centerX, float centerY){
        hoveredSlot = -1;
        hoveredInsideDisc = false;
        boolean inCenter = false;
        if(active){
            int count = visibleSlots();
            if(count > 0){
                double dx = mouseX - centerX;
                double dy = mouseY - centerY;
                double distance = Math.sqrt(dx * dx + dy * dy);
                // The hub owns no slot: hoveredInsideDisc stays false, so a release abandons.
                if(distance <= INNER){
                    inCenter = true;
                }else{
                    float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
                    float modeSize = 180.0F / (float) count;
                    // Screen y grows downward. Example with 5 slots: modeSize is 36, and straight
                    // up (-90°) gives selection 36 and index 0, so slot 0 is centred at the top
                    // and covers 72°.
                    float selectionAngle = wrapDegrees(angle + modeSize + 90.0F);
                    int index = (int) (selectionAngle * ((float) count / 360.0F));
                    if(index < 0){
                        index = 0;
                    }
                    if(index >= count){
                        index = count - 1;
                    }
                    hoveredSlot = index;
                    // Beyond OUTER a slot is still reported as hovered, but release and click
                    // won't activate it.
                    hoveredInsideDisc = distance <= OUTER;
                }
            }
        }
        if(inCenter){
            // The hub zeroes the grows at once instead of easing them back.
            clearHoverGrows();
        }
        updateHoverGrows();
    }

    private static void clearHoverGrows(){
        for(int i = 0; i < hoverGrows.length; i++){
            hoverGrows[i] = 0;
        }
    }

    /** Eases each slot's hover-grow value toward its target — the hovered
     *  slot to {@link #GROW_MAX}, every other slot to 0 — stepped on
     *  wall-clock (not client tick) so the grow animates at a constant pace. */
    private static void updateHoverGrows(){
        int count = visibleSlots();
        // Resizing keeps the existing values for the slots that remain.
        if(hoverGrows.length != count){
            int[] next = new int[count];
            for(int i = 0; i < Math.min(count, hoverGrows.length); i++){
                next[i] = hoverGrows[i];
            }
            hoverGrows = next;
        }
        long now = System.currentTimeMillis();
        // Calls closer than 25 ms apart don't step. A long gap still advances only one step.
        if(now < lastGrowUpdate + GROW_FRAME_MILLIS){
            return;
        }
        lastGrowUpdate = now;
        for(int i = 0; i < count; i++){
            if(i == hoveredSlot){
                if(hoverGrows[i] < GROW_MAX){
                    hoverGrows[i]++;
                }
            }else if(hoverGrows[i] > 0){
                hoverGrows[i]--;
            }
        }
    }

    public static void clear(){
        Minecraft minecraft = Minecraft.getInstance();
        // The mouse is re-grabbed only if the open menu had released it and no screen owns the
        // cursor.
        if(active && minecraft.screen == null){
            minecraft.mouseHandler.grabMouse();
        }
        active = false;
        hoveredSlot = -1;
        hoveredInsideDisc = false;
        fade = 0.0F;
        closedWhileHeld = false;
        hoverGrows = new int[0];
        lastGrowUpdate = 0L;
    }
}
