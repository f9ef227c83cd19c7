/*
 * Describes one stage of a meteor strike (preview, launch, cancel or impact) for a meteor id at a
 * game time. Every packet starts with the mode, the id and the time, and the rest depends on the
 * mode. Cancel carries nothing more, impact carries only the impact point, and preview and launch
 * carry the start, the impact point and a tick count. The static factories build each stage with
 * zeros in the unused fields, and handle forwards the decoded payload to MeteorStrikeClient on the
 * main thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.MeteorStrikeClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 表示陨击在线阶段的网络对象。 */
public record SMeteorStrikeMeteorPayload(
        int mode, int meteorId, long stateGameTime,
        Vec3 start, Vec3 impact, int ticks)
        implements CustomPacketPayload {

    /**
     * The mode values 0 to 3 are contiguous, and validateMode accepts exactly that range, so a new
     * mode must extend the range check.
     */
    public static final int MODE_PREVIEW = 0;
    public static final int MODE_LAUNCH = 1;
    public static final int MODE_CANCEL = 2;
    public static final int MODE_IMPACT = 3;
    public static final Type<SMeteorStrikeMeteorPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "meteor_strike_meteor"));
    public static final StreamCodec<ByteBuf, SMeteorStrikeMeteorPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> encode(buffer, payload),
                    buffer -> decode(buffer)
            );

    private static void encode(ByteBuf buffer, SMeteorStrikeMeteorPayload payload) {
        ByteBufCodecs.VAR_INT.encode(buffer, payload.mode());
        ByteBufCodecs.VAR_INT.encode(buffer, payload.meteorId());
        ByteBufCodecs.VAR_LONG.encode(buffer, payload.stateGameTime());
        validateMode(payload.mode());
        // Cancel stops after the header, so its start, impact and ticks are never sent.
        if (payload.mode() == MODE_CANCEL) return;
        // Each vector is three 8-byte doubles. For example, impact(7, 1200, p) writes mode 3, id 7
        // and time 1200, then the 24 bytes of p, and nothing else.
        if (payload.mode() != MODE_IMPACT) writeVec(buffer, payload.start());
        writeVec(buffer, payload.impact());
        if (payload.mode() != MODE_IMPACT) {
            ByteBufCodecs.VAR_INT.encode(buffer, payload.ticks());
        }
    }

    private static SMeteorStrikeMeteorPayload decode(ByteBuf buffer) {
        int mode = ByteBufCodecs.VAR_INT.decode(buffer);
        int meteorId = ByteBufCodecs.VAR_INT.decode(buffer);
        long stateGameTime = ByteBufCodecs.VAR_LONG.decode(buffer);
        validateMode(mode);
        // Cancel decodes through cancel(), which fills the unsent vectors with Vec3.ZERO and the
        // ticks with 0, matching what encode skipped.
        if (mode == MODE_CANCEL) return cancel(meteorId, stateGameTime);
        // Reads must follow the same mode conditions as encode, or every later field shifts.
        // Fields that impact mode did not send are filled with Vec3.ZERO and 0.
        Vec3 start = mode == MODE_IMPACT ? Vec3.ZERO : readVec(buffer);
        Vec3 impact = readVec(buffer);
        int ticks = mode == MODE_IMPACT ? 0 : ByteBufCodecs.VAR_INT.decode(buffer);
        return new SMeteorStrikeMeteorPayload(
                mode, meteorId, stateGameTime, start, impact, ticks
        );
    }

    private static void validateMode(int mode) {
        if (mode < MODE_PREVIEW || mode > MODE_IMPACT) {
            throw new IllegalArgumentException("未知陨石阶段：" + mode);
        }
    }

    /**
     * Writes x, y and z as full doubles, and readVec reads them back in the same order.
     */
    private static void writeVec(ByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.x);
        buffer.writeDouble(value.y);
        buffer.writeDouble(value.z);
    }

    private static Vec3 readVec(ByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * For preview the tick count is the fade-in time, and for launch it is the fall time. In both
     * cases it goes on the wire as the final var-int.
     */
    public static SMeteorStrikeMeteorPayload preview(
            int meteorId, long stateGameTime, Vec3 start, Vec3 impact, int fadeInTicks) {
        return new SMeteorStrikeMeteorPayload(
                MODE_PREVIEW, meteorId, stateGameTime, start, impact, fadeInTicks
        );
    }

    public static SMeteorStrikeMeteorPayload launch(
            int meteorId, long stateGameTime, Vec3 start, Vec3 impact, int fallTicks) {
        return new SMeteorStrikeMeteorPayload(
                MODE_LAUNCH, meteorId, stateGameTime, start, impact, fallTicks
        );
    }

    public static SMeteorStrikeMeteorPayload cancel(int meteorId, long stateGameTime) {
        return new SMeteorStrikeMeteorPayload(
                MODE_CANCEL, meteorId, stateGameTime, Vec3.ZERO, Vec3.ZERO, 0
        );
    }

    public static SMeteorStrikeMeteorPayload impact(
            int meteorId, long stateGameTime, Vec3 impact) {
        return new SMeteorStrikeMeteorPayload(
                MODE_IMPACT, meteorId, stateGameTime, Vec3.ZERO, impact, 0
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** 客户端处理入口：在主线程交给陨击客户端处理。 */
    public static void handle(SMeteorStrikeMeteorPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> MeteorStrikeClient.acceptMeteor(payload));
    }
}
