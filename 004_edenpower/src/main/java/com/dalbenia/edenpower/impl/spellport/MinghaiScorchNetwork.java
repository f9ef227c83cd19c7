/*
 * Server side finds a dry, upward-facing block surface under a lightning impact and sends a scorch
 * payload to players in range. Client side hands the received payload to MinghaiScorchRenderer.
 */
package com.dalbenia.edenpower.impl.spellport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class MinghaiScorchNetwork {
    public static void sendImpact(ServerLevel level, Vec3 point, long impactTime, long seed) {
        // Skips points in unloaded chunks.
        if (!level.hasChunkAt(BlockPos.containing(point))) return;
        // Casts a short ray from 0.15 above to 0.3 below the point. It stops on block colliders
        // and on any fluid, so a fluid hit can be rejected below.
        BlockHitResult surface = level.clip(new ClipContext(point.add(0, .15, 0), point.add(0, -.3, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, CollisionContext.empty()));
        // Only mark dry, upward-facing block surfaces.
        if (surface.getType() != HitResult.Type.BLOCK || surface.getDirection() != Direction.UP || !level.getFluidState(surface.getBlockPos()).isEmpty()) return;
        var payload = new MinghaiScorchPayload(level.dimension().location(), surface.getLocation(), impactTime, seed);
        // Compares squared distance, so 16384 means within 128 blocks.
        for (ServerPlayer player : level.players()) if (player.distanceToSqr(point) <= 16384) PacketDistributor.sendToPlayer(player, payload, new CustomPacketPayload[0]);
    }

    public static void receive(MinghaiScorchPayload payload, IPayloadContext context) {
        // Deferred to the game thread before the renderer is touched.
        context.enqueueWork(() -> MinghaiScorchRenderer.add(payload));
    }

    private MinghaiScorchNetwork() {}
}
