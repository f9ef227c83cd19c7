/*
 * Drives a client-side detached camera that follows a target entity while the local player is held
 * in place. A payload reaches acceptView, which through setView swaps the render camera to a new
 * Marker and starts the indicator timeline. prepareCamera then moves that marker onto the target,
 * and rememberCameraPosition stores the fallback position. The tick handler pins the player to the
 * camera and sends only its rotation, while the movement-input handler blanks keyboard movement.
 * All state is static and shared; releaseCamera resets every field, and any failed check on the
 * owner or camera ends the view.
 */
package com.dalbenia.edenpower.impl.spellport;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

public final class ShadowLurkClient {
    private static boolean active;
    private static LocalPlayer owner;
    /**
     * -1 means no target; resolveTarget only looks up non-negative ids.
     */
    private static int targetId = -1;
    private static LivingEntity target;
    private static Marker camera;
    /**
     * The camera entity in use before attaching, restored by releaseCamera when it is still valid.
     */
    private static Entity previousCamera;
    /**
     * Fallback camera position, first set to the owner's position at attach time.
     */
    private static Vec3 lastTargetPosition;
    private static float cameraEyeHeight;
    private static final ShadowLurkTimeline TIMELINE = new ShadowLurkTimeline();

    public static void acceptView(ShadowLurkPayload payload) {
        setView(payload.thirdPerson(), payload.targetId());
        // When already attached to the same target, setView returns early but active stays true,
        // so a repeated payload restarts the timeline with the new start tick.
        if (active && payload.thirdPerson()) {
            TIMELINE.start(payload.targetId(), payload.startTick(), payload.durationTicks());
        }
    }

    public static int indicatorTargetId() {
        // Yields -1 unless the local player is the attached owner, so no indicator target exists
        // outside an active view.
        return isAttachedPlayer(Minecraft.getInstance().player) ? TIMELINE.targetId() : -1;
    }

    public static long indicatorStartTick() {
        return TIMELINE.startTick();
    }

    public static float indicatorProgress(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        // Progress is 0 while no level is loaded.
        return minecraft.level == null ? 0F : TIMELINE.progress(minecraft.level.getGameTime(), partialTick);
    }

    public static void setView(boolean attached, int attachedTargetId) {
        Minecraft minecraft = Minecraft.getInstance();
        // Re-attaching to the current target keeps the existing camera and fallback position
        // instead of rebuilding them.
        if (attached && isAttachedPlayer(minecraft.player) && targetId == attachedTargetId) {
            return;
        }
        // Only a camera this class installed is ours to restore/discard.
        releaseCamera(minecraft);
        // Because release happens first, a failed attach (no player or level, dead or removed
        // player) leaves all state cleared.
        if (attached && minecraft.player != null && minecraft.level != null
                && minecraft.player.isAlive() && !minecraft.player.isRemoved()) {
            active = true;
            owner = minecraft.player;
            targetId = attachedTargetId;
            previousCamera = minecraft.getCameraEntity();
            cameraEyeHeight = owner.getEyeHeight();
            lastTargetPosition = owner.position();
            camera = new Marker(EntityType.MARKER, minecraft.level);
            camera.setPos(lastTargetPosition.x, lastTargetPosition.y, lastTargetPosition.z);
            // Old coordinates equal the current ones, so the first rendered frame has no
            // interpolation jump.
            camera.xo = camera.getX();
            camera.yo = camera.getY();
            camera.zo = camera.getZ();
            // Called before the camera is installed; isActiveFor already passes because active,
            // owner and camera are set, so the marker can start on the target.
            prepareCamera(camera);
            minecraft.setCameraEntity(camera);
        }
        // The camera type follows active, so every detach or failed attach ends in first person.
        minecraft.options.setCameraType(active
                ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON);
    }

    public static boolean isAttachedPlayer(Entity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        // Comparisons are by identity, so a replaced player instance or level makes the check fail
        // and the tick handler detaches.
        return active && owner != null && entity == owner && minecraft.player == owner
                && minecraft.level != null && owner.level() == minecraft.level
                && owner.isAlive() && !owner.isRemoved();
    }

    public static boolean isActiveFor(Entity cameraEntity) {
        return camera != null && cameraEntity == camera && isAttachedPlayer(owner);
    }

