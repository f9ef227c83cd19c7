/*
 * Carries a client's request to cast an active skill, together with its facing and a charge id,
 * and runs the cast on the server thread. The handler wraps ActiveSkillManager.requestCast in
 * InstantCastOrigin.withClientFacing, so the cast runs with the sent yaw and hand offset, and it
 * returns the accepted flag out of that callback. For the skill id shifting_shadows, a rejected
 * request is answered with an SPhasingChargePayload carrying the same charge id.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.server.skills.active.ActiveSkillManager;
import com.dalbenia.edenpower.impl.server.skills.active.InstantCastOrigin;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server payload carrying a request to cast an active skill.
 * {@code targetId} is the target entity id, or {@link #NO_TARGET} when there
 * is none. {@code bodyYaw} and {@code handOffset} carry the client's facing,
 * which the cast is run with on the server.
 */
public record CActiveSkillCastPayload(String id, int targetId, float bodyYaw, Vec3 handOffset,
                                       int chargeId) implements CustomPacketPayload {

    /**
     * Writes the offset as three 32-bit floats, narrowing each double coordinate; for example, an
     * x of 0.1 is read back as 0.10000000149011612, so the server sees the offset only to float
     * precision.
     */
    private static final StreamCodec<ByteBuf, Vec3> HAND_OFFSET_CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeFloat((float) value.x);
                buf.writeFloat((float) value.y);
                buf.writeFloat((float) value.z);
            },
            buf -> new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()));

    public static final CustomPacketPayload.Type<CActiveSkillCastPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "eden_power", "active_skill_cast"));

    /**
     * Fields are written in record order; targetId and chargeId are VarInts, so NO_TARGET and the
     * default charge id of 0 each take one byte.
     */
    public static final StreamCodec<ByteBuf, CActiveSkillCastPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(128), CActiveSkillCastPayload::id,
            ByteBufCodecs.VAR_INT, CActiveSkillCastPayload::targetId,
            ByteBufCodecs.FLOAT, CActiveSkillCastPayload::bodyYaw,
            HAND_OFFSET_CODEC, CActiveSkillCastPayload::handOffset,
            ByteBufCodecs.VAR_INT, CActiveSkillCastPayload::chargeId,
            CActiveSkillCastPayload::new);

    /** Sentinel for "no entity target". */
    public static final int NO_TARGET = 0;

    /** Convenience constructor: charge id defaults to 0. */
    public CActiveSkillCastPayload(String id, int targetId, float bodyYaw, Vec3 handOffset) {
        this(id, targetId, bodyYaw, handOffset, 0);
    }

    /** Convenience constructor: no body yaw (NaN) and a zero hand offset. */
    public CActiveSkillCastPayload(String id, int targetId) {
        // The NaN yaw is written as a raw float, so the server receives NaN and not a number.
        this(id, targetId, Float.NaN, Vec3.ZERO);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    @SuppressWarnings("null")
    public static void handle(CActiveSkillCastPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                InstantCastOrigin.withClientFacing(
                        player, payload.bodyYaw(), payload.handOffset(), () -> {
                            boolean accepted = ActiveSkillManager.get()
                                    .requestCast(player, payload.id(), payload.targetId(), payload.chargeId());
                            // Only this skill id gets a reply on rejection, which sends the charge
                            // id back with the value 2; an accepted cast, or a rejected cast of
                            // any other skill, sends nothing from here.
                            if (!accepted && "shifting_shadows".equals(payload.id())) {
                                PacketDistributor.sendToPlayer(player,
                                        new SPhasingChargePayload(payload.chargeId(), 2));
                            }
                            return accepted;
                        });
            }
        });
    }
}
