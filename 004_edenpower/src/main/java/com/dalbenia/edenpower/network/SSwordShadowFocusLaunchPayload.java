/*
 * Serializes one sword shadow's flight state with hand-written encode and decode methods: ids,
 * stage, a game time, position, direction, motion values, counters and a waypoint list. The
 * handler queues MyriadSwordsClient.acceptLaunch with the result. decode must read fields in
 * exactly the order encode writes them. The only field-level check is the bound on the waypoint
 * count.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.MyriadSwordsClient;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 服务端 → 客户端：单把剑影的飞行快照（位置、方向、阶段、时间与路点）。
 *
 * <p>路点最多写入 {@link #MAX_WAYPOINTS} 个，解码时超出范围的数量视为非法包。</p>
 */
public record SSwordShadowFocusLaunchPayload(
    int ownerId,
    int swordId,
    int targetId,
    int stage,
    long stateGameTime,
    Vec3 position,
    Vec3 direction,
    double speed,
    double floorY,
    double launchDistance,
    double weavePhase,
    int flightTick,
    int fadeAge,
    int waypointIndex,
    List<Vec3> waypoints
) implements CustomPacketPayload {
    public static final int HOMING = 0;
    public static final int FADING = 1;
    public static final int NO_TARGET = -1;

    /**
     * Shared bound for both directions: encode truncates the list to it and decode rejects any
     * count above it.
     */
    private static final int MAX_WAYPOINTS = 8;

    public static final Type<SSwordShadowFocusLaunchPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "sword_shadow_focus_launch"));
    public static final StreamCodec<ByteBuf, SSwordShadowFocusLaunchPayload> STREAM_CODEC = StreamCodec.of(
        (buffer, payload) -> encode(buffer, payload),
        buffer -> decode(buffer)
    );

    private static void encode(ByteBuf buffer, SSwordShadowFocusLaunchPayload payload) {
        ByteBufCodecs.VAR_INT.encode(buffer, payload.ownerId());
        ByteBufCodecs.VAR_INT.encode(buffer, payload.swordId());
        // A targetId of -1, the value of NO_TARGET, still round-trips as a varint but costs five
        // bytes instead of one.
        ByteBufCodecs.VAR_INT.encode(buffer, payload.targetId());
        ByteBufCodecs.VAR_INT.encode(buffer, payload.stage());
        // VAR_LONG sizes the game time by its magnitude; the doubles that follow always take eight
        // bytes each.
        ByteBufCodecs.VAR_LONG.encode(buffer, payload.stateGameTime());
        writeVec3(buffer, payload.position());
        writeVec3(buffer, payload.direction());
        buffer.writeDouble(payload.speed());
        buffer.writeDouble(payload.floorY());
        buffer.writeDouble(payload.launchDistance());
        buffer.writeDouble(payload.weavePhase());
        ByteBufCodecs.VAR_INT.encode(buffer, payload.flightTick());
        ByteBufCodecs.VAR_INT.encode(buffer, payload.fadeAge());
        ByteBufCodecs.VAR_INT.encode(buffer, payload.waypointIndex());
        // Extra waypoints are dropped without error. A list of 11 sends only its first 8, so the
        // client receives fewer waypoints than the record held.
        int count = Math.min(payload.waypoints().size(), MAX_WAYPOINTS);
        ByteBufCodecs.VAR_INT.encode(buffer, count);
        for (int i = 0; i < count; i++) {
            writeVec3(buffer, payload.waypoints().get(i));
        }
    }

    private static SSwordShadowFocusLaunchPayload decode(ByteBuf buffer) {
        int ownerId = ByteBufCodecs.VAR_INT.decode(buffer);
        int swordId = ByteBufCodecs.VAR_INT.decode(buffer);
        int targetId = ByteBufCodecs.VAR_INT.decode(buffer);
        int stage = ByteBufCodecs.VAR_INT.decode(buffer);
        long stateGameTime = ByteBufCodecs.VAR_LONG.decode(buffer);
        Vec3 position = readVec3(buffer);
        Vec3 direction = readVec3(buffer);
        double speed = buffer.readDouble();
        double floorY = buffer.readDouble();
        double launchDistance = buffer.readDouble();
        double weavePhase = buffer.readDouble();
        int flightTick = ByteBufCodecs.VAR_INT.decode(buffer);
        int fadeAge = ByteBufCodecs.VAR_INT.decode(buffer);
        int waypointIndex = ByteBufCodecs.VAR_INT.decode(buffer);
        int count = ByteBufCodecs.VAR_INT.decode(buffer);
        // Checked before the list is sized and filled, so a count of 9 or -1 throws
        // DecoderException and no waypoints are read.
        if (count < 0 || count > MAX_WAYPOINTS) {
            throw new DecoderException("Invalid sword shadow focus waypoint count: " + count);
        }
        List<Vec3> waypoints = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            waypoints.add(readVec3(buffer));
        }
        // List.copyOf gives the record an unmodifiable waypoint list.
        return new SSwordShadowFocusLaunchPayload(
            ownerId, swordId, targetId, stage, stateGameTime, position, direction, speed, floorY, launchDistance, weavePhase,
            flightTick, fadeAge, waypointIndex, List.copyOf(waypoints)
        );
    }

    /**
     * Each vector is 24 bytes, so a full set of 8 waypoints adds 192 bytes plus the count.
     */
    private static void writeVec3(ByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.x);
        buffer.writeDouble(value.y);
        buffer.writeDouble(value.z);
    }

    /**
     * Java evaluates the constructor arguments left to right, so x, y and z are read in the order
     * they were written.
     */
    private static Vec3 readVec3(ByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork runs acceptLaunch on the game's main thread.
     */
    public static void handle(SSwordShadowFocusLaunchPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> MyriadSwordsClient.acceptLaunch(payload));
    }
}
