/*
 * Drives a hold-to-open radial wheel of teleport points and the channelled cast that can follow a
 * release. onClientTick runs each tick: it opens the wheel while the belt key is held, no screen
 * is up and no disc is selected, and closes it when the key is released or a disc is selected. It
 * then advances any running channel. The render side feeds mouse positions into updateHover and
 * calls updateFade each frame, click handlers record or rename points, and key and mouse handlers
 * pause or cancel a cast. All state is static and shared, and each cast carries an increasing id
 * that goes into its charge, stop and teleport payloads.
 */
package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.impl.client.events.SoulHomecomingMovementLock;
import com.dalbenia.edenpower.impl.client.events.SoulHomecomingTransitionScreen;
import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.impl.client.render.SoulHomecomingChannelEffect;
import com.dalbenia.edenpower.impl.client.screen.SoulHomecomingRenameScreen;
import com.dalbenia.edenpower.impl.client.tools.RadialMenuLayout;
import com.dalbenia.edenpower.impl.client.tools.UiInteractionSettings;
import com.dalbenia.edenpower.impl.compat.SoulHomecomingSable;
import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingBox;
import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingPoint;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;
import com.dalbenia.edenpower.impl.util.SoulHomecomingChannelRules;
import com.dalbenia.edenpower.network.CSoulHomecomingChargePayload;
import com.dalbenia.edenpower.network.CSoulHomecomingChargeStopPayload;
import com.dalbenia.edenpower.network.CSoulHomecomingRecordPayload;
import com.dalbenia.edenpower.network.CSoulHomecomingTeleportPayload;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Radial belt menu. Holding the belt key opens it, the mouse picks a disc, and releasing over a
 * synced point starts a channelled teleport to it. Points come from SoulHomecomingClientCache.
 */
public final class SoulHomecomingBeltClient {

    // ------- visual scale -------
    public static final float UNIT_PIXELS = 3f;
    /** Opacity tween ticks. */
    public static final int FADE_TICKS = 2;
    /**
     * Ring radii in the same units as the mouse distance in updateHover: a distance up to INNER
     * counts as the center, and a distance up to OUTER counts as inside a disc.
     */
    public static final float INNER = 40f;
    public static final float OUTER = 100f;
    /** Icon ring distance from center. */
    public static final float ICON_DISTANCE = 66f;
    /** Number of radial bands used to paint the ring. */
    public static final float DRAWS = 300f;

    /**
     * Upper bound for each hoverGrows entry; at one step per GROW_FRAME_MILLIS, growing from 0 to
     * 10 takes ten steps, about 250 ms.
     */
    public static final int GROW_MAX = 10;
    public static final float SELECT_RADIUS_MIN = INNER;
    /**
     * channelTicksLeft starts here and tickChannel decrements before testing >= 0, so the teleport
     * goes out on the 26th decrement; the release tick already counts as one, so this is 25 ticks
     * after the release.
     */
    public static final int CHANNEL_TICKS = 25;
    /**
     * Minimum wall-clock gap between hover growth steps, so the animation speed does not depend on
     * frame rate.
     */
    private static final long GROW_FRAME_MILLIS = 25L;
    /**
     * A drop in health or absorption counts as damage only when it exceeds this amount, so float
     * noise cannot break a channel.
     */
    private static final float DAMAGE_EPSILON = 0.01F;

