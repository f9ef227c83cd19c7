/*
 * Client-side prediction of mid-air jumps for the skyward_steps skill. After each client tick, it
 * detects fresh jump-key presses and the moment the player leaves the ground, and refills the
 * cached air-jump charges while the player stands on solid ground. A fresh press in the air is
 * accepted only when the skill is on and charges remain. The press must also come at least four
 * ticks after takeoff or the previous air jump. When accepted, the jump is done locally, one
 * charge is taken from ClientCache, and CAirJumpPayload is sent to the server.
 */
package com.dalbenia.edenpower.impl.client.events;

import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.SoulHomecomingBeltClient;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.impl.util.GroundProbe;
import com.dalbenia.edenpower.network.CAirJumpPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(value = Dist.CLIENT, modid = "eden_power")
public class CloudRidingClient {

    private static final String SKILL_ID = "skyward_steps";
    /** Minimum ticks between client-predicted double-jumps (anti-spam). */
    private static final int MIN_TICKS_BETWEEN_JUMPS = 4;

    /**
     * Previous-tick values used for edge detection. They are static and are reset whenever the
     * local player instance changes.
     */
    private static boolean wasJumpDown = false;
    private static boolean wasOnGround = false;
    /**
     * Starts at half of Integer.MIN_VALUE so tickCount - lastJumpTick stays large without
     * overflowing, which leaves the cooldown open.
     */
    private static int lastJumpTick = Integer.MIN_VALUE / 2;
    private static LocalPlayer lastPlayer = null;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player != lastPlayer) {
            lastPlayer = player;
            wasJumpDown = false;
            wasOnGround = false;
            lastJumpTick = Integer.MIN_VALUE / 2;
        }
        // Key state is still tracked here, so a key held while a screen closes is not read as a
        // new press.
        if (player == null || minecraft.screen != null) {
            wasJumpDown = minecraft.options.keyJump.isDown();
            wasOnGround = false;
            return;
        }

        boolean onGround = player.onGround();
        boolean jumpDown = minecraft.options.keyJump.isDown();
        boolean jumpPressed = jumpDown && !wasJumpDown;
        boolean justLeftGround = wasOnGround && !onGround;
        wasJumpDown = jumpDown;
        wasOnGround = onGround;

        // Grounded maintenance first: refill the charges while standing on solid ground.
        if (onGround && ClientCache.isSkillEnabled(SKILL_ID)) {
            int maximum = maxAirJumps();
            // onGround alone does not refill; the ground probe must also agree. The write is
            // skipped when the count already equals the maximum.
            if (ClientCache.getCloudRidingRemaining() != maximum && GroundProbe.isOnSolidGround(player)) {
                ClientCache.setCloudRidingRemaining(maximum);
            }
        }

        // Takeoff starts the cooldown: if the player leaves the ground at tick 100, the first air
        // jump is allowed at tick 104.
        if (justLeftGround) lastJumpTick = player.tickCount;
        if (!jumpPressed) return;
        if (SoulHomecomingBeltClient.isChanneling()) return;
        if (ClientCache.getSkillLevel(SKILL_ID) <= 0) return;
        if (!ClientCache.isSkillEnabled(SKILL_ID)) return;

        if (isAirJumpBlocked(player)) return;

        // A press on the tick the player left the ground is the normal jump.
        if (justLeftGround) return;

        if (ClientCache.getCloudRidingRemaining() <= 0) return;

        if (player.tickCount - lastJumpTick < MIN_TICKS_BETWEEN_JUMPS) return;

        player.jumpFromGround();
        // Fall-distance clearing is on unless the cached config turns it off.
        if (ClientCache.getConfigBool("skyward_steps_clear_fall_distance", true)) player.resetFallDistance();
        // Local prediction only; the payload below reports the jump to the server.
        ClientCache.setCloudRidingRemaining(ClientCache.getCloudRidingRemaining() - 1);
        lastJumpTick = player.tickCount;
        PacketDistributor.sendToServer(new CAirJumpPayload());
    }

    private static boolean isAirJumpBlocked(LocalPlayer player) {
        return player.onGround() || player.isInWater() || player.onClimbable()
            || player.isPassenger() || player.isFallFlying()
            || player.getAbilities().flying || player.isSpectator();
    }

    private static int maxAirJumps() {
        int lvl = ClientCache.getSkillLevel(SKILL_ID);
        if (lvl <= 0) return 0;
        Skill skill = ClientCache.getSkill(SKILL_ID);
        ValueSet vs = skill == null ? null : skill.getValueSet("air_jumps");
        // Without an air_jumps value set, the count is the level capped at 3, so level 5 gives 3
        // and level 2 gives 2.
        if (vs == null) return Math.max(0, Math.min(lvl, 3));
        // The value set's number for this level is rounded and never below zero.
        return Math.max(0, Math.round(vs.getValue(lvl)));
    }
}
