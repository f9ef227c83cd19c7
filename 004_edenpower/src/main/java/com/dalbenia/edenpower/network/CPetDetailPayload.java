/*
 * Sends a pet id and a request number to the server, where PetDetails.send receives the whole
 * payload for the sending player. appearanceId and appearanceRevision travel in every packet, even
 * a plain detail request.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.pet.PetData;
import com.dalbenia.edenpower.pet.PetDetails;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Requests one pet's details, or its appearance when {@code appearance} is set. */
public record CPetDetailPayload(UUID id,int request,boolean appearance,UUID appearanceId,long appearanceRevision)implements CustomPacketPayload{public CPetDetailPayload(UUID id,int request,boolean appearance){this(id,request,appearance,PetData.INITIAL,0);}
public static final CustomPacketPayload.Type<CPetDetailPayload>TYPE=new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power","pet_detail_request"));
/**
 * Fixed layout: id UUID, request VarInt, appearance boolean, appearanceId UUID, appearanceRevision
 * VarLong. The three-argument constructor fills appearanceId with PetData.INITIAL and the revision
 * with 0, so both fields always have values to write.
 */
public static final StreamCodec<FriendlyByteBuf,CPetDetailPayload>STREAM_CODEC=new StreamCodec<>(){public CPetDetailPayload decode(FriendlyByteBuf b){return new CPetDetailPayload(b.readUUID(),b.readVarInt(),b.readBoolean(),b.readUUID(),b.readVarLong());}public void encode(FriendlyByteBuf b,CPetDetailPayload p){b.writeUUID(p.id);b.writeVarInt(p.request);b.writeBoolean(p.appearance);b.writeUUID(p.appearanceId);b.writeVarLong(p.appearanceRevision);}};
/**
 * The record goes on whole, so PetDetails.send sees every field, including the appearance ones.
 */
@Override public CustomPacketPayload.Type<? extends CustomPacketPayload>type(){return TYPE;}public static void handle(CPetDetailPayload p,IPayloadContext c){c.enqueueWork(()->{if(c.player()instanceof ServerPlayer sp)PetDetails.send(sp,p);});}}
