/*
 * Animates camera-type switches requested by PetMountCamera and tracks whether that switch still
 * owns the camera. change writes the target type to the options at once and starts a
 * PetMountCameraTransition. beginFrame then advances the transition each rendered frame, and its
 * progress scales the zoom and fades the player model until it settles. Ownership is tied to the
 * player and level captured by change. A changed player or level, death, sleep, another camera
 * entity, or a camera write made outside change drops it through reset. beginFrame and endFrame
 * bracket the window in which playerAlpha applies.
 */
package com.dalbenia.edenpower.pet.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public final class PetMountCameraAnimation {
    private static final PetMountCameraTransition TRANSITION = new PetMountCameraTransition();
    private static Entity player;
    private static ClientLevel level;
    private static boolean owned;
    private static boolean writingOption;
    private static boolean releaseNextFrame;
    private static boolean renderingWorld;

    private PetMountCameraAnimation() {}

    public static void change(CameraType target) {
        var mc = Minecraft.getInstance();
        if (mc == null || mc.options == null) return;
        // Ownership recorded for a different player or level is stale, so it is dropped before a
        // new transition starts.
        if (owned && (mc.player != player || mc.level != level)) reset();
        var current = mc.options.getCameraType();
        boolean allowed = mc.player != null && mc.level != null && mc.player.isAlive()
                && !mc.player.isSleeping() && mc.getCameraEntity() == mc.player;
        if (allowed) {
            TRANSITION.start(current, target);
            player = mc.player;
            level = mc.level;
            owned = true;
            // If the transition is already settled, for example FIRST_PERSON requested while in
            // first person (distance 0), a first-person target hands the camera back on the next
            // frame.
            releaseNextFrame = !TRANSITION.active() && target.isFirstPerson();
        } else {
            // When the switch cannot be animated, ownership is dropped but the target type is
            // still written below.
            reset();
        }
        // Marks the write as our own so externalCameraChange does not drop ownership.
        writingOption = true;
        try {
            mc.options.setCameraType(target);
        } finally {
            writingOption = false;
        }
        // Runs after the options write so the view is rebuilt for the new type.
        refreshView();
    }

    public static void externalCameraChange() {
        if (!writingOption) reset();
    }

    public static void reset() {
        owned = false;
        releaseNextFrame = false;
        TRANSITION.cancel();
        player = null;
        level = null;
    }

    public static boolean ownsCamera() { return owned; }

    public static CameraType shownType() { return TRANSITION.shown(); }

    public static CameraType targetType() { return TRANSITION.target(); }

    public static float progress() { return TRANSITION.progress(); }

    public static void beginFrame(float deltaTicks) {
        renderingWorld = true;
        if (!owned) return;
        var mc = Minecraft.getInstance();
        // Any change of player, level, life, sleep state or camera entity since change ends
        // ownership, and the view is refreshed for the type now in the options.
        if (mc.player != player || mc.level != level || mc.player == null || !mc.player.isAlive()
                || mc.player.isSleeping() || mc.getCameraEntity() != player) {
            reset();
            refreshView();
            return;
        }
        // A finished first-person transition releases ownership one frame after it settles, so
        // zoom and alpha stop being altered.
        if (releaseNextFrame) {
            reset();
            return;
        }
        var before = shownType();
        // A paused game keeps the transition frozen, and the view is refreshed only when the shown
        // type flips.
        if (!mc.isPaused()) TRANSITION.advance(deltaTicks);
        if (before != shownType()) refreshView();
        releaseNextFrame = !TRANSITION.active() && targetType().isFirstPerson();
    }

    public static void endFrame() {
        renderingWorld = false;
    }

    public static float zoom(float vanillaDistance) {
        // While animating, the vanilla distance is scaled by sin(progress·π/2); progress 0.5 gives
        // about 0.71 times the distance.
        return owned && TRANSITION.active() ? vanillaDistance * TRANSITION.zoomScale() : vanillaDistance;
    }

    public static float playerAlpha(Entity entity) {
        var mc = Minecraft.getInstance();
        // Only the local player seen through its own camera fades, and only between beginFrame and
        // endFrame, with alpha equal to progress.
        return renderingWorld && owned && TRANSITION.active() && entity == mc.player && mc.getCameraEntity() == entity
                ? TRANSITION.progress() : 1.0F;
    }

    private static void refreshView() {
        var mc = Minecraft.getInstance();
        if (mc.gameRenderer != null) {
            // Passing the camera entity in first person and null otherwise lets the renderer pick
            // or clear its entity-specific post effect for the new view.
            mc.gameRenderer.checkEntityPostEffect(mc.options.getCameraType().isFirstPerson() ? mc.getCameraEntity() : null);
        }
        if (mc.levelRenderer != null) mc.levelRenderer.needsUpdate();
    }
}
