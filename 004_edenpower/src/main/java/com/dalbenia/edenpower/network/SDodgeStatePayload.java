/*
 * Syncs one entity's dodge charge state from server to client. It carries the entity id and
 * dimension, current and maximum charges, the recharge length, the server tick the state was taken
 * at, the recharge-at tick, and enabled and reset flags. The client passes the whole record to the
 * dodge client handler on the main thread. It does so only when a connection exists and is the one
 * the packet came through.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.DodgeClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SDodgeStatePayload(int entityId, ResourceLocation dimension, int charges, int maximum,
                                  int rechargeTicks, long serverTick, long rechargeAt,
                                  boolean enabled, boolean reset) implements CustomPacketPayload {

    public static final Type<SDodgeStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "dodge_state"));

    /**
     * Hand-written codec: VarInts for the id and the three counts, the dimension as a resource
     * location, fixed 8-byte longs for the two tick values, and one byte per flag.
     */
    public static final StreamCodec<ByteBuf, SDodgeStatePayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public SDodgeStatePayload decode(ByteBuf b) {
                    // Constructor arguments are evaluated left to right, so this read order
                    // matches encode. Changing one side alone misaligns every later field.
                    return new SDodgeStatePayload(
                            ByteBufCodecs.VAR_INT.decode(b), ResourceLocation.STREAM_CODEC.decode(b),
                            ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.VAR_INT.decode(b),
                            ByteBufCodecs.VAR_INT.decode(b),
                            b.readLong(), b.readLong(), b.readBoolean(), b.readBoolean());
                }

                @Override
                public void encode(ByteBuf b, SDodgeStatePayload p) {
                    ByteBufCodecs.VAR_INT.encode(b, p.entityId());
                    ResourceLocation.STREAM_CODEC.encode(b, p.dimension());
                    ByteBufCodecs.VAR_INT.encode(b, p.charges());
                    ByteBufCodecs.VAR_INT.encode(b, p.maximum());
                    ByteBufCodecs.VAR_INT.encode(b, p.rechargeTicks());
                    b.writeLong(p.serverTick());
                    b.writeLong(p.rechargeAt());
                    b.writeBoolean(p.enabled());
                    b.writeBoolean(p.reset());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SDodgeStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            // Packets for any other connection are discarded before DodgeClient sees them.
            if (connection != null && connection.getConnection() == context.connection()) {
                DodgeClient.receive(payload);
            }
        });
    }
}
