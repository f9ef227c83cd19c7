/*
 * A looping wind sound plays for each tornado entity that joins the client level, and each client
 * tick ground debris particles spawn around those tornadoes. The SOUNDS map is the registry of
 * active tornadoes: join adds to it, while leave and the tick's removed-entity sweep take entries
 * out, and activeCount and activeEntities expose it to the rest of the package. DEBRIS tracks only
 * the particles spawned here, so per-tornado and global caps can be counted. When the client level
 * changes, both collections are purged of entries that no longer belong. Each tick shares a budget
 * of 12 spawns, at most 4 of them chips, across tornadoes, starting from a rotating offset.
 */
package com.dalbenia.edenpower.impl.heal.client;

import com.dalbenia.edenpower.impl.heal.TornadoEntity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * Client-side wind sounds and ground debris for active tornadoes.
 * Debris spawning is capped per tick and shared round-robin between
 * tornadoes.
 */
@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class TornadoClientEffects {
    /**
     * Insertion order keeps the round-robin sequence stable between ticks.
     */
    private static final Map<TornadoEntity, WindSound> SOUNDS = new LinkedHashMap<>();
    /**
     * Holds only debris created by this class, for counting and for removal when the level
     * changes.
     */
    private static final List<TornadoDebrisParticle> DEBRIS = new ArrayList<>();
    /**
     * These global caps on live dust and chips apply across all tornadoes together.
     */
    private static final int MAX_DUST = 96;
    private static final int MAX_CHIPS = 192;
    /**
     * Advances once per spawning tick. floorMod keeps the start index valid even after the counter
     * overflows to a negative value.
     */
    private static int roundRobin;
    /**
     * The level the collections were last reconciled with; a mismatch triggers the purge in tick.
     */
    private static ClientLevel boundLevel;

    private TornadoClientEffects() {
    }

    static int activeCount() {
        return SOUNDS.size();
    }

    static Iterable<TornadoEntity> activeEntities() {
        return SOUNDS.keySet();
    }

    @SubscribeEvent
    public static void join(final EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide()
                || !(event.getEntity() instanceof TornadoEntity tornado)) {
            return;
        }
        final WindSound sound = new WindSound(tornado);
        // If the same entity is already present, its old sound is ended, so one tornado never has
        // two wind loops playing.
        final WindSound old = SOUNDS.put(tornado, sound);
        if (old != null) {
            old.end();
        }
        Minecraft.getInstance().getSoundManager().play(sound);
    }

    @SubscribeEvent
    public static void leave(final EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide()
                || !(event.getEntity() instanceof TornadoEntity tornado)) {
            return;
        }
        final WindSound sound = SOUNDS.remove(tornado);
        if (sound != null) {
            sound.end();
        }
    }

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        // On a level switch, including to null on disconnect, sounds whose entity is not in the
        // new level are ended and every tracked debris particle is removed.
        if (mc.level != boundLevel) {
            SOUNDS.entrySet().removeIf(entry -> {
                if (entry.getKey().level() == mc.level) {
                    return false;
                }
                entry.getValue().end();
                return true;
            });
            DEBRIS.forEach(Particle::remove);
            DEBRIS.clear();
            boundLevel = mc.level;
        }
        // Everything below, including the removed-entity sweep and spawning, runs only on unpaused
        // ticks with a level and a player.
        if (mc.level == null || mc.player == null || mc.isPaused()) {
            return;
        }
        // Entries whose entity has been removed are ended here as well as in leave.
        SOUNDS.entrySet().removeIf(entry -> {
            if (!entry.getKey().isRemoved()) {
                return false;
            }
            entry.getValue().end();
            return true;
        });
        DEBRIS.removeIf(particle -> !particle.isAlive());
        final ParticleStatus quality = mc.options.particles().get();
        // The minimal particle setting disables debris entirely.
        if (quality == ParticleStatus.MINIMAL || SOUNDS.isEmpty()) {
            return;
        }

        int liveDust = 0;
        int liveChips = 0;
        // Counts per tornado, with slot 0 for dust and slot 1 for chips. Particles whose owner is
        // null count only toward the global totals.
        final Map<TornadoEntity, int[]> counts = new IdentityHashMap<>();
        for (final TornadoDebrisParticle particle : DEBRIS) {
            if (particle.isDust()) {
                liveDust++;
            } else {
                liveChips++;
            }
            final TornadoEntity owner = particle.owner();
            if (owner != null) {
                counts.computeIfAbsent(owner, ignored -> new int[2])[particle.isDust() ? 0 : 1]++;
            }
        }

        // These budgets are shared by all tornadoes in this tick.
        int maxSpawns = 12;
        int maxChips = 4;
        final ArrayList<TornadoEntity> entities = new ArrayList<>(SOUNDS.keySet());
        // For example, with 3 tornadoes and roundRobin at 7, start is 1 and the order is 1, 2, 0.
        // When the budget runs out early, a different tornado goes first next tick.
        final int start = Math.floorMod(roundRobin++, entities.size());
        for (int index = 0; index < entities.size() && maxSpawns > 0; index++) {
            final TornadoEntity tornado = entities.get((start + index) % entities.size());
            // Tornadoes that are fading, chanting, or have a visualAge below 1 spawn no debris.
            if (tornado.fading() || tornado.chanting() || tornado.visualAge(0.0F) < 1.0F) {
                continue;
            }
            final double distance = tornado.distanceToSqr(
                    mc.gameRenderer.getMainCamera().getPosition());
            // 1600 is 40 squared, so tornadoes more than 40 blocks from the camera are skipped.
            if (distance > 1600.0D) {
                continue;
            }
            final int[] count = counts.get(tornado);
            int dustCount = count == null ? 0 : count[0];
            int chipCount = count == null ? 0 : count[1];
            // Decreased particles halves the targets, and distance beyond 24 blocks (576 = 24
            // squared) halves them again. Integer division means a target of 3 divided by 4
            // becomes 0.
            final int divisor = (quality == ParticleStatus.DECREASED ? 2 : 1)
                    * (distance > 576.0D ? 2 : 1);
            final float progress = tornado.activeProgress(0.0F);
            final int dustTarget = TornadoDebrisMotion.target(progress, true) / divisor;
            final int chipTarget = TornadoDebrisMotion.target(progress, false) / divisor;
            // Slot 0 is dust and slots 1 and 2 are chips, so a tornado gets at most one dust and
            // two chips per tick.
            for (int i = 0; i < 3 && maxSpawns > 0; i++) {
                final boolean dust = i == 0;
                if (dust ? dustCount >= dustTarget || liveDust >= MAX_DUST
                        : chipCount >= chipTarget || liveChips >= MAX_CHIPS
                        || maxChips <= 0) {
                    continue;
                }
                // The budget is spent before the surface check, so a spawn that finds no ground
                // still uses a slot.
                maxSpawns--;
                // The seed mixes entity id, tick count and slot index into [0, 1), so each slot
                // and tick orbits to a different point.
                final float seed = TornadoVisuals.fract(
                        tornado.getId() * 0.173F + tornado.tickCount * 0.618034F
                                + i * 0.271F);
                final TornadoDebrisMotion.Point point = TornadoDebrisMotion.orbit(
                        tornado.visualAge(0.0F), 0.0F, tornado.radius(),
                        tornado.height(), seed, dust);
                final Surface surface = surface(mc.level, tornado,
                        tornado.getX() + point.x(), tornado.getZ() + point.z());
                // Dust is never placed on a fluid surface, but chips may be.
                if (surface == null || dust && surface.fluid()) {
                    continue;
                }
                final TornadoDebrisParticle particle = new TornadoDebrisParticle(
                        mc.level, tornado, surface, seed, dust);
                DEBRIS.add(particle);
                mc.particleEngine.add(particle);
                if (dust) {
                    liveDust++;
                    dustCount++;
                } else {
                    liveChips++;
                    chipCount++;
                    maxChips--;
                }
            }
        }
    }

    /**
     * Upward-facing ground contact found below a debris spawn point.
     */
    record Surface(Vec3 point, BlockPos pos, BlockState state) {
        /**
         * True for any block carrying fluid, including waterlogged blocks.
         */
        boolean fluid() {
            return !state.getFluidState().isEmpty();
        }
    }

    private static Surface surface(final ClientLevel level, final TornadoEntity tornado,
                                   final double x, final double z) {
        final BlockPos pos = BlockPos.containing(x, tornado.getY(), z);
        // No ray is cast into unloaded chunks. The shift by 4 turns block coordinates into chunk
        // coordinates.
        if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
            return null;
        }
        // The ray runs from 0.55 above to 1.05 below the tornado's feet, so only ground within
        // that band is found.
        final Vec3 from = new Vec3(x, tornado.getY() + 0.55D, z);
        final Vec3 to = new Vec3(x, tornado.getY() - 1.05D, z);
        final BlockHitResult hit = level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, tornado));
        // Only a top face struck from outside the block counts as ground.
        if (hit.getType() != HitResult.Type.BLOCK || hit.isInside()
                || hit.getDirection() != Direction.UP) {
            return null;
        }
        final BlockState state = level.getBlockState(hit.getBlockPos());
        return state.isAir() ? null
                : new Surface(hit.getLocation(), hit.getBlockPos(), state);
    }

    private static final class WindSound extends AbstractTickableSoundInstance {
        private final TornadoEntity entity;

        WindSound(final TornadoEntity entity) {
            // The sound starts at volume 0 and is placed by its first tick. canStartSilent lets
            // the sound manager accept it while silent.
            super(SoundEvents.BREEZE_WHIRL, SoundSource.PLAYERS, RandomSource.create());
            this.entity = entity;
            this.looping = true;
            this.delay = 0;
            this.volume = 0.0F;
            this.pitch = 0.92F;
            this.relative = false;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            this.x = entity.getX();
            this.y = entity.getY() + 1.0;
            this.z = entity.getZ();
        }

        @Override
        public void tick() {
            // The sound ends itself if its entity is gone or the client has moved to another
            // level.
            if (entity.isRemoved()
                    || Minecraft.getInstance().level != entity.level()) {
                end();
                return;
            }
            x = entity.getX();
            y = entity.visualGroundY(1.0F) + entity.height() * 0.25D;
            z = entity.getZ();
            // Volume scales with strength and is reduced as fade grows, so a fading tornado quiets
            // toward silence.
            volume = 0.65F * entity.strength(0.0F)
                    * (1.0F - TornadoVisuals.smooth(entity.fade(0.0F)));
            // Pitch drops by 0.07 per size step above 1, kept within [0.65, 0.92].
            pitch = Math.clamp(0.92F - 0.07F * (entity.size(0.0F) - 1.0F), 0.65F, 0.92F);
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        /**
         * stop marks the instance finished, and the manager call halts playback at once rather
         * than waiting for it to notice the flag.
         */
        void end() {
            stop();
            Minecraft.getInstance().getSoundManager().stop(this);
        }
    }
}