    // ------- session state -------
    private static boolean active = false;
    /**
     * -1 when the mouse is in the center or the wheel is closed.
     */
    private static int hoveredSlot = -1;
    /**
     * True only when the hovered slot's distance is within OUTER; releasing the key fires only in
     * that case.
     */
    private static boolean hoveredInsideDisc = false;
    /**
     * Opacity from 0 to 1, advanced per frame by updateFade toward 1 while active and toward 0
     * otherwise.
     */
    private static float fade = 0f;
    /**
     * Per-slot growth counters, resized lazily to visibleSlots() by updateHoverGrows.
     */
    private static int[] hoverGrows = new int[0];
    private static long lastGrowUpdate = 0L;
    /**
     * Latch set by closePanel so a key that is still held does not reopen the wheel at once;
     * cleared when the key is released or a disc is selected.
     */
    private static boolean closedWhileHeld = false;
    /** Slot currently charging, or -1 while idle. */
    private static int channelSlot = -1;
    /**
     * Pre-incremented by startChannel, so the first cast id is 1. channelCastId is not reset by
     * clearChannelState, which lets tickChannel send it after finishChannel has cleared the slot.
     */
    private static long nextCastId = 0L;
    private static long channelCastId = 0L;
    private static int channelTicksLeft = 0;
    /**
     * Position at the start of the cast, exposed through channelAnchor.
     */
    private static Vec3 channelStartPos = null;
    /**
     * Snapshot of position, game time and riding state that brokenByAction tests the player
     * against each tick.
     */
    private static SoulHomecomingChannelRules.Movement channelMovement = null;
    /** Vitals recorded when channelling starts; losing any of them cancels the channel. */
    private static float channelStartHealth = 0F;
    private static float channelStartAbsorption = 0F;
    /** Set after a record or rename click so releasing the key does not start a channel. */
    private static boolean channelBlocked = false;
    /**
     * Sable frame captured at the start of the cast; null means world coordinates are used.
     */
    private static SoulHomecomingSable.Frame channelFrame = null;

    private SoulHomecomingBeltClient() {}

    public static boolean isActive() { return active; }
    /** Current fade opacity, 0 to 1. */
    public static float alpha() { return fade; }
    /** True while the wheel is open or still fading and has slots to show. */
    public static boolean isVisible() {
        // Tests fade rather than active, so the wheel keeps drawing while it fades out after
        // closing.
        return fade > 0f && visibleSlots() > 0 && Minecraft.getInstance().player != null;
    }

    /**
     * Size per unit pixel: {@link #UNIT_PIXELS} when the shortest physical window edge is at least
     * 600 px, scaled down proportionally below that (never under 1).
     */
    public static float unitPixels() {
        // Example: a 1920x1080 window gives 3; a shortest edge of 480 gives 3 * 480 / 600 = 2.4;
        // an edge of 150 gives 0.75, which is clamped to 1.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getWindow() == null) return UNIT_PIXELS;
        int physicalWidth = minecraft.getWindow().getScreenWidth();
        int physicalHeight = minecraft.getWindow().getScreenHeight();
        float shortest = Math.min(physicalWidth, physicalHeight);
        // A zero-sized window, for example a minimized one, keeps full scale rather than producing
        // a zero or negative scale.
        if (shortest <= 0F) return UNIT_PIXELS;
        float needed = 600F;
        if (needed <= shortest) return UNIT_PIXELS;
        return Math.max(1F, UNIT_PIXELS * shortest / needed);
    }

    /** Start of slice {@code index} in fan degrees. */
    public static float sliceStartDegrees(int index, int count) { return RadialMenuLayout.sliceStartDegrees(index, count); }
    public static float iconAngleDegrees(int index, int count) { return RadialMenuLayout.iconAngleDegrees(index, count); }
    public static float wrapDegrees(float angle) { return RadialMenuLayout.wrapDegrees(angle); }

    /**
     * Always 9 or 0, whatever the capacity; slots past the capacity are still drawn, but
     * isUnlocked reports false for them.
     */
    public static int visibleSlots() {
        return SoulHomecomingClientCache.isUnlockedAnyPoint() ? 9 : 0;
    }

    /** Whether the slot lies within the synced capacity. */
    public static boolean isUnlocked(int slot) {
        // capacity() is 0 unless the skill is unlocked, so every slot is locked in that case.
        return slot >= 0 && slot < SoulHomecomingClientCache.capacity();
    }

