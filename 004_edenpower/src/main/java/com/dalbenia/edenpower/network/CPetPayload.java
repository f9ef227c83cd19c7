/*
 * Carries a request number, an action code and a pet id from the client to PetService.handle on
 * the server thread. Action codes are plain ints, and the decoder accepts only the codes
 * validAction lists, so an unknown code such as 5 fails the packet before any handler sees it.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.pet.PetService;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client request for one action on a pet. */
public record CPetPayload(int request,int action,UUID id)implements CustomPacketPayload{
 /** Empty pet id. */
 public static final UUID NONE=new UUID(0,0);
 /**
  * The codes are not contiguous: 1 to 3 and 5 have no constant and validAction rejects them, so
  * any new action code must also be added to validAction.
  */
 public static final int LIST=0;
 public static final int SUMMON=4;
 public static final int STORE=6;
 public static final int UNREGISTER=7;
 public static final int RELEASE=8;
 public static final int REGISTER=9;
 public static final int FAVORITE=10;
 public static final int UNFAVORITE=11;
 public static final int TOGGLE_FAVORITE=12;
 public static final int REVIVE=13;
 public static final int MOVEMENT_ON=14,MOVEMENT_OFF=15;
 public static final int RENAME=16;
 /**
  * Compares the value against each listed code in turn and covers both movement codes through
  * movementAction.
  */
 public static boolean validAction(int value){return value==LIST||value==SUMMON||value==STORE||value==UNREGISTER||value==RELEASE||value==REGISTER||value==FAVORITE||value==UNFAVORITE||value==TOGGLE_FAVORITE||value==REVIVE||movementAction(value);}
 public static boolean movementAction(int value){return value==MOVEMENT_ON||value==MOVEMENT_OFF;}
 /** Summon a stored favorite, otherwise store it. */
 public static int favoriteAction(boolean selectedIdlePersistent){return selectedIdlePersistent?SUMMON:STORE;}
 public static final CustomPacketPayload.Type<CPetPayload>TYPE=new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power","pet_request"));
 /**
  * Reads request and action, then checks the action before reading the UUID, so an invalid code
  * throws IllegalArgumentException with the id still unread. Encoding writes whatever action it is
  * given, with no check.
  */
 public static final StreamCodec<FriendlyByteBuf,CPetPayload>STREAM_CODEC=new StreamCodec<>(){public CPetPayload decode(FriendlyByteBuf b){int request=b.readVarInt(),action=b.readVarInt();if(!validAction(action))throw new IllegalArgumentException("无效宠物动作");return new CPetPayload(request,action,b.readUUID());}public void encode(FriendlyByteBuf b,CPetPayload p){b.writeVarInt(p.request);b.writeVarInt(p.action);b.writeUUID(p.id);}};
 @Override public CustomPacketPayload.Type<? extends CustomPacketPayload>type(){return TYPE;}
 /**
  * The payload reaches PetService.handle only after decoding has accepted its action code.
  */
 public static void handle(CPetPayload p,IPayloadContext c){c.enqueueWork(()->{if(c.player()instanceof ServerPlayer sp)PetService.handle(sp,p);});}
}
