/*
 * Keeps a per-view animation clock for a pet preview and feeds it to rendering. advance samples
 * game time into an age, writes the age's whole part to the pet's tickCount and sets an idle pose.
 * begin then pushes a Frame, and until that frame is closed renderPartialTick substitutes the
 * age's fractional part for that pet only. Frames chain through previous, so closing a nested
 * frame restores the outer one, and the static active field is shared by all instances.
 */
package com.dalbenia.edenpower.impl.client.render;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/** Instance-local pet preview clock; it advances only from caller-provided game time (not while paused). */
public final class PetPortraitAnimation {
    private double lastSample = Double.NaN, age;
    private static Frame active;

    /** Advances this view's age and applies it to the pet's tick count and idle pose. */
    public void advance(LivingEntity pet, double gameTime, boolean paused) {
        sample(gameTime, paused);
        pet.tickCount = ticks();
        vanilla(pet);
    }
    void sample(double gameTime, boolean paused) {
        if (!Double.isFinite(gameTime)) return;
        // The first finite sample only records the time. Later samples add at most 5 ticks, so a
        // jump from 100 to 130 adds 5, and paused or backward time adds nothing.
        if (!paused && Double.isFinite(lastSample) && gameTime > lastSample) age += Math.min(gameTime - lastSample, 5);
        lastSample = gameTime;
    }
    int ticks() { return (int) age; }
    float partialTick() { return (float) (age - ticks()); }
    /** Ordinary idle pose, without any live-entity AI or world ticking. */
    static void vanilla(LivingEntity pet) {
        if (pet instanceof Parrot parrot) {
            boolean flapping = !pet.onGround();
            parrot.oFlap = pet.tickCount * 1.8F;
            parrot.flap = (pet.tickCount + 1) * 1.8F;
            parrot.oFlapSpeed = flapping ? 1F : 0F;
            parrot.flapSpeed = flapping ? 1F : 0F;
        }
        if (pet instanceof Bat bat) {
            bat.restAnimationState.stop();
            if (!pet.onGround()) bat.flyAnimationState.startIfStopped(pet.tickCount);
            else bat.flyAnimationState.stop();
        }
        if (pet instanceof Camel camel) {
            if (camel.isCamelSitting()) camel.standUpInstantly();
            camel.sitAnimationState.stop();
            camel.sitPoseAnimationState.stop();
            camel.sitUpAnimationState.stop();
            camel.dashAnimationState.stop();
            if (pet.tickCount % 100 < 80) camel.idleAnimationState.startIfStopped(pet.tickCount);
            else camel.idleAnimationState.stop();
        }
        if (pet instanceof AbstractHorse horse) {
            horse.setEating(false);
            horse.setStanding(false);
            int phase = pet.tickCount % 200;
            // In each 200-tick cycle the tail counter runs from 1 to 8 during the first 8 ticks
            // and stays 0 for the rest.
            horse.tailCounter = phase < 8 ? phase + 1 : 0;
        }
    }
    /** Makes this view's partial tick the active one for the pet until the returned frame is closed. */
    public Frame begin(LivingEntity pet) {
        Frame frame = new Frame(pet, partialTick(), active);
        active = frame;
        return frame;
    }
    public static float renderPartialTick(Entity entity, float original) {
        if (active == null || active.pet != entity) return original;
        LivingEntity pet = active.pet;
        // Copying the current rotations into the previous ones keeps the substituted partial tick
        // from interpolating between stale angles.
        pet.yRotO = pet.getYRot(); pet.xRotO = pet.getXRot();
        pet.yBodyRotO = pet.yBodyRot; pet.yHeadRotO = pet.yHeadRot;
        return active.partialTick;
    }
    public static final class Frame implements AutoCloseable {
        private final LivingEntity pet; private final float partialTick; private final Frame previous; private boolean closed;
        private Frame(LivingEntity pet, float partialTick, Frame previous) { this.pet = pet; this.partialTick = partialTick; this.previous = previous; }
        /**
         * close restores whichever frame was active when begin ran, and later calls do nothing.
         */
        @Override public void close() { if (closed) return; active = previous; closed = true; }
    }
}
