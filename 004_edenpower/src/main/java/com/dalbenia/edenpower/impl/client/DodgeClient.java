/*
 * Client side of the dodge feature: it turns dodge key presses into direction payloads for the
 * server and routes server charge-state payloads into one shared DodgeHudState. tick runs each
 * client tick and does five things in order: it resets the HUD if the player, level or alive state
 * changed, advances the visual clock while unpaused, retries a held reset payload, clears
 * animations while the HUD is hidden, then drains queued key clicks. A payload is applied only
 * when its entity id and dimension match the local player.
 */
package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.impl.dodge.DodgeDirection;
import com.dalbenia.edenpower.network.CDodgePayload;
import com.dalbenia.edenpower.network.SDodgeStatePayload;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DodgeClient {
    private static final DodgeHudState HUD = new DodgeHudState();
    /**
     * Weak references let the cached player and level be compared by identity without keeping them
     * alive after a world change.
     */
    private static WeakReference<Object> body = new WeakReference<>(null);
    private static WeakReference<Object> world = new WeakReference<>(null);
    private static SDodgeStatePayload pending;
    private static int pendingTicks;
    private static long visualTick;
    private static boolean wasAlive;
    private DodgeClient(){}

    public static DodgeHudState hud(){ return HUD; }
    public static double visualTime(float partialTick){ return visualTick + partialTick; }

    public static void tick(){
        Minecraft client = Minecraft.getInstance();
        syncContext(client);
        if(client.player != null && client.level != null){
            // The visual clock only advances while unpaused, so HUD animations freeze with the
            // game; visualTime adds the partial tick for smooth frames.
            if(!client.isPaused()) visualTick++;
            if(pending != null){
                // Because of the pre-increment, a pending reset survives 40 mismatched ticks and
                // is dropped on the 41st.
                if(matches(client, pending)) apply(client, pending);
                else if(++pendingTicks > 40) pending = null;
            }
            if(!visible(client)) HUD.clearAnimations();
        }
        while(MainKeybind.DODGE_KEY.consumeClick()) requestDodge();
    }

    public static void receive(SDodgeStatePayload state){
        Minecraft client = Minecraft.getInstance();
        syncContext(client);
        // An unmatched reset is held for retry in tick, while unmatched non-reset payloads are
        // dropped.
        if(matches(client, state)) apply(client, state);
        else if(state.reset()){ pending = state; pendingTicks = 0; }
    }

    private static boolean matches(Minecraft client, SDodgeStatePayload state){
        return client.player != null && client.level != null
                && client.player.getId() == state.entityId()
                && client.level.dimension().location().equals(state.dimension());
    }

    private static void apply(Minecraft client, SDodgeStatePayload state){
        // The time passed is the visual clock, not server time, and the last argument suppresses
        // event animations while the HUD can't be seen.
        HUD.receive(state.charges(), state.maximum(), state.rechargeTicks(), state.serverTick(), state.rechargeAt(),
                state.enabled(), state.reset(), visualTime(client.getTimer().getGameTimeDeltaPartialTick(false)), visible(client));
        pending = null;
    }

    private static void syncContext(Minecraft client){
        boolean alive = client.player != null && client.player.isAlive();
        // A respawn (alive flips) or a new player or level instance wipes HUD state so charges
        // from the old context aren't shown.
        if(body.get() != client.player || world.get() != client.level || alive != wasAlive){
            HUD.clear();
            body = new WeakReference<>(client.player);
            world = new WeakReference<>(client.level);
            wasAlive = alive;
            if(client.level == null) pending = null;
        }
    }

    public static boolean visible(Minecraft client){
        return client.player != null && client.level != null && client.gameMode != null && client.player.isAlive()
                && !client.options.hideGui && !client.player.isSpectator() && client.player.jumpableVehicle() == null;
    }

    private static void requestDodge(){
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        if(player == null || client.level == null || client.screen != null || client.isPaused()
                || !player.isAlive() || player.isSpectator()) return;
        // Direction is built from yaw and the current forward and strafe input, then sent as three
        // floats.
        Vec3 direction = DodgeDirection.fromInput(player.getYRot(), player.input.forwardImpulse, player.input.leftImpulse);
        PacketDistributor.sendToServer(new CDodgePayload((float) direction.x, (float) direction.y, (float) direction.z));
    }

    public static void clear(){
        HUD.clear();
        pending = null;
        pendingTicks = 0;
        visualTick = 0L;
        wasAlive = false;
        body.clear();
        world.clear();
        // Draining clicks and forcing the key up stops a press made before the clear from firing a
        // dodge afterwards.
        while(MainKeybind.DODGE_KEY.consumeClick()){ }
        MainKeybind.DODGE_KEY.setDown(false);
    }
}
