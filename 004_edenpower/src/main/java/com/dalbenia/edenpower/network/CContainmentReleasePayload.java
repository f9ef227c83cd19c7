/*
 * Carries a client's request to release a contained mob and hands it to ContainmentService.release
 * on the server thread. The compact constructor checks every field both when the client builds the
 * payload and when the codec decodes it, so a malformed packet fails during decoding before any
 * handler runs. The codec is written by hand, so its field order is the only contract between
 * sender and receiver.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.codex.server.ContainmentService;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CContainmentReleasePayload(ResourceLocation mobId,int slot,UUID uuid,UUID record,long revision,UUID request) implements CustomPacketPayload {
 /**
  * Rejects null ids, any slot outside 0 to 2 and a negative revision; for example slot 3 or
  * revision -1 throws IllegalArgumentException, which during decode drops the packet.
  */
 public CContainmentReleasePayload { Objects.requireNonNull(mobId);Objects.requireNonNull(uuid);Objects.requireNonNull(record);Objects.requireNonNull(request); if(slot<0||slot>2||revision<0)throw new IllegalArgumentException("收容请求槽位或修订非法"); }
 public static final CustomPacketPayload.Type<CContainmentReleasePayload> TYPE=new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power","containment_release"));
 /**
  * Writes and reads mobId, slot, uuid, record, revision, request in that exact order; changing one
  * side alone shifts every later field.
  */
 public static final StreamCodec<FriendlyByteBuf,CContainmentReleasePayload> STREAM_CODEC=new StreamCodec<>(){public CContainmentReleasePayload decode(FriendlyByteBuf b){return new CContainmentReleasePayload(b.readResourceLocation(),b.readVarInt(),b.readUUID(),b.readUUID(),b.readVarLong(),b.readUUID());}public void encode(FriendlyByteBuf b,CContainmentReleasePayload p){b.writeResourceLocation(p.mobId());b.writeVarInt(p.slot());b.writeUUID(p.uuid());b.writeUUID(p.record());b.writeVarLong(p.revision());b.writeUUID(p.request());}};
 @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
 public static void handle(CContainmentReleasePayload p,IPayloadContext c){c.enqueueWork(() -> { if(c.player() instanceof ServerPlayer player) ContainmentService.release(player,p.mobId(),p.slot(),p.uuid(),p.record(),p.revision(),p.request()); });}
}
