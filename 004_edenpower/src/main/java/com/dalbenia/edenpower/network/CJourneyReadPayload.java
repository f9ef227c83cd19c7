/*
 * Reports that the client showed a journey page about a subject, forwarding both strings to
 * JourneyService.pageShown for the sending player on the server thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.journey.JourneyService;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CJourneyReadPayload(String page,String subject) implements CustomPacketPayload {
 public static final Type<CJourneyReadPayload> TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power","journey_read"));
 /**
  * stringUtf8 caps the page at 16 characters and the subject at 256; a longer string makes
  * encoding or decoding fail instead of being cut short.
  */
 public static final StreamCodec<ByteBuf,CJourneyReadPayload> STREAM_CODEC=StreamCodec.composite(ByteBufCodecs.stringUtf8(16),CJourneyReadPayload::page,ByteBufCodecs.stringUtf8(256),CJourneyReadPayload::subject,CJourneyReadPayload::new);
 @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
 public static void handle(CJourneyReadPayload p,IPayloadContext c){c.enqueueWork(()->{if(c.player()instanceof ServerPlayer player)JourneyService.pageShown(player,p.page(),p.subject());});}
}
