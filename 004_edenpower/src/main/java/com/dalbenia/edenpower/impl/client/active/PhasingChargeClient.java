package com.dalbenia.edenpower.impl.client.active;

import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.impl.server.skills.active.PhasingPath;
import com.dalbenia.edenpower.impl.util.PhasingCharge;
import com.dalbenia.edenpower.network.CPhasingChargeInputPayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/// Client side of the shifting shadows charge: tracks the held key and reports release or cancel
/// to the server.
public final class PhasingChargeClient {
    private static KeyMapping inputKey, heldKey;
    private static ClientLevel world; private static LocalPlayer owner;
    private static int sequence, requestId, ticks; private static boolean pending, released, releaseSent;
    private static double minimumRange, maximumRange;
    private PhasingChargeClient() {}

    /**
     * Ignored while a charge is pending or while the key is still held from the last charge.
     * inputKey is set only for the duration of cast so begin can pick it up.
     */
    public static void withKey(KeyMapping key, Runnable cast) {
        if (pending || heldKey == key) return;
        inputKey = key;
        try {
            cast.run();
            // Sends the release right away if the key was already let go.
            releaseIfKeyUp();
        } finally {
            inputKey = null;
        }
    }

    public static int begin(Minecraft minecraft) {
        if (pending) return 0;
        // Sequence wraps to 1 and is never 0, so a return of 0 always means no charge started.
        sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1; requestId = sequence;
        // The active skill key is used when the cast did not come through withKey.
        heldKey = inputKey == null ? MainKeybind.ACTIVE_SKILL_KEY : inputKey;
        owner = minecraft.player; world = minecraft.level; ticks = 0;
        minimumRange = PhasingCharge.minimumRange();
        maximumRange = configuredRange(ClientCache.getSkillLevel("shifting_shadows"));
        pending = true; releaseSent = false; released = false;
        PhasingCameraEffect.beginCharge(minecraft);
        return requestId;
    }

    public static boolean busy() { return pending; }
    /// Visual starts are accepted only after the current charge was released.
    public static boolean acceptsVisualStart() { return pending && released; }
    private static boolean holding() { return pending && !released && !releaseSent; }
    public static boolean charging() { return holding() && PhasingCharge.isLongPress(ticks); }

    private static double configuredRange(int level) {
        // Falls back to the default range when the skill, its value set or a finite value is missing.
        int safeLevel = PhasingPath.clampLevel(level);
        Skill skill = ClientCache.getSkill("shifting_shadows");
        ValueSet values = skill == null ? null : skill.getValueSet("range");
        double configured = values == null ? PhasingPath.defaultRange(safeLevel) : values.getValue(safeLevel);
        if (!Double.isFinite(configured)) configured = PhasingPath.defaultRange(safeLevel);
        return PhasingPath.safeRange(configured);
    }

    private static double elapsed(float partial) {
        // The partial tick is clamped to 0..1 and ignored while paused.
        return ticks + (Minecraft.getInstance().isPaused() ? 0F : Math.clamp(partial, 0F, 1F));
    }

    public static float progress(float partial) { return PhasingCharge.progress(elapsed(partial)); }
    public static String distanceText(float partial) {
        return PhasingCharge.distanceText(minimumRange, maximumRange, elapsed(partial));
    }

    /// Non-attack input may cancel a charge that is still being held.
    static boolean canCancelFromInput(boolean attackKey) { return !attackKey && holding(); }

    public static void receive(int id, int phase) {
        // Replies for an older request id are ignored. Phase 1 marks the release and phase 2 ends
        // the charge.
        if (!pending || id != requestId) return;
        if (phase == 1) released = true;
        else if (phase == 2) clearState();
    }

    /// Cancels the charge when a screen opens, the window loses focus or it runs too long; otherwise
    /// sends the release once the key is up.
    public static void tick(Minecraft minecraft) {
        if (!pending) { unlockReleasedKey(); return; }
        // Losing the owner or level clears locally without telling the server.
        if (owner != minecraft.player || world != minecraft.level || owner == null || !owner.isAlive() || owner.isRemoved()) {
            clear(); return;
        }
        // An open screen or an unfocused window cancels and notifies the server.
        if (minecraft.screen != null || !minecraft.isWindowActive()) {
            cancel(); return;
        }
        if (minecraft.isPaused()) return;
        // A charge lasts at most 140 unpaused ticks, which is 7 seconds at 20 ticks per second.
        if (++ticks > 140) { cancel(); return; }
        releaseIfKeyUp();
    }

    /**
     * The key stays locked until it is physically up, so the same press cannot start a second
     * charge.
     */
    private static void unlockReleasedKey() {
        if (heldKey == null) return;
        // Drop clicks queued while the key was held.
        while (heldKey.consumeClick()) { }
        if (!heldKey.isDown()) heldKey = null;
    }

    private static void releaseIfKeyUp() {
        if (!pending || released || releaseSent || heldKey == null || heldKey.isDown()) return;
        // releaseSent limits each charge to one release packet.
        releaseSent = true;
        PacketDistributor.sendToServer(new CPhasingChargeInputPayload(requestId, false));
    }

    public static void cancel() {
        if (pending) PacketDistributor.sendToServer(new CPhasingChargeInputPayload(requestId, true));
        clearState();
    }

    private static void clearState() {
        // endCharge is only called when a charge was actually pending.
        if (pending) PhasingCameraEffect.endCharge();
        releaseSent = false; released = false; pending = false; ticks = 0; owner = null; world = null;
    }

    /**
     * Unlike clearState, this also clears the camera charge and the key lock.
     */
    public static void clear() {
        clearState();
        PhasingCameraEffect.clearCharge();
        heldKey = null; inputKey = null;
    }
}
