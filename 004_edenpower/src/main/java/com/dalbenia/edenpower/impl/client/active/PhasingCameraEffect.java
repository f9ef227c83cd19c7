/*
 * Runs the client visuals of shifting shadows: a field-of-view pulse for the local player and a
 * particle wave for each casting entity. PhasingChargeClient drives the shared pulse through
 * beginCharge, endCharge and clearCharge. Server phase messages reach receive, where phase 0
 * spawns a wave and, for the local player, releases the pulse, and phases 1 and 2 remove the wave.
 * Everything belongs to one level and one local player, and a mismatch clears it all. Each client
 * tick advances the pulse and every wave clock and drops finished or orphaned waves, and the FOV
 * event widens first-person FOV by the pulse sample.
 */
package com.dalbenia.edenpower.impl.client.active;

import com.dalbenia.edenpower.impl.client.particle.PhasingSonicParticle;
import com.dalbenia.edenpower.impl.client.render.SelectedSpellHudOverlay;
import com.dalbenia.edenpower.impl.util.PhasingCameraPulse;
import com.dalbenia.edenpower.impl.util.PhasingVisuals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class PhasingCameraEffect {
    /**
     * One wave per caster. Its particles share the wave's clock, so ticking that clock drives all
     * of them, and clear() removes them from the particle engine.
     */
    private static final class Wave {
        final Entity caster;
        final List<PhasingSonicParticle> particles = new ArrayList<>();
        final PhasingVisuals.Clock clock = new PhasingVisuals.Clock();
        Wave(Entity caster) { this.caster = caster; }
        void clear() {
            clock.clear();
            particles.forEach(Particle::remove);
            particles.clear();
        }

        void spawn() {
            Minecraft minecraft = Minecraft.getInstance();
            // Burst points are fixed from the caster's eye and look direction at spawn time; each
            // particle gets its index in the burst.
            List<Vec3> points = PhasingVisuals.burstPoints(caster.getEyePosition(), caster.getLookAngle());
            for (int i = 0; i < points.size(); ++i) {
                // Uses the static world, which receive sets before spawning.
                PhasingSonicParticle particle = new PhasingSonicParticle(PhasingCameraEffect.world, points.get(i), clock, i);
                particles.add(particle);
                minecraft.particleEngine.add(particle);
            }
        }
    }

    private static final PhasingCameraPulse PULSE = new PhasingCameraPulse();
    /**
     * Keyed by caster entity id.
     */
    private static final Map<Integer, Wave> WAVES = new HashMap<>();
    private static ClientLevel world;
    /**
     * The local player the pulse belongs to; null when no pulse is running.
     */
    private static LocalPlayer owner;

    private PhasingCameraEffect() {}

    public static void beginCharge(Minecraft minecraft) {
        if (minecraft.player == null || minecraft.level == null) return;
        // A change of level or player drops stale waves and the old pulse before the new charge
        // starts.
        if (world != minecraft.level || (owner != null && owner != minecraft.player)) clear();
        world = minecraft.level;
        owner = minecraft.player;
        PULSE.beginCharge();
    }

    public static void endCharge() { PULSE.finish(); }
    public static void clearCharge() { PULSE.clear(); owner = null; }

    public static void receive(int id, int phase) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            clear();
            return;
        }
        if (world != minecraft.level || (owner != null && owner != minecraft.player)) clear();
        world = minecraft.level;
        boolean self = minecraft.player.getId() == id;

        if (phase == 0) {
            // The local player's wave only starts after the charge was released.
            if (self && !PhasingChargeClient.acceptsVisualStart()) return;
            Entity caster = world.getEntity(id);
            if (caster == null || !caster.isAlive()) return;
            // A repeated phase 0 for the same caster replaces its wave, removing the old particles
            // first.
            Wave old = WAVES.remove(id);
            if (old != null) old.clear();
            Wave wave = new Wave(caster); WAVES.put(id, wave); wave.spawn();
            if (self) {
                owner = minecraft.player;
                PULSE.release();
                SelectedSpellHudOverlay.onCastStarted("shifting_shadows");
            }
        } else if (phase == 1 || phase == 2) {
            // Phases 1 and 2 are treated alike for waves; an unknown phase does nothing.
            Wave wave = WAVES.remove(id);
            if (wave != null) wave.clear();
            // A charge still in progress keeps its pulse.
            if (self && !PhasingChargeClient.busy()) PULSE.finish();
        }
    }

    private static boolean valid(Minecraft minecraft) {
        return owner != null && owner == minecraft.player && world == minecraft.level
                && owner.isAlive() && !owner.isRemoved();
    }

    /**
     * Clears the pulse, owner, world and every wave's particles in one step.
     */
    private static void clear() {
        PULSE.clear();
        owner = null;
        world = null;
        WAVES.values().forEach(Wave::clear);
        WAVES.clear();
    }

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // world stays null until beginCharge or receive, so until then every tick takes this
        // branch and clears an already empty state.
        if (minecraft.level == null || minecraft.player == null || world != minecraft.level
                || (owner != null && !valid(minecraft))) {
            clear();
            return;
        }
        // While paused, neither the pulse nor the waves advance.
        if (minecraft.isPaused()) return;
        PULSE.tick(false);
        Iterator<Wave> iterator = WAVES.values().iterator();
        while (iterator.hasNext()) {
            Wave wave = iterator.next();
            wave.clock.tick(false);
            // A wave ends when its caster died or was removed, its id now maps to another entity,
            // or its clock has run out.
            if (!wave.caster.isAlive() || wave.caster.isRemoved()
                    || world.getEntity(wave.caster.getId()) != wave.caster || !wave.clock.active()) {
                wave.clear();
                iterator.remove();
            }
        }
        // Once the pulse is over, owner is released, so valid() fails and the FOV is no longer
        // changed.
        if (!PULSE.active()) owner = null;
    }

    @SubscribeEvent
    public static void onComputeFov(final ViewportEvent.ComputeFov event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!valid(minecraft)) return;
        // Only configured FOV, first-person view, the owner as camera entity, and not scoping;
        // otherwise FOV is left unchanged.
        if (!event.usedConfiguredFov() || !minecraft.options.getCameraType().isFirstPerson()
                || event.getCamera().getEntity() != owner || owner.isScoping()) return;
        event.setFOV(PhasingCameraPulse.widen(event.getFOV(),
                PULSE.sample(event.getPartialTick(), minecraft.isPaused()),
                minecraft.options.fovEffectScale().get()));
    }
}
