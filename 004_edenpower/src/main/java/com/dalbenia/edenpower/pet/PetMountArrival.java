/*
 * Sends the owner a payload built from the pet, with true to begin a mount arrival or false to
 * cancel it. PetMounts.tryRide sends begin before riding and sends cancel on failure. The tracking
 * handler resends begin when a player starts tracking a pet they are already riding.
 */
package com.dalbenia.edenpower.pet;

import com.dalbenia.edenpower.network.SPetMountArrivalPayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "eden_power")
public final class PetMountArrival {
    private PetMountArrival() {}

    static void begin(ServerPlayer player, Entity pet) {
        PacketDistributor.sendToPlayer(player, SPetMountArrivalPayload.of(pet, true));
    }

    static void cancel(ServerPlayer player, Entity pet) {
        PacketDistributor.sendToPlayer(player, SPetMountArrivalPayload.of(pet, false));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Both conditions must hold: a rider who is not the pet's owner is sent nothing.
        if (player.getVehicle() == event.getTarget() && player.getUUID().equals(PetTypes.owner(event.getTarget()))) {
            begin(player, event.getTarget());
        }
    }
}
