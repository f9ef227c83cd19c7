/*
 * Builds one payload for each visual stage on the server and sends it to players within 80 blocks
 * of the payload's `from` point in that level. On the receiving side, `receive` defers the
 * renderer call with `enqueueWork` instead of running it in the handler directly.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.client.render.RiftPierceRenderer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class RiftPierceVisuals {
    public static void receive(RiftPierceVisualPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> RiftPierceRenderer.apply(payload));
    }

    private static void send(ServerLevel level, int id, int stage, int attached,
            Vec3 from, Vec3 to, float progress, float height, float width, boolean empowered) {
        RiftPierceVisualPayload payload = new RiftPierceVisualPayload(
                level.dimension().location(), id, stage, attached,
                from, to, progress, height, width, empowered);
        // A null excluded player means every nearby player is sent the payload, including the
        // caster.
        PacketDistributor.sendToPlayersNear(
                level, null, from.x, from.y, from.z, 80.0, payload);
    }

    public static void stop(ServerLevel level, int id, Vec3 center) {
        // Stop and flight packets attach to no entity (-1) and send zero progress, height and
        // width.
        send(level, id, RiftPierceVisualPayload.STOP, -1, center, Vec3.ZERO, 0, 0, 0, false);
    }

    public static void trail(ServerLevel level, int id, Vec3 from, Vec3 to) {
        send(level, id, RiftPierceVisualPayload.FLIGHT, -1, from, to, 0, 0, 0, false);
    }

    public static void mark(ServerLevel level, int id, LivingEntity target, boolean empowered, int age) {
        Vec3 direction = RiftPiercePlacement.bodyDirection(target.yBodyRot);
        // For a mark, `from` is the body centre and `to` carries the facing. Progress is the mark
        // age, and height is 0.52 of the body height clamped to 0.35..1.25, so a 1.8-tall body
        // gives about 0.94.
        send(level, id, RiftPierceVisualPayload.MARK, target.getId(),
                target.getBoundingBox().getCenter(), direction, age,
                Math.clamp(target.getBbHeight() * 0.52f, 0.35f, 1.25f),
                RiftPiercePlacement.sideDistance(target.getBbWidth(), direction), empowered);
    }

    public static void collapse(ServerLevel level, int id, LivingEntity target, boolean empowered) {
        Vec3 direction = RiftPiercePlacement.bodyDirection(target.yBodyRot);
        // A collapse uses a fixed height of 0.85 and zero progress, with the same facing and side
        // offset as the mark.
        send(level, id, RiftPierceVisualPayload.COLLAPSE, target.getId(),
                target.getBoundingBox().getCenter(), direction, 0, 0.85f,
                RiftPiercePlacement.sideDistance(target.getBbWidth(), direction), empowered);
    }

    private RiftPierceVisuals() { }
}
