/*
 * Carries one BenefitRequests.Request from the client and passes it to BenefitService.claim for
 * the sending player on the server thread. The codec is written by hand because the request packs
 * a UUID, three longs and a string.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.identity.BenefitRequests;
import com.dalbenia.edenpower.impl.benefits.BenefitService;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CMakeIdentityScrollPayload(BenefitRequests.Request request) implements CustomPacketPayload {
 public static final CustomPacketPayload.Type<CMakeIdentityScrollPayload> TYPE=new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power","make_identity_scroll"));
 /**
  * Layout is session as its most then least significant long, sequence, identity capped at 64
  * characters, revision, generation. Java evaluates constructor arguments left to right, so the
  * reads happen in that order and must stay matched to the encode order.
  */
 public static final StreamCodec<ByteBuf,CMakeIdentityScrollPayload>STREAM_CODEC=new StreamCodec<>(){public CMakeIdentityScrollPayload decode(ByteBuf b){return new CMakeIdentityScrollPayload(new BenefitRequests.Request(new UUID(b.readLong(),b.readLong()),b.readLong(),ByteBufCodecs.stringUtf8(64).decode(b),b.readLong(),b.readLong()));}public void encode(ByteBuf b,CMakeIdentityScrollPayload p){var v=p.request();b.writeLong(v.session().getMostSignificantBits());b.writeLong(v.session().getLeastSignificantBits());b.writeLong(v.sequence());ByteBufCodecs.stringUtf8(64).encode(b,v.identity());b.writeLong(v.revision());b.writeLong(v.generation());}};
 @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type(){return TYPE;}
 public static void handle(CMakeIdentityScrollPayload p,IPayloadContext c){c.enqueueWork(()->{if(c.player() instanceof ServerPlayer sp)BenefitService.claim(sp,p.request());});}
}
