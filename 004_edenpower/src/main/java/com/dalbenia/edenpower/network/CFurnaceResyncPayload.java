/*
 * Lets a client ask for its furnace bindings to be synced again, with FurnaceOwnershipData
 * deciding at the current overworld game time whether the request is allowed.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.server.active.ClientSynchronizer;
import com.dalbenia.edenpower.impl.server.data.FurnaceOwnershipData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CFurnaceResyncPayload() implements CustomPacketPayload {
 /**
  * Shared instance returned by decode, since the payload carries no data.
  */
 public static final CFurnaceResyncPayload INSTANCE=new CFurnaceResyncPayload();
 public static final Type<CFurnaceResyncPayload> TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power","furnace_resync_v2"));
 /**
  * Encodes nothing and always decodes to INSTANCE, so the packet body is empty.
  */
 public static final StreamCodec<FriendlyByteBuf,CFurnaceResyncPayload> STREAM_CODEC=StreamCodec.of((b,p)->{},b->INSTANCE);
 @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
 /**
  * Proceeds only while the player list still holds this exact player object under its UUID, then
  * passes overworld game time to allowResync and syncs only when it returns true.
  */
 public static void handle(CFurnaceResyncPayload payload,IPayloadContext ctx){ctx.enqueueWork(()->{if(ctx.player() instanceof ServerPlayer player&&player.server.getPlayerList().getPlayer(player.getUUID())==player){long now=player.server.overworld().getGameTime();if(FurnaceOwnershipData.get(player.server).allowResync(player.getUUID(),now)){ClientSynchronizer.syncFurnaceBindings(player);}}});}
}
