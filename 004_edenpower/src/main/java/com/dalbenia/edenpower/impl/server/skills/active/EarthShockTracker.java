/*
 * Runs earth-shock fields on the server tick. cast builds a Field, appends it to the FIELDS list
 * fetched through SpellRuntime, and tells nearby clients to render the circle. onServerTick
 * fetches FIELDS for the server and advances each field through tickField. A field zaps everything
 * in its circle on an interval and spawns ambient sparks. Its EarthShockCastWave ring also sweeps
 * outward for its first ticks. Every successful hit goes through hit(), which queues a sound into
 * one EarthShockHitBatch per tick that is flushed after all fields run. clear empties the list.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.combat.targeting.SpellTargets;
import com.dalbenia.edenpower.impl.particle.EarthShockParticles;
import com.dalbenia.edenpower.impl.server.active.SoundRegistry;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.impl.util.EarthShockRingRules;
import com.dalbenia.edenpower.impl.util.EarthShockVisuals;
import com.dalbenia.edenpower.network.SEarthShockPayload;
import com.dalbenia.edenpower.network.SShockHitPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Tracks live earth-shock fields. Each tick a field may zap every eligible
 * target inside its radius, its expanding ring strikes each target once, and
 * ambient sparks rise from the circle. Hit sounds are coalesced per listener
 * and sent once per server tick.
 */
public final class EarthShockTracker {
    /**
     * Only static members; never instantiated.
     */
    private EarthShockTracker() {
    }

    /** Radius of players notified about fields and hits. */
    private static final double BROADCAST_RADIUS = 64.0;
    /**
     * The zap box reaches 2 blocks above and 1 below the center; the horizontal extent comes from
     * the radius.
     */
    private static final double VERTICAL_UP = 2;
    private static final double VERTICAL_DOWN = 1;

    /**
     * The key supplies an ArrayList factory and List::clear as its two handlers.
     */
    private static final RuntimeScope.Key<List<Field>>
        FIELDS = new RuntimeScope.Key<>(
            ArrayList::new,
            List::clear);

    /** One live field; zapBounds is the search box around the zap circle. */
    private static final class Field {
        final ServerLevel level;
        final Vec3 center;
        final ServerPlayer caster;
        /**
         * One damage source is built at cast time and reused for every zap and ring hit of this
         * field.
         */
        final SpellDamage.Source source;
        final float damage;
        final float ringDamage;
        final float radius;
        /**
         * For radius 5 at y = 64, x and z span ±5 around the center, and y spans 63 to 66.
         */
        final AABB zapBounds;
        final AABB ringBounds;
        final int intervalTicks;
        /**
         * Each field owns its wave, so the set of already-struck victims is per cast.
         */
        final EarthShockCastWave wave = new EarthShockCastWave();
        /**
         * Counts down once per tick; zapping and ambient sparks stop once it reaches 0.
         */
        int remainingTicks;
        int zapTimer = 1; // shock immediately, then on interval
        /**
         * Counts ticks so ambient sparks spawn every third tick.
         */
        int particleTimer;

        Field(ServerLevel level, Vec3 center, ServerPlayer caster, SpellDamage.Source source,
              float damage, float ringDamage, float radius,
              int intervalTicks, int remainingTicks) {
            this.level = level;
            this.center = center;
            this.caster = caster;
            this.source = source;
            this.damage = damage;
            this.ringDamage = ringDamage;
            this.radius = radius;
            this.zapBounds = new AABB(
                center.x - radius, center.y - VERTICAL_DOWN, center.z - radius,
                center.x + radius, center.y + VERTICAL_UP, center.z + radius);
            this.ringBounds = EarthShockRingRules.searchBounds(center, radius);
            this.intervalTicks = intervalTicks;
            this.remainingTicks = remainingTicks;
        }
    }

