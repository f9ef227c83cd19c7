/*
 * Keeps owned pets from wandering on the server. update puts a living pet in ACTIVE when PetData
 * confirms ownership, the pet is not dead or allowed free movement, and its transfer token
 * matches. join calls update, while leave and server stop drop entries. Each tick, pre rechecks
 * the pet, records its position and flight mode, and clears AI intent and horizontal velocity.
 * constrain clips movement requested during the tick, and post pulls the pet back to its
 * horizontal origin and applies LAND descent. The ticking flag ties these three steps to one tick.
 */
package com.dalbenia.edenpower.pet;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/// Holds owned pets in place on the server: horizontal motion is cancelled
/// and vertical motion depends on the pet's flight mode.
@EventBusSubscriber(modid = "eden_power")
public final class PetMovement {
    private static final String LEGACY_PARKING = "eden_power:mount_parking";

    /**
     * Keyed by entity identity. Entries are added only by update and removed on leave, on failed
     * validity, on a failed update or on server stop.
     */
    private static final Map<LivingEntity, State> ACTIVE = new IdentityHashMap<>();

    private static final class State {
        final UUID owner;
        Vec3 origin;
        PetMountFlight.Mode mode = PetMountFlight.Mode.NATURAL;
        /**
         * Downward speed built up in LAND mode; reset to zero whenever the pet is not being pulled
         * down.
         */
        double descent;
        /**
         * True only between a restricting pre and its post, so constrain and post act only in
         * ticks that pre prepared.
         */
        boolean ticking;
        State(UUID owner) { this.owner = owner; }
    }

    private PetMovement() {}

