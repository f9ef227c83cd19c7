/*
 * Adds a small camera shake on the client while bone hands are rising. It uses only the single
 * strongest hand, where strength is the hand's shake envelope scaled down linearly with distance.
 * That hand's animation tick also sets the phase of the sine waves.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.util.ClientEffectTargets;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Shakes the camera while nearby bone hands rise, using the strongest hand weighted by distance.
 */
public final class BoneHandCameraShake {
    /**
     * Hands at 48 blocks or farther contribute nothing.
     */
    private static final double SHAKE_RANGE = 48.0;

    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || minecraft.isPaused()) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        float strongest = 0.0f;
        float phase = 0.0f;
        for (BoneHandEntity hand : ClientEffectTargets.hands()) {
            // Hands in another level, removed hands and reversing hands are skipped.
            if (hand.level() != minecraft.level || hand.isRemoved() || hand.isReversing()) {
                continue;
            }
            float tick = hand.animationTicks((float) event.getPartialTick());
            float envelope = BoneHandAnimation.riseShake(tick);
            if (envelope <= 0.0f) {
                continue;
            }
            double distance = camera.distanceTo(hand.position());
            // Example: full envelope at 12 blocks gives 1 − 12/48 = 0.75.
            float strength = envelope * (float) Math.max(0.0, 1.0 - distance / SHAKE_RANGE);
            if (strength > strongest) {
                strongest = strength;
                phase = tick;
            }
        }
        if (strongest <= 0.0f) {
            return;
        }
        // The pitch mix peaks at 1, so the added offsets are at most about 0.85, 0.55 and 0.4
        // degrees at full strength.
        float pitch = (float) (Math.sin(phase * 2.1) * 0.75 + Math.sin(phase * 3.7) * 0.25);
        float yaw = (float) Math.sin(phase * 1.7 + 0.8);
        float roll = (float) Math.sin(phase * 2.6 + 1.4);
        event.setPitch(event.getPitch() + pitch * strongest * 0.85f);
        event.setYaw(event.getYaw() + yaw * strongest * 0.55f);
        event.setRoll(event.getRoll() + roll * strongest * 0.4f);
    }

    private BoneHandCameraShake() {
    }
}