    public static boolean isManualSlot(int slot) {
        return SoulHomecomingBox.isManualSlot(slot);
    }

    public static SoulHomecomingPoint point(int slot) {
        // Null for locked slots as well as for unlocked slots that hold no point.
        return isUnlocked(slot) ? SoulHomecomingClientCache.point(slot) : null;
    }

    public static int hoveredSlot() { return hoveredSlot; }
    public static boolean hoveredInsideDisc() { return hoveredInsideDisc; }
    public static int hoverGrow(int index) {
        // Out-of-range indexes return 0 because the array is resized only on the next updateHover.
        return index >= 0 && index < hoverGrows.length ? hoverGrows[index] : 0;
    }
    /** Slot currently charging, or -1. */
    public static int channelSlot() { return channelSlot; }
    public static int channelTicksLeft() { return channelTicksLeft; }
    /**
     * The channelSlot >= 0 test keeps isChanneling(-1) false while idle.
     */
    public static boolean isChanneling(int slot) { return channelSlot >= 0 && channelSlot == slot; }
    public static boolean isChanneling() { return channelSlot >= 0; }
    public static int cooldownTicksLeft(int slot) { return SoulHomecomingClientCache.remainingCooldown(slot); }
    public static boolean isOnCooldown(int slot) { return SoulHomecomingClientCache.isOnCooldown(slot); }

    /**
     * State transitions run before tickChannel, so a cast started by a release takes its first
     * countdown step in the same tick.
     */
    public static void onClientTick() {
        Minecraft mc = Minecraft.getInstance();
        if (active) {
            if (mc.player == null || mc.screen != null) {
                // Another screen took over: drop the overlay without touching the mouse.
                active = false;
                hoveredSlot = -1;
                hoveredInsideDisc = false;
                // Sends a stop payload if a cast is running; the mouse is left to the new screen.
                cancelChannel();
            } else if (!MainKeybind.isBeltKeyHeld()) {
                // Key released: may start a channel on the hovered slot.
                releaseAndClose(mc);
            } else if (BeltDiskManager.selectedDisk() != -1) {
                // A disc was selected while the wheel was open: the wheel closes without grabbing
                // the mouse.
                closeForSwitch(mc);
            }
        } else {
            boolean held = MainKeybind.isBeltKeyHeld();
            // The latch is cleared only once the key is actually up.
            if (!held) closedWhileHeld = false;
            if (held && !closedWhileHeld && BeltDiskManager.selectedDisk() == -1
                    && mc.player != null && mc.screen == null && visibleSlots() > 0) {
                open(mc);
            }
        }
        tickChannel(mc);
        SoulHomecomingTransitionScreen.tick();
    }

    /** True when the belt could open right now. */
    public static boolean canOpen() {
        Minecraft mc = Minecraft.getInstance();
        // Same conditions as opening in onClientTick, minus the key and latch checks.
        return mc.player != null && mc.screen == null && visibleSlots() > 0;
    }

    /** Closes only the overlay, without grabbing the mouse, when a disc is selected. */
    private static void closeForSwitch(Minecraft mc) {
        // Passing false leaves the mouse free; this closePanel sets closedWhileHeld, and the next
        // line clears it again.
        closePanel(mc, false);
        // Clear the held-key latch so the wheel can reopen without a full key release cycle.
        closedWhileHeld = false;
    }

    /** Clears only the close-open latch, preserving active session state. */
    public static void clearHeldLatch() {
        closedWhileHeld = false;
    }

    /** Render-frame opacity tween. */
    public static void updateFade(DeltaTracker deltaTracker) {
        if (deltaTracker == null) return;
        // Example: a frame half a tick long gives 0.5 / 2 = 0.25, so a full fade takes four such
        // frames, or two ticks.
        float step = Math.min(1F, deltaTracker.getRealtimeDeltaTicks() / FADE_TICKS);
        // A zero or negative delta leaves fade unchanged.
        if (step <= 0F) return;
        if (active) fade = Math.min(1F, fade + step);
        else fade = Math.max(0F, fade - step);
    }

