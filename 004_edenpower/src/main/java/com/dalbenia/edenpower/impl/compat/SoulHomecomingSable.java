/*
 * Routes soul-homecoming position work through the Sable bridge when the sable mod is loaded, and
 * otherwise keeps plain-world behaviour: captured points are the player's own position, resolve
 * accepts only finite points with no sub-level anchor, grounding checks pass, and the teleport,
 * forget and receive hooks do nothing. Each method checks enabled on every call, so the bridge
 * class is only reached when Sable is present. Frame helpers give null when there is no frame or
 * no Sable.
 */
package com.dalbenia.edenpower.impl.compat;

import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingPoint;
import com.dalbenia.edenpower.network.SSoulHomecomingSablePayload;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/** 子级兼容入口：Sable 已加载时交给桥接实现，否则保持普通世界的执行路径。 */
public final class SoulHomecomingSable {
    private SoulHomecomingSable() {
    }

    /**
     * Resolved target; subLevelId and localFeet are null when the point is not tied to a
     * sub-level, as on the plain-world path.
     */
    public record Destination(ServerLevel level, SoulHomecomingPoint point, UUID subLevelId, Vec3 localFeet) {
    }

    public static Frame frame(Player player) {
        return enabled() ? SoulHomecomingSableBridge.frame(player) : null;
    }

    public static FramePose framePose(Level level, Frame frame, float partialTick) {
        return frame != null && enabled() ? SoulHomecomingSableBridge.framePose(level, frame, partialTick) : null;
    }

    public record Frame(UUID ship, Vec3 localAnchor, Vec3 localForward, Vec3 originalAnchor, float originalYaw) {
    }
    public record FramePose(Vec3 anchor, float yaw) {}

    public static Vec3 channelPosition(Player player, Frame frame) {
        // No frame means the player's own position; a frame without Sable yields null.
        return frame == null ? player.position() : enabled() ? SoulHomecomingSableBridge.channelPosition(player, frame) : null;
    }

    /** 无帧时原样返回；帧姿态不可读时返回零边界。 */
    public static AABB entryBounds(Level level, Frame frame, AABB source) {
        if (frame == null) return source;
        FramePose pose = framePose(level, frame, -1);
        return pose == null ? new AABB(0, 0, 0, 0, 0, 0) : normalizeBounds(source, frame.originalAnchor(), frame.originalYaw(), pose);
    }

    /**
     * Rotates each of the eight source corners about the pose anchor by the yaw change from
     * originYaw to the pose yaw, re-bases them on origin, and returns their enclosing box. With
     * equal yaws this is a plain shift by origin minus anchor; with a 90 degree change a corner
     * offset of (rx, rz) becomes (rz, -rx).
     */
    public static AABB normalizeBounds(AABB source, Vec3 origin, float originYaw, FramePose pose) {
        double delta = Math.toRadians(pose.yaw() - originYaw);
        double cosine = Math.cos(delta), sine = Math.sin(delta);
        AABB bounds = null;
        for (double x : new double[]{source.minX, source.maxX}) for (double y : new double[]{source.minY, source.maxY})
            for (double z : new double[]{source.minZ, source.maxZ}) {
                double rx = x - pose.anchor().x, rz = z - pose.anchor().z;
                Vec3 point = origin.add(cosine * rx + sine * rz, y - pose.anchor().y, -sine * rx + cosine * rz);
                AABB current = new AABB(point, point);
                bounds = bounds == null ? current : bounds.minmax(current);
            }
        return bounds;
    }

    public static boolean enabled() {
        // ModList is checked for null first, so calls made before it exists report Sable as
        // absent.
        return ModList.get() != null && ModList.get().isLoaded("sable");
    }

    /** 未安装 Sable 时恒为 true。 */
    public static boolean groundEntity(Entity entity) {
        return !enabled() || SoulHomecomingSableBridge.groundEntity(entity);
    }

    /** 未安装 Sable 时恒为 true。 */
    public static boolean groundPosition(Level sourceLevel, Vec3 destination) {
        return !enabled() || SoulHomecomingSableBridge.groundPosition(sourceLevel, destination);
    }

    public static SoulHomecomingPoint capture(ServerPlayer player) {
        // The plain-world point is always built; the bridge receives it and may return a different
        // one.
        SoulHomecomingPoint world = new SoulHomecomingPoint(player.level().dimension().location(), player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot(), "");
        return enabled() ? SoulHomecomingSableBridge.capture(player, world) : world;
    }

    public static SoulHomecomingPoint respawn(ServerPlayer player, SoulHomecomingPoint point) {
        return enabled() ? SoulHomecomingSableBridge.respawn(player, point) : point;
    }

    public static Destination resolve(MinecraftServer server, SoulHomecomingPoint point, boolean physics) {
        // A null point, or a dimension the server does not have, gives null before any Sable
        // check.
        if (point == null) return null;
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, point.dimension()));
        if (level == null) return null;
        if (enabled()) return SoulHomecomingSableBridge.resolve(level, point, physics);
        // Without Sable, a point carrying a sub-level anchor or any non-finite coordinate or angle
        // cannot be resolved.
        return point.sableAnchor() == null && finite(point) ? new Destination(level, point, null, null) : null;
    }

    public static boolean finite(SoulHomecomingPoint point) {
        return Double.isFinite(point.x()) && Double.isFinite(point.y()) && Double.isFinite(point.z())
                && Float.isFinite(point.yaw()) && Float.isFinite(point.pitch());
    }

    public static SoulHomecomingPoint display(MinecraftServer server, SoulHomecomingPoint point) {
        Destination destination = resolve(server, point, false);
        // Falls back to the stored point when it cannot be resolved, so a non-null point never
        // displays as null.
        return destination == null ? point : destination.point();
    }

    /** 仅对带子级锚点的归还点释放其锚点。 */
    public static void forget(MinecraftServer server, SoulHomecomingPoint point) {
        if (enabled() && point != null && point.sableAnchor() != null) SoulHomecomingSableBridge.forget(server, point);
    }

    public static void beforeTeleport(ServerPlayer player, Destination destination) {
        if (enabled()) SoulHomecomingSableBridge.beforeTeleport(player, destination);
    }

    public static void afterTeleport(Entity entity, Destination destination) {
        if (enabled()) SoulHomecomingSableBridge.afterTeleport(entity, destination);
    }

    /** 传送失败后，若原出发点仍在玩家当前世界中可解析，则按原出发点重新贴合。 */
    public static void restoreAfterFailure(ServerPlayer player, SoulHomecomingPoint departure) {
        Destination destination = resolve(player.server, departure, false);
        if (destination == null || destination.level() != player.serverLevel()) return;
        afterTeleport(player, destination);
    }

    public static void receive(Player player, SSoulHomecomingSablePayload payload) {
        // Payloads for a dimension other than the player's current one are ignored.
        if (enabled() && player != null && player.level().dimension().location().equals(payload.dimension()))
            SoulHomecomingSableBridge.receive(player, payload);
    }
}
