/*
 * Carries a dodge direction as three floats from the client and calls DodgeServer.tryDodge with it
 * for the sending player, on the server thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.dodge.DodgeServer;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CDodgePayload(float directionX,float directionY,float directionZ) implements CustomPacketPayload {
 public static final Type<CDodgePayload> TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power","dodge_request"));
 /**
  * Three FLOAT fields, x then y then z, each 4 bytes, so every packet body is exactly 12 bytes.
  */
 public static final StreamCodec<ByteBuf,CDodgePayload> STREAM_CODEC=StreamCodec.composite(ByteBufCodecs.FLOAT,CDodgePayload::directionX,ByteBufCodecs.FLOAT,CDodgePayload::directionY,ByteBufCodecs.FLOAT,CDodgePayload::directionZ,CDodgePayload::new);
 @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
 /**
  * The floats are packed into a Vec3 unchanged, with no check here on its length or on whether the
  * values are finite.
  */
 public static void handle(CDodgePayload p,IPayloadContext c){c.enqueueWork(() -> { if(c.player() instanceof ServerPlayer player) DodgeServer.tryDodge(player,new Vec3(p.directionX(),p.directionY(),p.directionZ())); });}
}
