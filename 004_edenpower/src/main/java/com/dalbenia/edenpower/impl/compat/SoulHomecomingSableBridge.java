/*
 * Ties the soul homecoming feature to Sable sub-levels, which the code calls ships. While a player
 * channels on a sub-level, frame, framePose and channelPosition keep the player's anchor and
 * facing in that sub-level's local space, so the anchor follows it as it moves. capture stores a
 * homecoming point as a Sable tracking point under a new key, and resolve turns that point back
 * into a checked world destination, loading an unloaded sub-level only when restore is set. A
 * teleport runs beforeTeleport, then the move, then afterTeleport, and each of these sends a
 * payload that receive applies on the client.
 */
package com.dalbenia.edenpower.impl.compat;

import com.mojang.logging.LogUtils;
import com.dalbenia.edenpower.impl.client.SoulHomecomingSableGuard;
import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingPoint;
import com.dalbenia.edenpower.network.SSoulHomecomingSablePayload;

import dev.ryanhcode.sable.api.entity.EntitySubLevelUtil;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels.EntityStickExtension;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.LivingEntityMovementExtension;
import dev.ryanhcode.sable.mixinterface.player_freezing.PlayerFreezeExtension;
import dev.ryanhcode.sable.mixinterface.respawn_point.ServerPlayerRespawnExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.tracking_points.SubLevelTrackingPointSavedData;
import dev.ryanhcode.sable.sublevel.tracking_points.TrackingPoint;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

final class SoulHomecomingSableBridge {
    private SoulHomecomingSableBridge() {
    }

    /**
     * True only when no sub-level tracks the entity and its position also passes groundPosition.
     */
    static boolean groundEntity(Entity entity) {
        return SableCompanion.INSTANCE.getTrackingSubLevel(entity) == null && groundPosition(entity.level(), entity.position());
    }

