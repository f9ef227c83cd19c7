/*
 * Drives the client side of an aerial slam. It locks the local player's movement and interaction
 * for a countdown started by receive, and it keeps a tilt state for each entity, fed by server
 * payloads, that tilts the entity's model while it renders. receiveTilt checks each payload and
 * either refreshes the state of the same slam or replaces it with a newer one. beginRender reads
 * that state to rotate the pose stack around the entity's mid-height and returns a RenderScope,
 * which must be closed to pop the pose. Tilt states belong to one client level and a local tick
 * counter, and are dropped on a level change, logout, entity leave or expiry.
 */
package com.dalbenia.edenpower.impl.client.active;

import com.mojang.blaze3d.vertex.PoseStack;
import com.dalbenia.edenpower.impl.client.render.AerialSlamFractureRenderer;
import com.dalbenia.edenpower.impl.util.AerialSlamMotion;
import com.dalbenia.edenpower.impl.util.AerialSlamVisualState;
import com.dalbenia.edenpower.network.SAerialSlamTiltPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.joml.Quaternionf;

@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class AerialSlamClient {
    /**
     * owner is the player captured when the lock started; remaining counts the unpaused client
     * ticks left in the lock.
     */
    private static LocalPlayer owner; private static int remaining;
    private static ClientLevel visualLevel;
    /**
     * Counts unpaused client ticks since the current level was first seen; tilt states store this
     * value and are sampled against it plus the partial tick.
     */
    private static long visualTick;
    private static final Map<Integer, AerialSlamVisualState> TILTS = new HashMap<>();
    /**
     * Shared scratch quaternion that every beginRender call overwrites, so its value holds only
     * until the next call.
     */
    private static final Quaternionf ROTATION = new Quaternionf();
    /**
     * Innermost open RenderScope; nested scopes chain back through their previous field.
     */
    private static RenderScope currentScope;
    private AerialSlamClient() {}

    /**
     * Start captures whichever player is current at that moment and sets a 240-tick lock, 12
     * seconds at 20 ticks per second; receive(false) clears both fields.
     */
    public static void receive(boolean start) { owner = start ? Minecraft.getInstance().player : null; remaining = start ? 240 : 0; }
    /**
     * The identity check ends the lock as soon as the client holds a different LocalPlayer object
     * than the captured one.
     */
    public static boolean controlled() { return owner != null && owner == Minecraft.getInstance().player && remaining > 0; }
    /**
     * Compares levels by reference, so any change, including to or from null, drops all tilt
     * states and restarts the clock; stored ticks from another level would not line up.
     */
    private static void checkLevel() { ClientLevel level = Minecraft.getInstance().level; if (visualLevel != level) { TILTS.clear(); visualTick = 0L; visualLevel = level; } }

    public static void receiveTilt(SAerialSlamTiltPayload payload) {
        checkLevel();
        // Rejects non-finite heights or tilt and inconsistent ages; impactAge must lie between -1
        // and age.
        if (visualLevel == null || !Float.isFinite(payload.maxTilt())
                || payload.age() < 0 || payload.impactAge() < -1 || payload.impactAge() > payload.age()
                || !Double.isFinite(payload.topY()) || !Double.isFinite(payload.groundY())) return;
        AerialSlamVisualState state = TILTS.get(payload.entityId());
        // The same UUID and start value mean the same slam, so only timing and height range are
        // refreshed, and the maxTilt and motionSeed from the first payload are kept.
        if (state != null && state.matches(payload.entityUuid(), payload.started())) {
            state.update(payload.age(), payload.impactAge(), payload.active(), visualTick);
            state.setHeightRange(payload.topY(), payload.groundY());
        } else if (payload.active() && (state == null || !state.owns(payload.entityUuid()) || payload.started() > state.started())) {
            state = new AerialSlamVisualState(payload.entityUuid(), payload.started(), payload.maxTilt(), payload.motionSeed(),
                    payload.age(), payload.impactAge(), visualTick);
            state.setHeightRange(payload.topY(), payload.groundY());
            TILTS.put(payload.entityId(), state);
        }
        // The fracture renderer is prepared only for a payload that matches the stored state, so
        // dropped payloads never reach it.
        if (state != null && state.matches(payload.entityUuid(), payload.started()))
            AerialSlamFractureRenderer.prepare(payload);
    }

    public static RenderScope beginRender(Entity entity, PoseStack stack, float deltaTick) {
        // Returns null, meaning render untilted, for non-living or dead entities and entities
        // outside the tracked level.
        if (!(entity instanceof LivingEntity) || entity.level() != visualLevel || !entity.isAlive()) return null;
        AerialSlamVisualState state = TILTS.get(entity.getId());
        if (state == null || !state.owns(entity.getUUID()) || state.expired(visualTick + deltaTick)) return null;
        // Sampling must come before groundOffset, which reads ROTATION.
        state.setRenderY(entity.getPosition(deltaTick).y);
        state.sample(visualTick + deltaTick, ROTATION);
        // The scope is built before the transforms, so its saved base pose and its pushPose
        // precede them, and close() discards them all.
        RenderScope scope = new RenderScope(entity, stack);
        // Rotates about half the box height while lifting by groundOffset: for a 1.8-tall entity,
        // translate up 0.9 plus the offset, rotate, then translate down 0.9.
        double pivot = entity.getBbHeight() * 0.5;
        double groundOffset = AerialSlamMotion.groundOffset(entity.getBbWidth(), entity.getBbHeight(), ROTATION,
                state.groundWeight(visualTick + deltaTick));
        stack.translate(0, pivot + groundOffset, 0);
        stack.mulPose(ROTATION);
        stack.translate(0, -pivot, 0);
        return scope;
    }

    public static final class RenderScope implements AutoCloseable {
        private final Entity entity;
        private final PoseStack stack;
        private final PoseStack.Pose base;
        private final RenderScope previous;
        /**
         * base copies the pose before the push, keeping an untilted pose that name tags can
         * restore.
         */
        private RenderScope(Entity entity, PoseStack stack) { this.entity = entity; this.stack = stack; this.base = stack.last().copy(); this.previous = currentScope; currentScope = this; stack.pushPose(); }
        /**
         * Scopes must be closed in reverse order of creation; otherwise currentScope points at the
         * wrong scope.
         */
        @Override public void close() { stack.popPose(); currentScope = previous; }
    }

    /**
     * Pushes a pose reset to the untilted base only when this entity's scope is open; when it
     * returns true the caller owns that extra pose and must pop it.
     */
    public static boolean pushNameTagPose(Entity entity, PoseStack stack) {
        if (currentScope == null || currentScope.entity != entity) return false;
        stack.pushPose();
        stack.last().pose().set(currentScope.base.pose());
        stack.last().normal().set(currentScope.base.normal());
        return true;
    }

    /**
     * On every input update during the lock, all movement impulses and keys are cleared and the
     * owner's velocity is zeroed.
     */
    @SubscribeEvent public static void input(MovementInputUpdateEvent event) {
        Input input = event.getInput();
        if (controlled() && event.getEntity() == owner) {
            input.forwardImpulse = 0; input.leftImpulse = 0;
            input.up = input.down = input.left = input.right = input.jumping = input.shiftKeyDown = false;
            owner.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * The clock advances and stale states are pruned only while a level is loaded and the game is
     * unpaused; the lock checks come after.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        checkLevel();
        if (minecraft.level != null && !minecraft.isPaused()) {
            visualTick += 1L;
            // Removes expired states, plus states whose entity is loaded but dead or now has
            // another UUID; an id with no loaded entity stays until it expires or leaves.
            TILTS.entrySet().removeIf(entry -> {
                Entity entity = minecraft.level.getEntity(entry.getKey());
                return entry.getValue().expired(visualTick)
                        || entity != null && (!entity.isAlive() || !entry.getValue().owns(entity.getUUID()));
            });
        }
        // Ends the lock when the player object changed, the level is gone or the owner died.
        if (owner != null && (minecraft.player != owner || minecraft.level == null || !owner.isAlive())) receive(false);
        if (controlled() && !minecraft.isPaused()) {
            owner.setDeltaMovement(Vec3.ZERO);
            owner.setSprinting(false);
            // The decrement follows the velocity reset, so a 240 lock holds the player for 240
            // unpaused ticks.
            if (--remaining <= 0) receive(false);
        }
    }

    @SubscribeEvent public static void leave(EntityLeaveLevelEvent event) {
        // Only entities leaving the tracked level matter; their fracture preparation is dropped as
        // well.
        if (event.getLevel() == visualLevel) {
            TILTS.remove(event.getEntity().getId());
            AerialSlamFractureRenderer.forgetPreparation(event.getEntity().getId());
        }
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resets all state so the next connection starts with an empty map and a zero clock.
        TILTS.clear(); visualLevel = null; visualTick = 0L; receive(false);
    }

    @SubscribeEvent public static void interact(InputEvent.InteractionKeyMappingTriggered event) {
        // Cancels attack, use and pick actions, and the hand swing, while the lock is active.
        if (controlled()) { event.setSwingHand(false); event.setCanceled(true); }
    }
}