    /** Places a field and tells nearby players to render it. */
    public static void cast(ServerPlayer caster, Vec3 center, float damage, float ringDamage,
                            float radius, int intervalTicks, int fieldTicks) {
        ServerLevel level = caster.serverLevel();
        SpellDamage.Source source = SpellDamage.source(caster, "earth_shock");
        // The radius is raised to at least one block, and the same value is stored and sent to
        // clients.
        float fieldRadius = Math.max(1f, radius);
        // Interval and duration are clamped to at least one tick, so the countdowns in tickField
        // start positive.
        SpellRuntime.get(caster, FIELDS).add(new Field(level, center, caster, source,
            damage, ringDamage, fieldRadius,
            Math.max(1, intervalTicks),
            Math.max(1, fieldTicks)));
        // A null excluded player means everyone within 64 blocks, including the caster, receives
        // the payload.
        PacketDistributor.sendToPlayersNear(level, null,
            center.x, center.y, center.z, BROADCAST_RADIUS,
            new SEarthShockPayload(center, fieldRadius));
    }

    /**
     * A static handler; it only runs if this class is registered on the event bus.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        List<Field> fields = SpellRuntime.get(event.getServer(), FIELDS);
        // Skips allocating a batch on the common tick with no fields.
        if (fields.isEmpty()) {
            return;
        }
        // One batch is shared by all fields this tick. A listener therefore gets a single sound
        // even when several fields hit at once.
        EarthShockHitBatch<ServerPlayer> sounds = new EarthShockHitBatch<>();
        // Iterates a copy so removing finished fields does not disturb the loop.
        for (Field field : List.copyOf(fields)) {
            if (tickField(field, sounds)) {
                fields.remove(field);
            }
        }
        // Each listener's packet goes only to that listener's connection, at volume 2 and pitch 1,
        // using the seed of its nearest hit.
        sounds.flush((listener, hit) -> listener.connection.send(new ClientboundSoundPacket(
            SoundRegistry.EARTH_SHOCK_HIT,
            SoundSource.PLAYERS,
            hit.position().x, hit.position().y, hit.position().z,
            2.0f, 1.0f, hit.seed())));
    }

    /** Advances one field; returns true when both zap and ring have expired. */
    private static boolean tickField(Field field, EarthShockHitBatch<ServerPlayer> sounds) {
        // Pre-decrement: a 200-tick field is alive for 199 ticks. With zapTimer starting at 1 and
        // an interval of 50, it zaps on alive ticks 1, 51, 101 and 151.
        boolean alive = --field.remainingTicks > 0;
        if (alive) {
            if (--field.zapTimer <= 0) {
                zap(field, sounds);
                field.zapTimer = field.intervalTicks;
            }
            spawnAmbient(field);
        }
        // The wave advances even after the zone expires. EarthShockCastWave returns true for its
        // first 18 advances, so the ring sweeps during the first 18 ticks. A field shorter than
        // that stays in the list until the ring finishes.
        boolean waveActive = field.wave.advance();
        if (waveActive) {
            sweepRing(field, sounds);
        }
        return !alive && !waveActive;
    }

    /** Periodic full-radius shock. */
    private static void zap(Field field, EarthShockHitBatch<ServerPlayer> sounds) {
        // Skips NaN, infinite and non-positive damage.
        if (!validDamage(field.damage)) return;
        // Widened to double before squaring so the comparison against the horizontal squared
        // distance runs in double precision.
        double radiusSq = (double) field.radius * field.radius;
        AABB bounds = field.zapBounds;
        // One random id per zap pulse is shared by every victim; hit() derives per-victim seeds
        // from it.
        long impactId = field.level.random.nextLong();
        for (LivingEntity entity : SpellTargets.query(field.level, bounds)) {
            if (!eligible(field, entity)) continue;
            // A target counts if any of its boxes lies in the zap box with its sample point
            // horizontally inside the radius. Multipart entities use the part's point closest to
            // the center, so a large body counts once an edge crosses the circle. Other entities
            // use the box center.
            if (!SpellTargets.anyBox(entity, candidate -> {
                Vec3 sample = entity.isMultipartEntity()
                    ? SpellTargets.closestPoint(candidate, field.center) : candidate.getCenter();
                double dx = sample.x - field.center.x;
                double dz = sample.z - field.center.z;
                return candidate.intersects(bounds) && dx * dx + dz * dz <= radiusSq;
            })) continue;
            hit(field, entity, field.damage, sounds, impactId);
        }
    }

