/*
 * Carries a snapshot of a player taken by capture: identity, dimension, position, rotations, pose,
 * animation values, scale and held items, plus a remaining count. withRemaining copies a snapshot
 * with a new count, and the handler queues SoulSplitRenderer.receive with the record. Once
 * remaining is zero or below, the wire form shrinks to a flag and the owner UUID.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.render.SoulSplitRenderer;
import com.dalbenia.edenpower.impl.util.SoulSplitHands;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 服务端 → 客户端：灵魂分身快照；remaining 不大于 0 时只发送 owner，表示结束。 */
public record SSoulSplitPayload(UUID owner, String name, ResourceLocation dimension, Vec3 position, int remaining, float yaw, float headYaw, float pitch, Pose pose, float walk, float walkSpeed, float attack, boolean crouching, float scale, SoulSplitHands hands) implements CustomPacketPayload {

    public static final Type<SSoulSplitPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "soul_split"));
    /**
     * Full form in a fixed order that the reader mirrors exactly. The name is capped at 64
     * characters on both sides, the pose travels as its enum ordinal, and the hands are written
     * last through SoulSplitHands.STREAM_CODEC.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SSoulSplitPayload> SNAPSHOT_CODEC = StreamCodec.of(
        (b, p) -> { b.writeUUID(p.owner); b.writeUtf(p.name, 64); b.writeResourceLocation(p.dimension); b.writeDouble(p.position.x); b.writeDouble(p.position.y); b.writeDouble(p.position.z); b.writeVarInt(p.remaining); b.writeFloat(p.yaw); b.writeFloat(p.headYaw); b.writeFloat(p.pitch); b.writeEnum(p.pose); b.writeFloat(p.walk); b.writeFloat(p.walkSpeed); b.writeFloat(p.attack); b.writeBoolean(p.crouching); b.writeFloat(p.scale); SoulSplitHands.STREAM_CODEC.encode(b, p.hands); },
        b -> new SSoulSplitPayload(b.readUUID(), b.readUtf(64), b.readResourceLocation(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readVarInt(), b.readFloat(), b.readFloat(), b.readFloat(), b.readEnum(Pose.class), b.readFloat(), b.readFloat(), b.readFloat(), b.readBoolean(), b.readFloat(), SoulSplitHands.STREAM_CODEC.decode(b)));
    /**
     * When the stop flag is set, decoding takes only owner from the stream and gives every other
     * field a fixed value. remaining becomes 0, so re-encoding takes the stop branch again; a sent
     * remaining of -5 therefore arrives as 0.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SSoulSplitPayload> STREAM_CODEC = StreamCodec.of(
        (b, p) -> {
            // Zero counts as stop, so a remaining of 1 is the last count that still carries full
            // data.
            boolean stop = p.remaining <= 0;
            b.writeBoolean(stop);
            if (stop) {
                b.writeUUID(p.owner);
            } else {
                SNAPSHOT_CODEC.encode(b, p);
            }
        },
        b -> b.readBoolean()
            ? new SSoulSplitPayload(b.readUUID(), "", ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"), Vec3.ZERO, 0, 0, 0, 0, Pose.STANDING, 0, 0, 0, false, 1, SoulSplitHands.EMPTY)
            : SNAPSHOT_CODEC.decode(b));

    public static SSoulSplitPayload capture(ServerPlayer player, int remaining) {
        // yaw takes the body rotation, headYaw the head rotation, and the attack animation is
        // sampled at partial tick 1.
        return new SSoulSplitPayload(player.getUUID(), player.getGameProfile().getName(), player.level().dimension().location(), player.position(), remaining, player.yBodyRot, player.yHeadRot, player.getXRot(), player.getPose(), player.walkAnimation.position(), player.walkAnimation.speed(), player.getAttackAnim(1), player.isCrouching(), player.getScale(), SoulSplitHands.capture(player));
    }

    /**
     * Copies every component except remaining. For example, withRemaining(0) on a live snapshot
     * yields one that encodes as stop.
     */
    public SSoulSplitPayload withRemaining(int next) { return new SSoulSplitPayload(owner, name, dimension, position, next, yaw, headYaw, pitch, pose, walk, walkSpeed, attack, crouching, scale, hands); }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(SSoulSplitPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> SoulSplitRenderer.receive(payload));
    }
}
