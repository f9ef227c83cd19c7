/*
 * Broadcasts the two stages of a curse projectile: a cast with an origin, a velocity and a
 * lifetime, and a burst with an impact point. The mode var-int decides which fields follow the
 * projectile id, and both encode and decode throw on any other mode. cast and burst build the two
 * forms, and handle passes each decoded payload to PechCurseClient on the main thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.PechCurseClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 表示皮斯诅咒投射物阶段的广播对象。 */
public record SPechCursePayload(
        int mode, int projectileId, Vec3 origin, Vec3 velocity, Vec3 impact, int life)
        implements CustomPacketPayload {

    public static final int MODE_CAST = 0;
    public static final int MODE_BURST = 1;
    public static final Type<SPechCursePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "pech_curse"));
    public static final StreamCodec<ByteBuf, SPechCursePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> encode(buffer, payload),
                    buffer -> decode(buffer)
            );

    private static void encode(ByteBuf buffer, SPechCursePayload payload) {
        ByteBufCodecs.VAR_INT.encode(buffer, payload.mode());
        ByteBufCodecs.VAR_INT.encode(buffer, payload.projectileId());
        // A cast sends the origin, the velocity and the life, which is 48 bytes of doubles plus a
        // var-int. The impact point is not sent.
        if (payload.mode() == MODE_CAST) {
            writeVec(buffer, payload.origin());
            writeVec(buffer, payload.velocity());
            ByteBufCodecs.VAR_INT.encode(buffer, payload.life());
        } else if (payload.mode() == MODE_BURST) {
            writeVec(buffer, payload.impact());
        } else {
            throw new IllegalArgumentException("未知幽芒阶段：" + payload.mode());
        }
    }

    private static SPechCursePayload decode(ByteBuf buffer) {
        int mode = ByteBufCodecs.VAR_INT.decode(buffer);
        int projectileId = ByteBufCodecs.VAR_INT.decode(buffer);
        if (mode == MODE_CAST) {
            // Arguments are evaluated left to right, so the first readVec is the origin, the
            // second is the velocity and then the life, matching encode's order. The payload is
            // built directly, so the life comes back as it was sent.
            return new SPechCursePayload(
                    mode, projectileId, readVec(buffer), readVec(buffer), Vec3.ZERO,
                    ByteBufCodecs.VAR_INT.decode(buffer)
            );
        }
        // A burst goes through burst(), which gives a zero origin, a zero velocity and a life of
        // 0.
        if (mode == MODE_BURST) return burst(projectileId, readVec(buffer));
        throw new IllegalArgumentException("未知幽芒阶段：" + mode);
    }

    private static void writeVec(ByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.x);
        buffer.writeDouble(vec.y);
        buffer.writeDouble(vec.z);
    }

    private static Vec3 readVec(ByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static SPechCursePayload cast(
            int projectileId, Vec3 origin, Vec3 velocity, int life) {
        // The life is raised to at least 1, so cast(5, o, v, 0) or any negative life yields a life
        // of 1.
        return new SPechCursePayload(
                MODE_CAST, projectileId, origin, velocity, Vec3.ZERO, Math.max(1, life)
        );
    }

    public static SPechCursePayload burst(int projectileId, Vec3 impact) {
        return new SPechCursePayload(
                MODE_BURST, projectileId, Vec3.ZERO, Vec3.ZERO, impact, 0
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** 在主线程把投射物阶段交给客户端处理。 */
    public static void handle(SPechCursePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> PechCurseClient.accept(payload));
    }
}