    /** The traveling ring pulse: each victim is struck at most once, when the
     *  crest first crosses them. */
    private static void sweepRing(Field field, EarthShockHitBatch<ServerPlayer> sounds) {
        // The box check runs before tryTouch. Because && short-circuits, a victim is only recorded
        // as touched when the crest actually intersects its box. A target not yet reached can
        // still be struck on a later tick.
        if (!validDamage(field.ringDamage)) return;
        AABB bounds = field.ringBounds;
        long impactId = field.level.random.nextLong();
        for (LivingEntity entity : SpellTargets.query(field.level, bounds)) {
            if (!eligible(field, entity)) continue;
            if (SpellTargets.anyBox(entity, box -> box.intersects(bounds)
                    && field.wave.tryTouch(entity.getUUID(), field.center, field.radius, box))) {
                hit(field, entity, field.ringDamage, sounds, impactId);
            }
        }
    }

    private static boolean validDamage(float damage) {
        // NaN already fails the > 0 test; isFinite additionally rejects positive infinity.
        return damage > 0f && Float.isFinite(damage);
    }

    /**
     * Excludes the caster, removed or dead entities, spectators, entities SpellTargets treats as
     * unpickable, and the caster's allies.
     */
    private static boolean eligible(Field field, LivingEntity entity) {
        return entity != field.caster
            && !entity.isRemoved() && entity.isAlive()
            && !entity.isSpectator() && SpellTargets.pickable(entity)
            && !field.caster.isAlliedTo(entity);
    }

    /**
     * Sound, sparks and the hit payload are produced only when SpellDamage.hurt reports the damage
     * landed.
     */
    private static void hit(Field field, LivingEntity entity, float damage,
                            EarthShockHitBatch<ServerPlayer> sounds, long impactId) {
        ServerLevel level = field.level;
        // Effects play from the hitbox centre.
        Vec3 position = entity.getBoundingBox().getCenter();
        if (SpellDamage.hurt(entity, field.source, damage)) {
            // Every player in the level is offered the hit. The batch discards listeners 32 or
            // more blocks away (squared distance 1024) and keeps each listener's closest hit.
            for (ServerPlayer player : field.level.players()) {
                sounds.offer(player, player.position(), position, impactId);
            }

            // Four sparks are spread over 0.28 of the entity's width and height around the hitbox
            // center.
            level.sendParticles(EarthShockParticles.EARTH_SHOCK_SPARK.get(), position.x, position.y, position.z,
                4, entity.getBbWidth() * 0.28, entity.getBbHeight() * 0.28, entity.getBbWidth() * 0.28, 0.0);
            PacketDistributor.sendToPlayersNear(level, null,
                position.x, position.y, position.z, BROADCAST_RADIUS,
                new SShockHitPayload(entity.getId(), position,
                    entity.getBbWidth(), entity.getBbHeight(), impactId ^ entity.getId()));
        }
    }

    private static void spawnAmbient(Field field) {
        // Pre-increment, so sparks appear on ticks 3, 6, 9 and so on.
        if (++field.particleTimer % 3 != 0) return;
        ServerLevel level = field.level;
        int sparks = EarthShockVisuals.ambientCount(field.radius);
        for (int index = 0; index < sparks; index++) {
            Vec3 point = randomPoint(field);
            // Sparks rise 0.18 to 1.08 blocks above the field center.
            level.sendParticles(EarthShockParticles.EARTH_SHOCK_SPARK.get(), point.x, field.center.y + 0.18
                    + level.random.nextDouble() * 0.9,
                point.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    private static Vec3 randomPoint(Field field) {
        double angle = field.level.random.nextDouble() * Math.PI * 2;
        // Taking the square root of a uniform value spreads points evenly over the disc's area
        // instead of bunching them at the center. For example, 0.25 maps to half the radius.
        double distance = Math.sqrt(field.level.random.nextDouble()) * field.radius;
        return new Vec3(field.center.x + Math.cos(angle) * distance, field.center.y,
            field.center.z + Math.sin(angle) * distance);
    }

    /** Drops every live field. */
    public static void clear(MinecraftServer server) {
        // peek avoids creating the list just to clear it when no field was ever cast.
        List<Field> fields = SpellRuntime.peek(server, FIELDS);
        if (fields != null) fields.clear();
    }
}