    /**
     * Releasing the mouse shows the cursor so it can pick a slice.
     */
    private static void open(Minecraft mc) {
        active = true;
        hoveredSlot = -1;
        hoveredInsideDisc = false;
        channelBlocked = false;
        // Dropping the growth array restarts every slot's animation; it is resized on the next
        // updateHover.
        hoverGrows = new int[0];
        lastGrowUpdate = 0L;
        // Reopening the wheel stops any cast in progress.
        pauseForReselection();
        // The cursor is freed only after the previous cast has been stopped.
        mc.mouseHandler.releaseMouse();
    }

    private static void closePanel(Minecraft mc) {
        closePanel(mc, true);
    }

    /**
     * Also cancels any running channel and sets the reopen latch.
     */
    private static void closePanel(Minecraft mc, boolean grabMouse) {
        active = false;
        closedWhileHeld = true;
        hoveredSlot = -1;
        hoveredInsideDisc = false;
        channelBlocked = false;
        cancelChannel();
        // When another screen is open, the mouse is left to that screen.
        if (grabMouse && mc.screen == null) {
            mc.mouseHandler.grabMouse();
        }
    }

    private static void releaseAndClose(Minecraft mc) {
        int slot = hoveredSlot;
        // Firing needs the release inside a disc, no record or rename block, and an unlocked slot
        // that holds a point.
        boolean fire = hoveredInsideDisc && !channelBlocked && slot >= 0 && isUnlocked(slot)
                && point(slot) != null;
        // Each active cooldown blocks the cast and tells the player why.
        int damageCooldown = SoulHomecomingClientCache.damageCooldownRemaining();
        // The checks run in order: recent damage, then channel interruption, then the slot
        // cooldown. Only the first one that fails shows a message, because fire is then false.
        if (fire && damageCooldown > 0) {
            showMessage(Component.translatable("message.eden_power.soul_homecoming.recent_damage", SoulHomecomingEffect.formatCooldown(damageCooldown)));
            fire = false;
        }
        int interruptCooldown = SoulHomecomingClientCache.channelCooldownRemaining();
        if (fire && interruptCooldown > 0) {
            showMessage(Component.translatable("message.eden_power.soul_homecoming.channel_cooldown", SoulHomecomingEffect.formatCooldown(interruptCooldown)));
            fire = false;
        }
        if (fire && isOnCooldown(slot)) {
            showMessage(Component.translatable("message.eden_power.soul_homecoming.on_cooldown",
                    SoulHomecomingEffect.formatCooldown(cooldownTicksLeft(slot))));
            fire = false;
        }
        LocalPlayer player = mc.player;
        // closePanel clears channel state, so startChannel must come after it or the new cast
        // would be wiped at once.
        closePanel(mc);
        if (fire && player != null) {
            UiInteractionSettings.playClick();
            startChannel(player, slot);
        }
    }

    /**
     * Each tick the channel is cancelled if a screen is open or the player is gone, broken if
     * brokenByAction fails, and otherwise counted down.
     */
    private static void tickChannel(Minecraft mc) {
        if (channelSlot < 0) return;
        LocalPlayer player = mc.player;
        if (player == null || mc.screen != null) {
            cancelChannel();
            return;
        }
        if (brokenByAction(player)) {
            cancelChannel();
            showMessage(Component.translatable("message.eden_power.soul_homecoming.channel_broken"));
            return;
        }
        // The counter reaches -1 on the step that sends the teleport.
        if (--channelTicksLeft >= 0) return;
        // The slot is read before finishChannel resets channelSlot to -1.
        int slot = channelSlot;
        finishChannel();
        sendToServer(new CSoulHomecomingTeleportPayload(slot, channelCastId));
    }