    /**
     * A level with no container counts as ground. A position in the container's reserved chunk
     * region, or inside a sub-level, does not.
     */
    static boolean groundPosition(Level level, Vec3 position) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return true;
        // Chunk coordinates come from flooring and then shifting: x = -0.5 floors to -1, and -1 >>
        // 4 gives chunk -1.
        if (container.inBounds((int) Math.floor(position.x) >> 4, (int) Math.floor(position.z) >> 4)) {
            return false;
        }
        return SableCompanion.INSTANCE.getContaining(level, position) == null;
    }

    /**
     * Returns null when the player is not on a sub-level. Otherwise it keeps the anchor and facing
     * in local space, plus the original world position and yaw.
     */
    static SoulHomecomingSable.Frame frame(Player player) {
        SubLevelAccess sub = SableCompanion.INSTANCE.getTrackingSubLevel(player);
        if (sub == null) return null;
        Vec3 local = sub.logicalPose().transformPositionInverse(player.position());
        double yaw = Math.toRadians(player.getYRot());
        // Horizontal facing from yaw: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        return new SoulHomecomingSable.Frame(sub.getUniqueId(), local, sub.logicalPose().transformNormalInverse(forward), player.position(), player.getYRot());
    }

    /**
     * Returns null once the sub-level is gone. Any partial of 0 or more on a client sub-level uses
     * its interpolated render pose. A negative partial uses the logical pose.
     */
    static SoulHomecomingSable.FramePose framePose(Level level, SoulHomecomingSable.Frame frame, float partial) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevel sub = container == null ? null : container.getSubLevel(frame.ship());
        if (sub == null) return null;
        Pose3dc pose = partial >= 0.0F && sub instanceof ClientSubLevel client ? client.renderPose(partial) : sub.logicalPose();
        Vec3 position = pose.transformPosition(frame.localAnchor());
        Vec3 forward = pose.transformNormal(frame.localForward());
        // Reverses the formula in frame: a world forward of (-1, 0, 0) gives atan2(1, 0), which is
        // 90 degrees.
        return new SoulHomecomingSable.FramePose(position, (float) Math.toDegrees(Math.atan2(-forward.x, forward.z)));
    }

    /**
     * Measures the player's local offset from the anchor and adds it to the original world anchor.
     * A player 2 blocks along local x from the anchor maps to originalAnchor + (2, 0, 0).
     */
    static Vec3 channelPosition(Player player, SoulHomecomingSable.Frame frame) {
        SubLevelContainer container = SubLevelContainer.getContainer(player.level());
        SubLevel sub = container == null ? null : container.getSubLevel(frame.ship());
        if (sub == null) return null;
        Vec3 local = sub.logicalPose().transformPositionInverse(player.position());
        return frame.originalAnchor().add(local.subtract(frame.localAnchor()));
    }

    /**
     * When the player is on a sub-level, the point is stored in local coordinates together with
     * its world position and, for server sub-levels, the last serialization pointer. Otherwise it
     * is stored as a plain world point with no sub-level.
     */
    static SoulHomecomingPoint capture(ServerPlayer player, SoulHomecomingPoint point) {
        SubLevelAccess sub = SableCompanion.INSTANCE.getTrackingSubLevel(player);
        var local = new org.joml.Vector3d(point.x(), point.y(), point.z());
        if (sub != null) local = sub.logicalPose().transformPositionInverse(local);
        // Each call makes a new key, so every capture adds a tracking point that only forget
        // removes.
        UUID key = UUID.randomUUID();
        SubLevelTrackingPointSavedData.getOrLoad(player.serverLevel()).setTrackingPoint(key, new TrackingPoint(
                sub != null,
                sub == null ? null : sub.getUniqueId(),
                sub instanceof ServerSubLevel serverSub ? serverSub.getLastSerializationPointer() : null,
                local,
                sub == null ? null : new org.joml.Vector3d(point.x(), point.y(), point.z())
        ));
        return point.withSableAnchor(key, 0.0D);
    }

    /**
     * Reuses Sable's own respawn tracking point with a -0.5 Y offset. Without one, the point is
     * returned unchanged.
     */
    static SoulHomecomingPoint respawn(ServerPlayer player, SoulHomecomingPoint point) {
        UUID key = ((ServerPlayerRespawnExtension) player).sable$getRespawnPoint();
        return key == null ? point : point.withSableAnchor(key, -0.5D);
    }

    static SoulHomecomingSable.Destination resolve(ServerLevel level, SoulHomecomingPoint point, boolean restore) {
        // Null means the teleport is blocked. Non-finite coordinates or offsets stop it here.
        if (!SoulHomecomingSable.finite(point) || !Double.isFinite(point.anchorYOffset())) return null;
        ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(level);
        if (container == null) {
            // Without a container, an anchored point cannot be looked up, so only unanchored
            // points resolve.
            return point.sableAnchor() == null ? ground(level, point, position(point)) : null;
        }
        TrackingPoint tracking = point.sableAnchor() == null
                ? null
                : SubLevelTrackingPointSavedData.getOrLoad(level).getTrackingPoint(point.sableAnchor());
        // An anchor whose tracking point has vanished is rejected rather than falling back to the
        // raw coordinates.
        if (point.sableAnchor() != null && tracking == null) return null;
        // A tracking point stored outside any sub-level already holds world coordinates, so only
        // the Y offset is added.
        if (tracking != null && !tracking.inSubLevel()) return ground(level, point, vector(tracking.point()).add(0.0D, point.anchorYOffset(), 0.0D));
        if (tracking == null) {
            // Unanchored points inside a server sub-level are treated as its local coordinates and
            // projected. Points in the reserved region are rejected.
            SubLevelAccess containing = SableCompanion.INSTANCE.getContaining(level, position(point));
            if (containing instanceof ServerSubLevel sub) return projected(level, point, sub, position(point));
            return internal(level, position(point)) ? null : ground(level, point, position(point));
        }
        UUID shipId = tracking.subLevelID();
        if (shipId == null) return null;
        SubLevel loaded = container.getSubLevel(shipId);
        // Restoring uses the holding map's pointer first and the last saved pointer second. With
        // neither, the destination is null.
        if (loaded == null && restore) {
            HoldingSubLevel holding = container.getHoldingChunkMap().getHoldingSubLevel(shipId);
            GlobalSavedSubLevelPointer pointer = holding == null ? tracking.lastSavedSubLevelPointer() : holding.pointer();
            if (pointer == null) return null;
            try {
                container.getHoldingChunkMap().snatchAndLoad(pointer, shipId);
                loaded = container.getSubLevel(shipId);
            } catch (RuntimeException exception) {
                LogUtils.getLogger().warn("魂归故里无法恢复 Sable 子世界 {}，已阻止传送", shipId, exception);
                return null;
            }
        }
        Vec3 local = vector(tracking.point()).add(0.0D, point.anchorYOffset(), 0.0D);
        // Projects only when the loaded sub-level really has the tracked id.
        if (loaded instanceof ServerSubLevel sub && shipId.equals(sub.getUniqueId())) return projected(level, point, sub, local);
        // Without restore, a sub-level still held unloaded gives a position through its saved
        // pose. The destination still carries the ship id and local position.
        if (!restore) {
            HoldingSubLevel holding = container.getHoldingChunkMap().getHoldingSubLevel(shipId);
            if (holding != null && shipId.equals(holding.data().uuid())) {
                Vec3 visible = vector(holding.data().pose().transformPosition(new org.joml.Vector3d(local.x, local.y, local.z)));
                return destination(level, point, visible, shipId, local);
            }
        }
        return null;
    }

    private static SoulHomecomingSable.Destination projected(ServerLevel level, SoulHomecomingPoint point, ServerSubLevel sub, Vec3 local) {
        return destination(level, point, sub.logicalPose().transformPosition(local), sub.getUniqueId(), local);
    }

    private static SoulHomecomingSable.Destination ground(ServerLevel level, SoulHomecomingPoint point, Vec3 pos) {
        return destination(level, point, pos, null, null);
    }

    /**
     * Keeps the source's dimension, yaw, pitch and name. It rejects non-finite positions, the
     * reserved region, and anything outside the world border.
     */
    private static SoulHomecomingSable.Destination destination(ServerLevel level, SoulHomecomingPoint source, Vec3 pos, UUID ship, Vec3 local) {
        SoulHomecomingPoint result = new SoulHomecomingPoint(source.dimension(), pos.x, pos.y, pos.z, source.yaw(), source.pitch(), source.name());
        if (!SoulHomecomingSable.finite(result)
                || internal(level, pos)
                || !level.getWorldBorder().isWithinBounds(net.minecraft.core.BlockPos.containing(pos))) return null;
        return new SoulHomecomingSable.Destination(level, result, ship, local);
    }

    /**
     * Same chunk test as groundPosition but through BlockPos.containing, and false when there is
     * no container.
     */
    private static boolean internal(ServerLevel level, Vec3 point) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        var block = net.minecraft.core.BlockPos.containing(point);
        return container != null && container.inBounds(block.getX() >> 4, block.getZ() >> 4);
    }

    /**
     * Does nothing if the point's dimension is not loaded.
     */
    static void forget(MinecraftServer server, SoulHomecomingPoint point) {
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, point.dimension()));
        if (level != null) SubLevelTrackingPointSavedData.getOrLoad(level).removeTrackingPoint(point.sableAnchor());
    }

    /**
     * Tells the client to prepare while still at the old position, then detaches the player so the
     * move is not carried along by the sub-level.
     */
    static void beforeTeleport(ServerPlayer player, SoulHomecomingSable.Destination destination) {
        PacketDistributor.sendToPlayer(player, new SSoulHomecomingSablePayload(player.level().dimension().location(), Optional.empty(), player.position(), Vec3.ZERO, true));
        clear(player);
    }

    /**
     * After the move, attaches the entity to the destination sub-level if it is loaded. A player
     * is also frozen to the local feet position and sent the arrival payload.
     */
    static void afterTeleport(Entity entity, SoulHomecomingSable.Destination destination) {
        clear(entity);
        SubLevelContainer container = SubLevelContainer.getContainer(entity.level());
        SubLevel sub = destination.subLevelId() == null || container == null ? null : container.getSubLevel(destination.subLevelId());
        ((EntityMovementExtension) entity).sable$setTrackingSubLevel(sub);
        if (entity instanceof ServerPlayer player) {
            // Ground destinations send zero feet. The client only uses feet when a sub-level id is
            // present.
            Vec3 feet = destination.localFeet() == null ? Vec3.ZERO : destination.localFeet();
            if (sub != null) ((PlayerFreezeExtension) player).sable$freezeTo(sub.getUniqueId(), new org.joml.Vector3d(feet.x, feet.y, feet.z));
            PacketDistributor.sendToPlayer(player, new SSoulHomecomingSablePayload(player.level().dimension().location(), Optional.ofNullable(destination.subLevelId()), player.position(), feet, false));
        }
        // Marks the new position as the old one so no movement is interpolated across the
        // teleport.
        EntitySubLevelUtil.setOldPosNoMovement(entity);
    }

    static void receive(Player player, SSoulHomecomingSablePayload payload) {
        // The preparing payload starts the client guard, and the arrival payload ends it for the
        // given sub-level or for the ground.
        if (payload.preparing()) SoulHomecomingSableGuard.begin(player.level());
        else SoulHomecomingSableGuard.arrive(player.level(), payload.subLevelId().orElse(null));
        clear(player);
        player.moveTo(payload.position().x, payload.position().y, payload.position().z);
        if (payload.subLevelId().isPresent()) {
            Vec3 feet = payload.localFeet();
            ((PlayerFreezeExtension) player).sable$freezeTo(payload.subLevelId().get(), new org.joml.Vector3d(feet.x, feet.y, feet.z));
        }
        EntitySubLevelUtil.setOldPosNoMovement(player);
    }

    /**
     * Resets every Sable tracking, plot and freeze link, plus inherited and current velocity and
     * fall distance, so nothing from the old position carries over.
     */
    private static void clear(Entity entity) {
        ((EntityMovementExtension) entity).sable$setTrackingSubLevel(null);
        ((EntityMovementExtension) entity).sable$setLastTrackingSubLevelID(null);
        ((EntityStickExtension) entity).sable$setPlotPosition(null);
        if (entity instanceof Player player) ((PlayerFreezeExtension) player).sable$freezeTo(null, null);
        if (entity instanceof LivingEntityMovementExtension living) living.sable$getInheritedVelocity().zero();
        entity.setDeltaMovement(Vec3.ZERO);
        entity.resetFallDistance();
    }

    private static Vec3 position(SoulHomecomingPoint point) {
        return new Vec3(point.x(), point.y(), point.z());
    }

    private static Vec3 vector(org.joml.Vector3d point) {
        return new Vec3(point.x, point.y, point.z);
    }
}
