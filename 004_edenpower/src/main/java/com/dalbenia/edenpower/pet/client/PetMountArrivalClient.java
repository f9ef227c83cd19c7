/*
 * Applies server-sent arrival positions for a pet mount on the client. An arrival is applied at
 * once if the pet entity is present, and kept pending for 100 game ticks. When the local player
 * mounts the matching entity, the pending arrival snaps it into place. current runs each tick and
 * before each receive or mount event; it drops state after a level change, while there is no level
 * or player, or once the arrival expires.
 */
package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.network.SPetMountArrivalPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class PetMountArrivalClient {
    /**
     * Compared by reference with the client's level to detect a change.
     */
    private static Object level;
    private static SPetMountArrivalPayload pending;
    private static long expires;

    private PetMountArrivalClient() {}

    public static void clear() {
        level = null;
        pending = null;
        expires = 0L;
    }

    private static boolean current() {
        Minecraft mc = Minecraft.getInstance();
        if (level != mc.level) {
            clear();
            level = mc.level;
        }
        if (mc.level == null || mc.player == null) {
            pending = null;
            return false;
        }
        if (pending != null && mc.level.getGameTime() >= expires) {
            pending = null;
        }
        return true;
    }

    public static void receive(SPetMountArrivalPayload payload) {
        if (!current()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Invalid arrivals and those for another dimension are ignored.
        if (!payload.valid() || !payload.dimension().equals(mc.level.dimension().location())) {
            return;
        }
        // An inactive payload cancels the pending arrival only when both its id and entity id
        // match.
        if (!payload.active()) {
            if (pending != null && pending.id().equals(payload.id())
                    && pending.entityId() == payload.entityId()) {
                pending = null;
            }
            return;
        }
        // While riding something that does not match, the arrival is ignored and any earlier
        // pending one stays.
        if (mc.player.isPassenger() && !payload.matches(mc.player.getVehicle())) {
            return;
        }
        pending = payload;
        // Game ticks, so 100 is about five seconds at the normal twenty ticks per second.
        expires = mc.level.getGameTime() + 100L;
        Entity pet = mc.level.getEntity(payload.entityId());
        if (payload.matches(pet)) {
            snap(pet, payload);
            // Already riding the pet, the player is repositioned now and nothing stays pending;
            // otherwise the mount event applies the arrival later.
            if (mc.player.getVehicle() == pet) {
                pet.positionRider(mc.player);
                pending = null;
            }
        }
    }

    /**
     * Lowest priority lets other handlers cancel first; pending is cleared before the snap so it
     * applies once.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void mounting(EntityMountEvent event) {
        if (!event.getLevel().isClientSide() || !event.isMounting() || event.isCanceled()
                || !current() || pending == null
                || event.getEntityMounting() != Minecraft.getInstance().player
                || !pending.matches(event.getEntityBeingMounted())) {
            return;
        }
        SPetMountArrivalPayload arrival = pending;
        pending = null;
        snap(event.getEntityBeingMounted(), arrival);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Pre event) {
        current();
    }

    /**
     * Zero lerp steps plus moveTo and setOldPosAndRot place the pet without interpolating from its
     * old spot; motion and fall distance are reset too.
     */
    public static void snap(Entity pet, SPetMountArrivalPayload arrival) {
        pet.lerpTo(arrival.position().x, arrival.position().y, arrival.position().z,
                arrival.yaw(), arrival.pitch(), 0);
        pet.moveTo(arrival.position().x, arrival.position().y, arrival.position().z,
                arrival.yaw(), arrival.pitch());
        pet.setOldPosAndRot();
        pet.setDeltaMovement(Vec3.ZERO);
        pet.resetFallDistance();
    }
}