    /** Local interruption check: damage, death, recent-damage lock, or leaving the allowed movement. */
    private static boolean brokenByAction(LocalPlayer player) {
        // Only a loss breaks the channel; healing above the baseline does not.
        if (player.getHealth() < channelStartHealth - DAMAGE_EPSILON) return true;
        if (player.getAbsorptionAmount() < channelStartAbsorption - DAMAGE_EPSILON) return true;
        // A null position from the frame is treated as broken.
        Vec3 relative = SoulHomecomingSable.channelPosition(player, channelFrame);
        // Also breaks on death, on any recent-damage cooldown, or when the movement snapshot
        // rejects the frame-relative position given the water and riding state and the current
        // game time.
        return relative == null || !player.isAlive() || SoulHomecomingClientCache.damageCooldownRemaining() > 0
                || channelMovement != null && !channelMovement.inside(relative.x, relative.y, relative.z,
                SoulHomecomingChannelRules.calmWater(player), SoulHomecomingChannelRules.ride(player), player.level().getGameTime());
    }

    public static Vec3 channelAnchor() { return channelStartPos; }
    public static float channelRemainingProgress(float partial) {
        // Returns 0 when idle; otherwise passes channelTicksLeft + 1, which offsets the decrement
        // that tickChannel makes before its check.
        return isChanneling() ? SoulHomecomingChannelRules.remainingProgress(channelTicksLeft + 1, CHANNEL_TICKS, partial) : 0F;
    }

    /** Server-requested interruption; clears channel state without notifying the server. */
    public static void stopFromServer() {
        // Unlike cancelChannel, this sends no stop payload and leaves the local channel effect
        // alone.
        clearChannelState();
    }

    private static void showMessage(Component message) {
        Minecraft mc = Minecraft.getInstance();
        // Shown as the overlay message above the hotbar, and skipped when there is no gui.
        if (mc.gui != null) mc.gui.setOverlayMessage(message, false);
    }

    /**
     * Records every baseline first: the movement snapshot, the frame, and the health and
     * absorption values. Only then are the position and charge request sent.
     */
    private static void startChannel(LocalPlayer player, int slot) {
        SoulHomecomingChannelRules.stopLowSpeed(player);
        channelSlot = slot;
        // The id is shared by the local effect and every payload of this cast.
        channelCastId = ++nextCastId;
        channelTicksLeft = CHANNEL_TICKS;
        channelStartPos = player.position();
        channelFrame = SoulHomecomingSable.frame(player);
        channelMovement = new SoulHomecomingChannelRules.Movement(
                player.getX(), player.getY(), player.getZ(),
                player.level().getGameTime(), SoulHomecomingChannelRules.ride(player));
        // Block movement input while channelling.
        SoulHomecomingMovementLock.block(player.input);
        // These baselines are read by brokenByAction each tick.
        channelStartHealth = player.getHealth();
        channelStartAbsorption = player.getAbsorptionAmount();
        SoulHomecomingChannelEffect.beginLocal(channelStartPos, player.getYRot(), channelCastId);
        // Send the start position once so the server records the same baseline; on a Sable frame
        // the frame-local anchor is sent instead of the world position.
        Vec3 packetPosition = channelFrame == null ? player.position() : channelFrame.localAnchor();
        player.connection.send(new ServerboundMovePlayerPacket.PosRot(
                packetPosition.x, packetPosition.y, packetPosition.z,
                player.getYRot(), player.getXRot(), player.onGround()));
        // This is sent after the position packet, so the baseline reaches the connection first.
        sendToServer(new CSoulHomecomingChargePayload(slot, channelCastId));
    }

    /** Stops the current cast so a new point can be selected. */
    private static void pauseForReselection() {
        // A no-op while idle. The stop payload's flag is true here and false in cancelChannel, and
        // the effect is removed instead of cancelled.
        if (channelSlot < 0) return;
        sendToServer(new CSoulHomecomingChargeStopPayload(true, channelCastId));
        SoulHomecomingChannelEffect.removeLocal();
        clearChannelState();
    }

