/*
 * Announces one guiding-meteor instance to the client: its entity id, a target id, a game-time
 * stamp, a start position and a delay in ticks. The integers are sent as VarInt/VarLong and the
 * position as raw doubles. The decoded record is handed whole to SixStarGuidingClient.acceptMeteor
 * on the client thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.SixStarGuidingClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SSixStarGuidingMeteorPayload(int meteorId, int targetId, long stateGameTime, Vec3 start, int delayTicks)
    implements CustomPacketPayload {
    public static final Type<SSixStarGuidingMeteorPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "six_star_guiding_meteor"));
    public static final StreamCodec<ByteBuf, SSixStarGuidingMeteorPayload> STREAM_CODEC = StreamCodec.of(
        (buffer, payload) -> encode(buffer, payload),
        buffer -> decode(buffer)
    );

    private static void encode(ByteBuf buffer, SSixStarGuidingMeteorPayload payload) {
        // VarInt size depends on the value: 0..127 takes one byte, 300 takes two, and any negative
        // int, such as -1, takes five.
        ByteBufCodecs.VAR_INT.encode(buffer, payload.meteorId);
        ByteBufCodecs.VAR_INT.encode(buffer, payload.targetId);
        // VarLong follows the same seven-bits-per-byte rule, so a game time of 24000 fits in three
        // bytes and a negative value takes ten.
        ByteBufCodecs.VAR_LONG.encode(buffer, payload.stateGameTime);
        buffer.writeDouble(payload.start.x);
        buffer.writeDouble(payload.start.y);
        buffer.writeDouble(payload.start.z);
        ByteBufCodecs.VAR_INT.encode(buffer, payload.delayTicks);
    }

    private static SSixStarGuidingMeteorPayload decode(ByteBuf buffer) {
        // Each field is read in its own statement, in encode order. This sequence must match
        // encode exactly, including the three raw doubles between the VarLong and the final
        // VarInt.
        int meteorId = ByteBufCodecs.VAR_INT.decode(buffer);
        int targetId = ByteBufCodecs.VAR_INT.decode(buffer);
        long stateGameTime = ByteBufCodecs.VAR_LONG.decode(buffer);
        Vec3 start = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        int delayTicks = ByteBufCodecs.VAR_INT.decode(buffer);
        return new SSixStarGuidingMeteorPayload(meteorId, targetId, stateGameTime, start, delayTicks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SSixStarGuidingMeteorPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> SixStarGuidingClient.acceptMeteor(payload));
    }
}