    /** Keeps the detached camera on the target and mirrors the player's orientation. */
    public static void prepareCamera(Entity cameraEntity) {
        if (!isActiveFor(cameraEntity)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        resolveTarget(minecraft);
        if (target != null && target.isAlive() && !target.isRemoved() && target.level() == minecraft.level) {
            // Follow the target, copying its previous position so interpolation matches the target's.
            camera.setPos(target.getX(), target.getY(), target.getZ());
            camera.xo = target.xo;
            camera.yo = target.yo;
            camera.zo = target.zo;
        } else {
            // Hold the last recorded position while the target is unavailable.
            camera.setPos(lastTargetPosition.x, lastTargetPosition.y, lastTargetPosition.z);
            camera.xo = lastTargetPosition.x;
            camera.yo = lastTargetPosition.y;
            camera.zo = lastTargetPosition.z;
        }
        // Mirror the local player's rotation exactly.
        camera.setYRot(owner.getYRot());
        camera.setXRot(owner.getXRot());
        // Old rotation equals the new one, removing rotation interpolation so the camera turns
        // exactly with the player.
        camera.yRotO = camera.getYRot();
        camera.xRotO = camera.getXRot();
    }

    /** Records the camera's interpolated position as the fallback for when the target is unavailable. */
    public static void rememberCameraPosition(Entity cameraEntity, float partialTick) {
        if (isActiveFor(cameraEntity)) {
            // getPosition interpolates with the partial tick, so the fallback is where the camera
            // was last drawn.
            lastTargetPosition = camera.getPosition(partialTick);
        }
    }

    /** Eye height of the owner, captured when the view was attached. */
    public static float cameraEyeHeight() {
        return cameraEyeHeight;
    }

    private static void resolveTarget(Minecraft minecraft) {
        // Once found the target is cached and never cleared here; if it later dies, prepareCamera
        // switches to the held position. The level is non-null because callers pass isActiveFor
        // first.
        if (target == null && targetId >= 0) {
            // Looked up lazily; the target may not be present on the client yet.
            Entity entity = minecraft.level.getEntity(targetId);
            if (entity instanceof LivingEntity living && living.isAlive() && !living.isRemoved()) {
                target = living;
            }
        }
    }

    /** Removes all normal keyboard movement while the player is attached. */
    public static void onMovementInputUpdate(MovementInputUpdateEvent event) {
        if (!isAttachedPlayer(event.getEntity())) {
            return;
        }
        Input input = event.getInput();
        input.forwardImpulse = 0F;
        input.leftImpulse = 0F;
        input.up = false;
        input.down = false;
        input.left = false;
        input.right = false;
        // Jumping and sneaking are cleared along with both impulses and direction flags.
        input.jumping = false;
        input.shiftKeyDown = false;
    }

    /** Sends the rotation packet immediately after the physical player has been locked to the camera. */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!active) {
            return;
        }
        // Detaches if the owner is no longer valid or something else replaced the camera entity.
        if (!isAttachedPlayer(minecraft.player) || minecraft.getCameraEntity() != camera) {
            setView(false, -1);
            return;
        }
        // Nothing is updated or sent to the server while paused.
        if (minecraft.isPaused()) {
            return;
        }
        // Updating the camera first means the player is pinned to this tick's target position.
        prepareCamera(camera);
        // Lock the player to the detached camera's position.
        owner.setPos(camera.getX(), camera.getY(), camera.getZ());
        // Zeroing velocity and fall distance keeps the pinned player from building momentum or
        // fall damage.
        owner.setDeltaMovement(Vec3.ZERO);
        owner.resetFallDistance();
        owner.setSprinting(false);
        // Only rotation is sent; the position pin above is applied locally.
        owner.connection.send(new ServerboundMovePlayerPacket.Rot(
                owner.getYRot(), owner.getXRot(), owner.onGround()));
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        if (active) {
            setView(false, -1);
        }
    }

    private static void releaseCamera(Minecraft minecraft) {
        if (camera != null && minecraft.getCameraEntity() == camera) {
            Entity restore = previousCamera;
            // Example: if the previous camera was the owner, was removed, or lives in another
            // level, the current player becomes the camera instead.
            if (restore == null || restore == owner || restore.isRemoved() || restore.level() != minecraft.level) {
                restore = minecraft.player;
            }
            minecraft.setCameraEntity(restore);
        }
        // Fields are reset even when the camera had already been replaced, so no stale state
        // outlives a release.
        active = false;
        TIMELINE.clear();
        owner = null;
        targetId = -1;
        target = null;
        camera = null;
        previousCamera = null;
        lastTargetPosition = null;
        cameraEyeHeight = 0F;
    }

    private ShadowLurkClient() {}
}