    private static void cancelChannel() {
        if (channelSlot < 0) return;
        sendToServer(new CSoulHomecomingChargeStopPayload(false, channelCastId));
        SoulHomecomingChannelEffect.cancelLocal();
        clearChannelState();
    }

    /**
     * Sends no stop payload; tickChannel sends the teleport right after this.
     */
    private static void finishChannel() {
        if (channelSlot < 0) return;
        SoulHomecomingChannelEffect.awaitLocalTeleport();
        clearChannelState();
    }

    /**
     * Leaves channelCastId and the health and absorption baselines in place; startChannel
     * overwrites them on the next cast.
     */
    private static void clearChannelState() {
        channelSlot = -1;
        channelTicksLeft = 0;
        channelStartPos = null;
        channelMovement = null;
        channelFrame = null;
    }

    private static void sendToServer(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        // With no connection, for example while disconnecting, the payload is dropped.
        if (Minecraft.getInstance().getConnection() == null) return;
        PacketDistributor.sendToServer(payload);
    }

    /** The belt key pauses the cast for reselection; movement, jump, sneak and sprint keys are
     * ignored; any other key cancels the cast. */
    public static void onKeyPressed(int key, int scanCode) {
        // While idle every branch does nothing, because pauseForReselection and cancelChannel both
        // return early.
        if (MainKeybind.BELT_KEY.matches(key, scanCode)) {
            pauseForReselection();
            return;
        }
        Options options = Minecraft.getInstance().options;
        if (options.keyUp.matches(key, scanCode) || options.keyDown.matches(key, scanCode)
                || options.keyLeft.matches(key, scanCode) || options.keyRight.matches(key, scanCode)
                || options.keyJump.matches(key, scanCode) || options.keyShift.matches(key, scanCode)
                || options.keySprint.matches(key, scanCode)) return;
        cancelChannel();
    }

    public static void onMousePressed(int button) {
        // Same rules as onKeyPressed, applied to mouse buttons.
        if (MainKeybind.BELT_KEY.matchesMouse(button)) {
            pauseForReselection();
            return;
        }
        Options options = Minecraft.getInstance().options;
        if (options.keyUp.matchesMouse(button) || options.keyDown.matchesMouse(button)
                || options.keyLeft.matchesMouse(button) || options.keyRight.matchesMouse(button)
                || options.keyJump.matchesMouse(button) || options.keyShift.matchesMouse(button)
                || options.keySprint.matchesMouse(button)) return;
        cancelChannel();
    }

    /** Click on an unlocked manual point asks the server to record the current location into it. */
    public static void recordFromClick() {
        // Any click while the wheel is open cancels a running cast, even when it misses a disc.
        if (!active) return;
        cancelChannel();
        if (!hoveredInsideDisc) return;
        int slot = hoveredSlot;
        if (!isManualSlot(slot) || !isUnlocked(slot) || Minecraft.getInstance().player == null) return;
        // The block keeps the key release from also starting a channel on this slot; it lifts when
        // the hovered slot changes.
        channelBlocked = true;
        UiInteractionSettings.playClick();
        PacketDistributor.sendToServer(new CSoulHomecomingRecordPayload(slot));
    }