    public static void update(Entity entity) {
        if (!(entity instanceof LivingEntity pet) || pet.level().isClientSide()) return;
        // The parking key is removed on every update, whether or not the pet ends up held.
        pet.getPersistentData().remove(LEGACY_PARKING);
        PetData data = PetData.get(pet.level().getServer());
        UUID owner = PetTypes.owner(pet);
        PetRecord record = owner == null ? null : data.owned(owner, pet.getUUID());
        // Any failed condition removes the pet from ACTIVE instead of adding it.
        if (record == null || record.dead() || data.freeMovement(pet.getUUID()) || !pet.isAlive() || pet.isRemoved()
                || !data.token(pet.getUUID()).equals(PetTransfer.token(pet))) {
            ACTIVE.remove(pet);
            return;
        }
        // A fresh State replaces any earlier one, resetting origin, mode and descent.
        ACTIVE.put(pet, new State(owner));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        // Running at LOWEST priority after the isCanceled check means only joins no other handler
        // cancelled register a pet.
        if (event.isCanceled() || event.getLevel().isClientSide()) return;
        update(event.getEntity());
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof LivingEntity pet) ACTIVE.remove(pet);
    }

    @SubscribeEvent public static void stop(ServerStoppedEvent event) { ACTIVE.clear(); }

    private static boolean valid(LivingEntity pet, State state) {
        PetData data = PetData.get(pet.level().getServer());
        // Repeats update's checks except record.dead(), comparing against the owner captured at
        // registration.
        return pet.isAlive() && !pet.isRemoved() && state.owner.equals(PetTypes.owner(pet))
                && data.owned(state.owner, pet.getUUID()) != null
                && !data.freeMovement(pet.getUUID())
                && data.token(pet.getUUID()).equals(PetTransfer.token(pet));
    }

    /// Pets that carry or are carried by another entity, or are leashed, are not held.
    static boolean exempt(LivingEntity pet) {
        return pet.isVehicle() || pet.isPassenger()
                || pet instanceof Mob mob && mob.isLeashed();
    }

    private static boolean restricted(LivingEntity pet, State state) {
        // Unlike valid, a false result here keeps the entry, so holding resumes once the config is
        // enabled and the pet is no longer exempt.
        return PetConfig.ENABLED.get() && valid(pet, state) && !exempt(pet);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pre(EntityTickEvent.Pre event) {
        if (ACTIVE.isEmpty() || !(event.getEntity() instanceof LivingEntity pet) || pet.level().isClientSide()) return;
        State state = ACTIVE.get(pet);
        if (state == null) return;
        state.ticking = false;
        // An invalid pet leaves ACTIVE until update registers it again; a disabled or exempt pet
        // stays registered and only its descent resets.
        if (!valid(pet, state)) { ACTIVE.remove(pet); return; }
        if (!restricted(pet, state)) { state.descent = 0.0; return; }
        // The origin is taken before the pet moves this tick; post restores x and z to it.
        state.origin = pet.position();
        state.mode = PetMountFlight.mode(pet);
        state.ticking = true;
        stopIntent(pet);
        pet.setDeltaMovement(motion(pet.getDeltaMovement(), state.mode, fluid(pet)));
    }

    private static boolean fluid(LivingEntity pet) { return pet.isInWaterOrBubble() || pet.isInLava(); }

    private static void stopIntent(LivingEntity pet) {
        if (pet instanceof Mob mob) mob.getNavigation().stop();
        pet.setJumping(false);
        // Clearing the strafe, vertical and forward inputs leaves the pet no self-propelled
        // movement this tick.
        pet.xxa = 0.0F;
        pet.yya = 0.0F;
        pet.zza = 0.0F;
    }

    /// Limits a requested movement of a held pet during its tick.
    public static Vec3 constrain(Entity entity, Vec3 requested) {
        if (ACTIVE.isEmpty() || entity.level().isClientSide() || !(entity instanceof LivingEntity pet)) {
            return requested;
        }
        State state = ACTIVE.get(pet);
        if (state == null || !state.ticking || !restricted(pet, state)) return requested;
        return motion(requested, state.mode, fluid(pet));
    }

    static Vec3 motion(Vec3 requested, PetMountFlight.Mode mode, boolean fluid) {
        // Horizontal motion is always zeroed. In fluid y passes through and HOVER sets it to 0.
        // Otherwise only downward y is kept, e.g. 0.42 becomes 0 while -0.3 stays -0.3.
        return new Vec3(0.0, fluid ? requested.y
                : mode == PetMountFlight.Mode.HOVER ? 0.0 : Math.min(0.0, requested.y), 0.0);
    }

    static Vec3 position(Vec3 origin, Vec3 current, PetMountFlight.Mode mode, boolean fluid) {
        // x and z always return to the origin. y follows the current value in fluid, stays at the
        // origin for HOVER, and otherwise takes the lower of the two, so the pet can fall but not
        // rise.
        return new Vec3(origin.x,
                fluid ? current.y
                        : mode == PetMountFlight.Mode.HOVER ? origin.y : Math.min(origin.y, current.y),
                origin.z);
    }

    /**
     * Each call adds 0.08 of downward speed, capped at 0.5: 0 becomes -0.08, then -0.16, and so on
     * down to -0.5.
     */
    static double descent(double velocity) { return Math.max(-0.5, velocity - 0.08); }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void post(EntityTickEvent.Post event) {
        if (ACTIVE.isEmpty() || !(event.getEntity() instanceof LivingEntity pet) || pet.level().isClientSide()) return;
        State state = ACTIVE.get(pet);
        if (state == null || !state.ticking) return;
        if (!restricted(pet, state)) { state.ticking = false; state.descent = 0.0; return; }

        Vec3 pos = position(state.origin, pet.position(), state.mode, fluid(pet));
        // The 1.0E-12 squared-distance threshold skips setPos when the pet is already in place.
        if (pos.distanceToSqr(pet.position()) > 1.0E-12) pet.setPos(pos.x, pos.y, pos.z);
        if (state.mode == PetMountFlight.Mode.LAND && !pet.onGround() && !fluid(pet)) {
            state.descent = descent(state.descent);
            // remaining is how far the pet must still drop to reach origin.y plus descent; e.g.
            // descent -0.16 after a 0.1 fall gives a move of -0.06, and a fall of 0.16 or more
            // gives none.
            double remaining = Math.min(0.0, state.descent - (pet.getY() - state.origin.y));
            // MoverType.SELF goes through collision, so the descent stops at the ground.
            if (remaining < 0.0) pet.move(MoverType.SELF, new Vec3(0.0, remaining, 0.0));
        } else {
            state.descent = 0.0;
        }
        stopIntent(pet);
        Vec3 velocity = motion(pet.getDeltaMovement(), state.mode, fluid(pet));
        // Velocity and hasImpulse are written only when clipping actually changed the motion.
        if (!velocity.equals(pet.getDeltaMovement())) {
            pet.setDeltaMovement(velocity);
            pet.hasImpulse = true;
        }
        // Clearing ticking closes the window in which constrain applies until the next pre.
        state.ticking = false;
    }
}
