/*
 * Broadcasts one stage of the soul-homecoming channel effect for an entity. Each payload carries a
 * stage code, a dimension, a position with yaw, a duration, a cast id and an optional
 * SoulHomecomingSable frame. The codec writes a presence flag before the frame so the frame can be
 * null. On the client thread, handle passes the payload to SoulHomecomingChannelEffect only if the
 * packet came over the current connection and valid() accepts its stage, coordinates and duration.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.render.SoulHomecomingChannelEffect;
import com.dalbenia.edenpower.impl.compat.SoulHomecomingSable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/// 魂魄归乡效果广播。stage 见常量；sableFrame 可为空。
public record SSoulHomecomingChannelPayload(int entityId, int stage, ResourceLocation dimension, double x,
    double y, double z, float yaw, int totalTicks, long castId, SoulHomecomingSable.Frame sableFrame)
    implements CustomPacketPayload {
    /**
     * Stage codes run from 0 to 6. valid() uses START and PREPARE as the ends of the accepted
     * range, so any new stage must fall between them or that range check has to change.
     */
    public static final int START = 0;
    public static final int CANCEL = 1;
    public static final int DEPART = 2;
    public static final int ARRIVE = 3;
    public static final int OPEN = 4;
    public static final int REMOVE = 5;
    public static final int PREPARE = 6;

    public static final Type<SSoulHomecomingChannelPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "soul_homecoming_channel"));
    public static final StreamCodec<FriendlyByteBuf, SSoulHomecomingChannelPayload> STREAM_CODEC =
        StreamCodec.of((buf, p) -> {
            buf.writeVarInt(p.entityId);
            // Stage travels as one byte, which keeps only its low 8 bits, and is read back
            // unsigned as 0..255. valid() then refuses any value above PREPARE.
            buf.writeByte(p.stage);
            buf.writeResourceLocation(p.dimension);
            buf.writeDouble(p.x);
            buf.writeDouble(p.y);
            buf.writeDouble(p.z);
            buf.writeFloat(p.yaw);
            buf.writeVarInt(p.totalTicks);
            buf.writeLong(p.castId);
            // Presence flag: the frame's fields follow only when it is true, matching the
            // readBoolean branch in the decoder.
            buf.writeBoolean(p.sableFrame != null);
            if (p.sableFrame != null) {
                buf.writeUUID(p.sableFrame.ship());
                writeVec(buf, p.sableFrame.localAnchor());
                writeVec(buf, p.sableFrame.localForward());
                writeVec(buf, p.sableFrame.originalAnchor());
                buf.writeFloat(p.sableFrame.originalYaw());
            }
        }, buf -> {
            int entity = buf.readVarInt();
            int stage = buf.readUnsignedByte();
            ResourceLocation dimension = buf.readResourceLocation();
            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            float yaw = buf.readFloat();
            int ticks = buf.readVarInt();
            long cast = buf.readLong();
            // Arguments evaluate left to right, so the UUID, the three vectors and the yaw are
            // read in the order the encoder wrote them.
            SoulHomecomingSable.Frame frame = buf.readBoolean()
                ? new SoulHomecomingSable.Frame(buf.readUUID(), readVec(buf), readVec(buf), readVec(buf), buf.readFloat())
                : null;
            return new SSoulHomecomingChannelPayload(entity, stage, dimension, x, y, z, yaw, ticks, cast, frame);
        });

    public SSoulHomecomingChannelPayload(
        int entityId, int stage, ResourceLocation dimension, double x, double y, double z,
        float yaw, int totalTicks, long castId) {
        // Shorthand for a broadcast without a frame. sableFrame becomes null, so the encoder
        // writes only the false flag for it.
        this(entityId, stage, dimension, x, y, z, yaw, totalTicks, castId, null);
    }

    private static void writeVec(FriendlyByteBuf buf, Vec3 vec) {
        buf.writeDouble(vec.x);
        buf.writeDouble(vec.y);
        buf.writeDouble(vec.z);
    }

    private static Vec3 readVec(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static boolean finite(Vec3 vec) {
        // Rejects NaN and both infinities on any axis.
        return Double.isFinite(vec.x) && Double.isFinite(vec.y) && Double.isFinite(vec.z);
    }

    /// stage 合法 + 坐标有限且落在边界内 + totalTicks 在 (0, 1200] 内；载荷不可信，防 NaN 坐标传入客户端渲染。
    public boolean valid() {
        // A present frame must have finite vectors and a finite yaw; a null frame passes this
        // check.
        if (sableFrame != null
            && (!finite(sableFrame.localAnchor()) || !finite(sableFrame.localForward())
            || !finite(sableFrame.originalAnchor()) || !Float.isFinite(sableFrame.originalYaw()))) {
            return false;
        }
        // Example: stage 3, x 1.0E7, y 64, z -2.5E6 and totalTicks 200 pass, while totalTicks 0 or
        // 1201, an x of NaN, or stage 7 fail. 20 * 60 evaluates to 1200. The y bound is strict,
        // while x and z also accept a value equal to the bound.
        return stage >= START && stage <= PREPARE
            && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && Float.isFinite(yaw)
            && Math.abs(x) <= 3.00001E07
            && Math.abs(z) <= 3.00001E07
            && Math.abs(y) < 3.00001E07
            && totalTicks > 0 && totalTicks <= 20 * 60;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SSoulHomecomingChannelPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            // valid() runs after the connection check on the client thread. Only payloads from the
            // active connection with values in range reach apply.
            if (connection != null && connection.getConnection() == ctx.connection() && payload.valid()) {
                SoulHomecomingChannelEffect.apply(payload);
            }
        });
    }
}