    /** Opens the rename screen for the hovered point; slots 1 and 2 cannot be renamed. */
    public static void renameFromClick() {
        if (!active) return;
        cancelChannel();
        if (!hoveredInsideDisc) return;
        int slot = hoveredSlot;
        if (!isUnlocked(slot)) return;
        // Slots 1 and 2 are rejected before the point is looked up.
        if (slot == 1 || slot == 2) return;
        SoulHomecomingPoint target = point(slot);
        if (target == null) return;
        channelBlocked = true;
        UiInteractionSettings.playClick();
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new SoulHomecomingRenameScreen(slot, target.name()));
        // The rename screen is already set, so closePanel sees a screen and does not grab the
        // mouse.
        closePanel(mc);
    }

    /** Updates the hovered slot from the mouse position relative to the wheel center. */
    public static void updateHover(double mouseX, double mouseY, float centerX, float centerY) {
        // Every call recomputes the hover from scratch and then advances the growth animation.
        int previousHovered = hoveredSlot;
        hoveredSlot = -1;
        hoveredInsideDisc = false;
        boolean inCenter = false;
        if (active) {
            int slots = visibleSlots();
            if (slots > 0) {
                double dx = mouseX - centerX;
                double dy = mouseY - centerY;
                double distance = Math.sqrt(dx * dx + dy * dy);
                if (distance <= SELECT_RADIUS_MIN) {
                    inCenter = true;
                } else {
                    // atan2 uses screen coordinates with y pointing down, so angles increase
                    // clockwise.
                    float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
                    float modeSize = 180F / slots;
                    // Example with nine slots: each slice is 40 degrees and modeSize is 20.
                    // Straight up is -90 degrees, which gives -90 + 20 + 90 = 20, and 20 * 9 / 360
                    // = 0.5, so slot 0. Straight right gives 110, which gives 2.75, so slot 2.
                    float selectionAngle = wrapDegrees(angle + modeSize + 90F);
                    int slot = (int) (selectionAngle * (slots / 360F));
                    // These clamps keep the index within 0..slots-1 whatever value wrapDegrees
                    // returns at the edges.
                    if (slot < 0) slot = 0;
                    if (slot >= slots) slot = slots - 1;
                    hoveredSlot = slot;
                    hoveredInsideDisc = distance <= OUTER;
                }
            }
        }
        // Moving to another slot lifts a block set by a record or rename click.
        if (hoveredSlot != previousHovered) channelBlocked = false;
        // Resting in the center resets every slot's hover growth.
        if (inCenter) clearHoverGrows();
        updateHoverGrows();
    }

    private static void clearHoverGrows() {
        for (int slot = 0; slot < hoverGrows.length; slot++) hoverGrows[slot] = 0;
    }

    private static void updateHoverGrows() {
        int slots = visibleSlots();
        // A resize keeps the counters of slots that still exist and starts new ones at 0.
        if (hoverGrows.length != slots) {
            int[] next = new int[slots];
            for (int slot = 0; slot < Math.min(slots, hoverGrows.length); slot++) next[slot] = hoverGrows[slot];
            hoverGrows = next;
        }
        long now = System.currentTimeMillis();
        // Calls arriving within 25 ms of the last step change nothing.
        if (now < lastGrowUpdate + GROW_FRAME_MILLIS) return;
        lastGrowUpdate = now;
        for (int slot = 0; slot < slots; slot++) {
            if (slot == hoveredSlot) {
                // The hovered slot grows by one up to GROW_MAX while every other slot shrinks by
                // one toward 0.
                if (hoverGrows[slot] < GROW_MAX) hoverGrows[slot]++;
            } else if (hoverGrows[slot] > 0) hoverGrows[slot]--;
        }
    }

    /** Resets all transient input, animation and channel state for a new session. */
    public static void clear() {
        Minecraft mc = Minecraft.getInstance();
        // The mouse is grabbed back only if the wheel was open and no screen owns it.
        if (active && mc.screen == null) {
            mc.mouseHandler.grabMouse();
        }
        active = false;
        hoveredSlot = -1;
        hoveredInsideDisc = false;
        fade = 0F;
        closedWhileHeld = false;
        channelBlocked = false;
        hoverGrows = new int[0];
        lastGrowUpdate = 0L;
        // Sends a stop payload only if a cast is running and a connection still exists.
        cancelChannel();
        SoulHomecomingTransitionScreen.clear();
    }
}
