/*
 * Keeps the client-side list of shock arc bolts and the impact sounds and spark bursts that are
 * due after a delay. Network payloads come in through receive, which filters chain hops by cast id
 * and step in SEEN, adds a bolt and may queue a chain impact. Lightning strikes queue their own
 * impact sounds through addLightningStrike. tickImpactSounds runs each client tick: it expires
 * bolts, ages out SEEN entries and plays whatever has come due. All state is static and is wiped
 * by bindLevel whenever the client level object changes; renderers read the live bolt list through
 * bolts().
 */
package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.impl.client.render.LegacyBolt;
import com.dalbenia.edenpower.impl.particle.ShockHitParticles;
import com.dalbenia.edenpower.impl.server.active.SoundRegistry;
import com.dalbenia.edenpower.impl.util.ActiveSkillAudio;
import com.dalbenia.edenpower.impl.util.FrostArrowSnowflakeMotion;
import com.dalbenia.edenpower.impl.util.ShockArcLifecycle;
import com.dalbenia.edenpower.impl.util.ShockArcTiming;
import com.dalbenia.edenpower.network.SShockArcPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class ShockArcClient {
    /**
     * These three values go unchanged into every LegacyBolt constructor call below.
     */
    public static final int DURATION = 6;
    public static final float MULTIPLIER = 0.50f;
    public static final int SPEED = 8;
    public static final LegacyBolt.Rgb OUTER_COLOR = new LegacyBolt.Rgb(0.1f, 0.1f, 0.6f);
    public static final LegacyBolt.Rgb INNER_COLOR = new LegacyBolt.Rgb(0.1f, 0.1f, 1.0f);

    /**
     * Shared cap for BOLTS, IMPACTS and CHAIN_IMPACTS, each counted separately; when a list is
     * full its oldest entry is dropped before a new one is added.
     */
    private static final int MAX_BOLTS = 96;
    private static final List<Tracked> BOLTS = new ArrayList<>();
    private static final List<PendingImpact> IMPACTS = new ArrayList<>();
    private static final List<PendingChainImpact> CHAIN_IMPACTS = new ArrayList<>();
    /**
     * Insertion-ordered, so the first key from its iterator is the earliest inserted; a put on an
     * existing key keeps that key's original position.
     */
    private static final Map<UUID, Seen> SEEN = new LinkedHashMap<>();
    /**
     * The level that all stored state belongs to, compared by reference in bindLevel.
     */
    private static ClientLevel currentLevel;

    private ShockArcClient() {}

    /**
     * Last step seen for a cast, the game time it was recorded and whether a finish message was
     * accepted for it.
     */
    private record Seen(int step, long time, boolean finished) {}

    private record PendingImpact(Vec3 position, long dueTick) {}
    private record PendingChainImpact(SShockArcPayload payload, long dueTick) {}

    /**
     * Adds a plain non-chain arc directly, skipping receive, so no dedup and no chain impact are
     * involved.
     */
    public static void addShockArc(Vec3 from, Vec3 to, long seed) {
        addArc(from, to, seed, false);
    }

    /**
     * Builds a payload from these values and sends it through receive, the same path as network
     * messages.
     */
    public static void addShockArc(Vec3 from, Vec3 to, long seed, boolean chainImpactSound) {
        receive(new SShockArcPayload(from, to, seed, chainImpactSound));
    }

    public static void receive(SShockArcPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        bindLevel(level);

        UUID id = payload.castId();
        // NO_CHAIN marks a standalone arc; any other id groups the hops of one chain cast.
        boolean chain = !id.equals(SShockArcPayload.NO_CHAIN);
        if (chain) {
            Seen seen = SEEN.get(id);
            if (payload.finished()) {
                // A finish is accepted only for a cast already seen, at exactly its last step and
                // not yet finished. For example, with step 3 recorded, a finish for step 2 or a
                // second finish for step 3 is dropped.
                if (seen == null || seen.step() != payload.step() || seen.finished()) {
                    return;
                }
                for (Tracked bolt : BOLTS) {
                    if (id.equals(bolt.castId())) {
                        // Every live bolt of this cast gets the release time; a finish draws no
                        // new arc.
                        bolt.release(level.getGameTime());
                    }
                }
                SEEN.put(id, new Seen(payload.step(), level.getGameTime(), true));
                return;
            }
            // Ignore stale or duplicate hops of a chain.
            if (seen != null && (seen.finished() || payload.step() <= seen.step())) {
                return;
            }
            // Existing bolts of the cast are told of the new hop before the new bolt is added, so
            // the new one is not affected.
            for (Tracked bolt : BOLTS) {
                if (id.equals(bolt.castId())) {
                    bolt.nextHop(level.getGameTime());
                }
            }
            SEEN.put(id, new Seen(payload.step(), level.getGameTime(), false));
            // Caps the map at 256 casts by removing the earliest-inserted key, which is not
            // necessarily the least recently updated one.
            while (SEEN.size() > 256) {
                SEEN.remove(SEEN.keySet().iterator().next());
            }
        }

        addArc(payload.start(), payload.end(), payload.seed(), false, id, payload.hold());
        if (payload.chainImpactSound()) {
            if (CHAIN_IMPACTS.size() >= MAX_BOLTS) {
                CHAIN_IMPACTS.removeFirst();
            }
            // The sound is due after a delay derived from the arc length, so it lines up with the
            // bolt reaching its end point.
            CHAIN_IMPACTS.add(new PendingChainImpact(payload, level.getGameTime() + impactDelayTicks(payload.start().distanceTo(payload.end()))));
        }
    }

    private static void addArc(Vec3 from, Vec3 to, long seed, boolean sharp) {
        addArc(from, to, seed, sharp, SShockArcPayload.NO_CHAIN, false);
    }

    private static void addArc(Vec3 from, Vec3 to, long seed, boolean sharp, UUID id, boolean hold) {
        ClientLevel level = Minecraft.getInstance().level;
        // Arcs shorter than 0.001 blocks (squared distance below 1.0e-6) are skipped.
        if (level == null || from.distanceToSqr(to) < 1.0e-6) {
            return;
        }
        bindLevel(level);
        if (BOLTS.size() >= MAX_BOLTS) {
            BOLTS.removeFirst();
        }
        LegacyBolt bolt = new LegacyBolt(from, to, seed, DURATION, MULTIPLIER, SPEED);
        bolt.type = 2;
        bolt.defaultFractal();
        bolt.finalizeBolt();
        // Only bolts that belong to a chain cast get chain motion.
        if (!id.equals(SShockArcPayload.NO_CHAIN)) {
            bolt.enableChainMotion();
        }
        // startTick is the current game time; every Tracked method measures time relative to it.
        BOLTS.add(new Tracked(bolt, level.getGameTime(), sharp, id, new ShockArcLifecycle(hold)));
    }

    public static int impactDelayTicks(double length) {
        return ShockArcTiming.impactDelayTicks(length);
    }

    public static void addLightningStrike(Vec3 from, Vec3 to, long seed) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || from.distanceToSqr(to) < 1.0e-6) {
            return;
        }
        // Strike arcs are the only ones marked sharp, and the impact is placed at the end point.
        addArc(from, to, seed, true);
        if (IMPACTS.size() >= MAX_BOLTS) {
            IMPACTS.removeFirst();
        }
        IMPACTS.add(new PendingImpact(to, level.getGameTime() + impactDelayTicks(from.distanceTo(to))));
    }

    /**
     * Runs once per client tick; with no level everything is cleared, and while paused nothing
     * expires or plays.
     */
    public static void tickImpactSounds() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        bindLevel(mc.level);
        if (mc.isPaused()) return;

        long now = mc.level.getGameTime();
        BOLTS.removeIf(b -> b.expired(now));
        // A SEEN entry is dropped once 200 game ticks pass since it was last written.
        SEEN.values().removeIf(seen -> now - seen.time() > 200);
        tickChainImpactSounds();

        Iterator<PendingImpact> it = IMPACTS.iterator();
        while (it.hasNext()) {
            PendingImpact impact = it.next();
            // Entries that are due are removed even when there is no player, so sounds are never
            // played late.
            if (now < impact.dueTick()) continue;
            it.remove();
            if (mc.player == null) continue;
            mc.getSoundManager().play(new LightningStrikeSound(ActiveSkillAudio.LIGHTNING_BOLT_IMPACT.get(), mc.level, impact.position(), 2f, 1f));
            mc.getSoundManager().play(new LightningStrikeSound(ActiveSkillAudio.LIGHTNING_BOLT_THUNDER.get(), mc.level, impact.position(), 2f, 1.2f));
        }
    }

    /**
     * Called only from tickImpactSounds after its null check, so mc.level is non-null here.
     */
    private static void tickChainImpactSounds() {
        Minecraft mc = Minecraft.getInstance();
        Iterator<PendingChainImpact> it = CHAIN_IMPACTS.iterator();
        while (it.hasNext()) {
            PendingChainImpact impact = it.next();
            if (mc.level.getGameTime() < impact.dueTick()) continue;
            it.remove();
            if (mc.player == null) continue;
            SShockArcPayload payload = impact.payload();
            mc.getSoundManager().play(new ChainLightningSound(SoundRegistry.CHAIN_LIGHTNING_HIT.get(), mc.level, payload.end(), payload.seed()));
            // The spark burst fires together with the sound, at the arc's end point.
            burst(mc.level, payload);
        }
    }

    private static void burst(ClientLevel level, SShockArcPayload payload) {
        burst(level, payload.targetId(), payload.end(), payload.width(), payload.height(), payload.seed());
    }

    public static void burst(int targetId, Vec3 fallbackCenter, float fallbackWidth, float fallbackHeight, long seed) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        burst(level, targetId, fallbackCenter, fallbackWidth, fallbackHeight, seed);
    }

    /**
     * Uses the live entity's bounding box when the client can find it and falls back to the
     * payload's centre and size when it cannot. The phase comes from the seed, so the same seed
     * gives the same rotation of the six sparks (indices 0 to 5).
     */
    private static void burst(ClientLevel level, int targetId, Vec3 fallbackCenter, float fallbackWidth, float fallbackHeight, long seed) {
        Entity target = level.getEntity(targetId);
        Vec3 center = target == null ? fallbackCenter : target.getBoundingBox().getCenter();
        double width = target == null ? fallbackWidth : target.getBbWidth();
        double height = target == null ? fallbackHeight : target.getBbHeight();
        double phase = RandomSource.create(seed).nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < 6; i++) {
            FrostArrowSnowflakeMotion.Launch p = FrostArrowSnowflakeMotion.launch(i, width, height, phase);
            level.addParticle(ShockHitParticles.SHOCK_SPARK.get(), center.x + p.x(), center.y + p.y(), center.z + p.z(), p.vx(), p.vy(), p.vz());
        }
    }

    /**
     * Returns the live list, not a copy, so changes made through it change the stored state.
     */
    public static List<Tracked> bolts() {
        return BOLTS;
    }

    public static void clear() {
        BOLTS.clear();
        IMPACTS.clear();
        CHAIN_IMPACTS.clear();
        SEEN.clear();
        currentLevel = null;
    }

    /**
     * A new level object, such as after a world or dimension change, wipes every list and SEEN
     * before the new level is recorded.
     */
    private static void bindLevel(ClientLevel level) {
        if (currentLevel != level) {
            clear();
            currentLevel = level;
        }
    }

    /**
     * Each time argument is turned into ticks since startTick before use; for example, with
     * startTick 100 and time 103.5 the lifecycle sees 3.5.
     */
    public record Tracked(LegacyBolt bolt, long startTick, boolean sharp, UUID castId, ShockArcLifecycle life) {
        public boolean chain() {
            return !castId.equals(SShockArcPayload.NO_CHAIN);
        }

        public float age(double time) {
            return life.age(bolt.particleAge, bolt.increment, time - startTick);
        }

        public void release(double time) {
            life.release(time - startTick);
        }

        public void nextHop(double time) {
            life.nextHop(time - startTick);
        }

        public boolean expired(double time) {
            return life.expired(bolt.particleAge, bolt.increment, bolt.particleMaxAge, time - startTick);
        }

        public void animate(double time) {
            bolt.animateChain(time - startTick);
        }
    }
}
