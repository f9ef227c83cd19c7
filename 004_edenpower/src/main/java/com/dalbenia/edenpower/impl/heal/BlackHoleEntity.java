package com.dalbenia.edenpower.impl.heal;

import com.dalbenia.edenpower.impl.combat.targeting.SpellTargets;
import com.dalbenia.edenpower.impl.server.skills.active.SpellDamage;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The singularity of the atomic disintegration spell.
 *
 * <p>It grows to its full radius, then collapses; while it exists it pulls
 * living entities toward its center. The pull is limited: each tick it adds
 * an acceleration toward the center to the target's delta movement, but only
 * as much as keeps the target's speed toward the center below a cap.</p>
 *
 * <p>The acceleration is strongest at the center (a multiple of the default
 * gravity) and decreases linearly to a fraction of that at the edge of the
 * field. When the collapse ends, the singularity bursts, damaging the living
 * entities inside its radius and knocking them outward.</p>
 */
public final class BlackHoleEntity extends Entity {

    /**
     * Timeline in ticks: grow 0..60, collapse 60..72, burst 72..82, then removal; 82 ticks is 4.1
     * s.
     */
    public static final int GROW_TICKS = 60;          // 0 → full scale
    public static final int LIFE_TICKS = 60;
    public static final int COLLAPSE_TICKS = 12;      // full scale → 0
    public static final int BURST_START_TICKS = GROW_TICKS + COLLAPSE_TICKS;
    public static final int BURST_TICKS = 10;         // expanding shockwave
    public static final int TOTAL_TICKS = BURST_START_TICKS + BURST_TICKS;

    /** Outward knockback strength of the burst. */
    private static final double BURST_KNOCKBACK = 0.6;

    /**
     * Cap on the speed toward the center that the pull may build up; scaled
     * by how much of the pull the target does not resist.
     */
    private static final double MAX_PULL_SPEED = 0.8;

    /**
     * Center acceleration of the pull field, as multiples of the default
     * gravity attribute value.
     */
    private static final double CENTER_GRAVITY_MULTIPLIER = 3.0;

    /**
     * Edge acceleration as a fraction of the center acceleration, with
     * linear interpolation in between.
     */
    private static final double EDGE_PULL_RATIO = 0.10;

    /**
     * Below this distance the direction toward the center is undefined, and
     * below this impulse nothing is applied.
     */
    private static final double DIRECTION_EPSILON = 1.0e-6;

    /**
     * Pull reach as a multiple of the current scale; the burst uses the
     * radius itself.
     */
    private static final float PULL_RADIUS_MULTIPLIER = 3.0F;

    /** Below this pull reach nothing is pulled. */
    private static final double PULL_MIN_RADIUS = 0.15;

    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(BlackHoleEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Synced so clients derive the same age from game time; -1 until summon sets it, which holds
     * age and scale at 0.
     */
    private static final EntityDataAccessor<Long> DATA_START_TIME =
            SynchedEntityData.defineId(BlackHoleEntity.class, EntityDataSerializers.LONG);

    private @Nullable UUID casterUuid;
    private float collapseDamage;
    private boolean burstDone;

    public BlackHoleEntity(EntityType<? extends BlackHoleEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity keep the singularity fixed at its spawn point.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Opens a field of {@code radius} at {@code at}. {@code collapseDamage}
     * is the already level- and caster-scaled burst damage, fixed at cast
     * time. Server side only.
     */
    public static BlackHoleEntity summon(ServerLevel level, ServerPlayer caster, Vec3 at,
                                         float radius, float collapseDamage) {
        BlackHoleEntity hole = new BlackHoleEntity(ModEntities.BLACK_HOLE.get(), level);
        hole.setPos(at.x, at.y, at.z);
        hole.setRadius(radius);
        // Set before the entity is added, so its first tick already sees a valid start time.
        hole.entityData.set(DATA_START_TIME, level.getGameTime());
        hole.casterUuid = caster.getUUID();
        hole.collapseDamage = collapseDamage;
        level.addFreshEntity(hole);
        return hole;
    }

    public float radius() {
        return entityData.get(DATA_RADIUS);
    }

    /** Visual/damage radius. The pull reach derives from it, never the reverse. */
    private void setRadius(float radius) {
        // Non-finite input falls back to 1.0; anything else is held to 0.05..16 blocks.
        entityData.set(DATA_RADIUS, Float.isFinite(radius) ? Math.clamp(radius, 0.05F, 16.0F) : 1.0F);
    }

    /** Full pull reach. */
    public float pullRadius() {
        // Example: a radius of 2 gives a full pull reach of 6 blocks.
        return damageRadius() * PULL_RADIUS_MULTIPLIER;
    }

    /** Burst reach = visual radius. */
    public float damageRadius() {
        return radius();
    }

    /** The pull reach at the current scale. */
    private float currentPullRadius() {
        return currentScale(0F) * PULL_RADIUS_MULTIPLIER;
    }

    /**
     * Linear field acceleration: a multiple of the default GRAVITY value at
     * the center, falling to a fraction of that at the edge.
     */
    private static double pullAcceleration(double distance, double pullRadius) {
        // pullRadius must be positive; pull() only calls this with a reach of at least
        // PULL_MIN_RADIUS.
        double t = Math.clamp(distance / pullRadius, 0.0, 1.0);
        double centerAcceleration = Attributes.GRAVITY.value().getDefaultValue() * CENTER_GRAVITY_MULTIPLIER;
        // The factor runs from 1 at the center to 0.1 at the edge; a default gravity of 0.08 gives
        // 0.24 and 0.024 per tick.
        return centerAcceleration * (1.0 - (1.0 - EDGE_PULL_RATIO) * t);
    }

    private float age(float partialTick) {
        long start = entityData.get(DATA_START_TIME);
        // An unset start gives 0, and the max keeps age from going negative if game time is behind
        // the start. The server passes partialTick 0.
        return start < 0 ? 0F : Math.max(0F, (level().getGameTime() - start) + partialTick);
    }

    /** Seconds since the animation started. */
    public float visualAgeSeconds(float partialTick) {
        return age(partialTick) / 20F;
    }

    /**
     * Progress of the burst shockwave: 0 when it starts, 1 when it ends;
     * not clamped.
     */
    public float burstProgress(float partialTick) {
        // Negative before the burst and above 1 after it; callers needing 0..1 must clamp.
        return (age(partialTick) - BURST_START_TICKS) / (float) BURST_TICKS;
    }

    /**
     * Scale 0..radius. Growth is an ease-out cubic, the collapse is cubic.
     */
    public float currentScale(float partialTick) {
        float r = radius();
        float t = age(partialTick);
        if (t <= 0F) return 0F;
        if (t < GROW_TICKS) {
            double u = t / (double) GROW_TICKS;
            // Ease-out: at tick 30 (u = 0.5) the scale is already 0.875 of the radius.
            return (float) (r * (1 - Math.pow(1 - u, 3)));  // ease-out cubic
        }
        // The clamp keeps the scale at 0 after tick 72 instead of going negative.
        double u = Math.clamp((t - GROW_TICKS) / (double) COLLAPSE_TICKS, 0.0, 1.0);
        // At tick 66 (u = 0.5) the scale is still 0.875 of the radius, so most of the shrink
        // happens in the last ticks.
        return (float) (r * (1 - u * u * u));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_RADIUS, 1.0F);
        builder.define(DATA_START_TIME, -1L);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            return; // clients only render
        }
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        float age = age(0F);
        // The burst is checked before removal so it still fires if a tick lands past TOTAL_TICKS;
        // burstDone limits it to one run.
        if (age >= BURST_START_TICKS && !burstDone) {
            burstDone = true;
            burst(serverLevel);
        }
        if (age >= TOTAL_TICKS) {
            discard();
            return;
        }
        // The pull stops once the burst starts.
        if (age < BURST_START_TICKS) {
            pull(serverLevel);
        }
    }

    /**
     * Pulls every affected living entity within the current pull reach
     * toward the center. Every target whose movement changed is marked so
     * the new velocity is sent to clients.
     */
    private void pull(ServerLevel level) {
        double pullRadius = currentPullRadius();
        // Also keeps pullAcceleration from dividing by a zero reach near the start and end of the
        // scale curve.
        if (pullRadius < PULL_MIN_RADIUS) return;
        Vec3 center = position();
        AABB box = new AABB(center, center).inflate(pullRadius);
        @Nullable ServerPlayer caster = findCaster(level);

        for (LivingEntity target : SpellTargets.query(level, box,
                entity -> canAffect(caster, entity))) {
            Vec3 aimedAt = bodyPoint(target, center);
            Vec3 toCenter = center.subtract(aimedAt);
            double distSqr = toCenter.lengthSqr();
            // The query box is a cube; this trims it to a sphere.
            if (distSqr > pullRadius * pullRadius) continue;
            double dist = Math.sqrt(distSqr);
            // The direction is undefined at the center.
            if (!Double.isFinite(dist) || dist < DIRECTION_EPSILON) continue;
            // Knockback resistance reduces the pull; full resistance cancels it.
            double attachment = 1.0 - Math.clamp(
                    target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
            // Resistance 0.5 gives attachment 0.5, which halves both the pull and the speed cap.
            if (attachment <= 0.0) continue;
            Vec3 direction = toCenter.scale(1.0 / dist);

            // Only add what the speed cap toward the center still allows.
            Vec3 velocity = target.getDeltaMovement();
            double speedCap = MAX_PULL_SPEED * attachment;
            // Only speed along the direction counts: a target already moving in at 0.7 under a cap
            // of 0.8 gains at most 0.1, and sideways motion is kept.
            double delta = Math.max(0.0, speedCap - velocity.dot(direction));
            double gain = Math.min(delta, pullAcceleration(dist, pullRadius) * attachment);
            if (gain <= DIRECTION_EPSILON) continue;

            target.setDeltaMovement(velocity.add(direction.scale(gain)));
            // Makes the server send the changed velocity to clients.
            target.hurtMarked = true;
        }
    }

    /**
     * The collapse: plays the burst sound, then damages the affected living
     * entities within the radius and knocks those that were hurt outward.
     */
    private void burst(ServerLevel level) {
        Vec3 epicentre = position();
        level.playSound(null, epicentre.x, epicentre.y, epicentre.z,
                ModSounds.BLACK_HOLE_BURST.get(), SoundSource.PLAYERS, 2.0F, 1.0F);

        double burstRadius = damageRadius();
        AABB box = new AABB(epicentre, epicentre).inflate(burstRadius);
        @Nullable ServerPlayer caster = findCaster(level);
        // The box only narrows the search; the within check measures from the body point, so the
        // burst reach is a sphere.
        List<LivingEntity> caught = SpellTargets.query(level, box,
                entity -> canAffect(caster, entity) && within(epicentre, bodyPoint(entity, epicentre), burstRadius));

        // No damage and no knockback when nothing is caught or the fixed damage is not a positive
        // finite number.
        if (!caught.isEmpty() && Float.isFinite(collapseDamage) && collapseDamage > 0F) {
            // If the caster is offline, in another level or removed, the burst still deals generic
            // magic damage.
            DamageSource source = caster != null
                    ? SpellDamage.damageSource(caster, AtomicDisintegrationSpell.ID)
                    : level.damageSources().magic();
            for (LivingEntity target : caught) {
                boolean hurt = caster != null
                        ? SpellDamage.hurt(caster, target, source, collapseDamage)
                        : target.hurt(source, collapseDamage);
                // Only targets that were actually hurt are knocked back.
                if (hurt) {
                    knockOutward(target, epicentre);
                }
            }
        }
    }

    /** Horizontal push along the epicentre→target direction. */
    private static void knockOutward(LivingEntity target, Vec3 epicentre) {
        Vec3 aimedAt = bodyPoint(target, epicentre);
        double dx = aimedAt.x - epicentre.x;
        double dz = aimedAt.z - epicentre.z;
        // A horizontal offset under 1e-4 blocks counts as dead centre.
        if (dx * dx + dz * dz < 1.0e-8) {
            // Dead-centre target: no horizontal direction exists, pick a
            // deterministic one from the entity id.
            double angle = target.getId() * 2.399963229728653;
            dx = Math.cos(angle);
            dz = Math.sin(angle);
        }
        double len = Math.sqrt(dx * dx + dz * dz);
        // knockback pushes away from the given vector, so it is negated to push from the epicentre
        // toward the target.
        target.knockback(BURST_KNOCKBACK, -dx / len, -dz / len);
        target.hurtMarked = true;
    }

    private @Nullable ServerPlayer findCaster(ServerLevel level) {
        if (casterUuid == null) return null;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(casterUuid);
        // A caster in another level, or removed, is treated as absent.
        return player != null && player.level() == level && !player.isRemoved() ? player : null;
    }

    private static boolean canAffect(@Nullable ServerPlayer caster, LivingEntity target) {
        return SpellTargets.canHit(caster, target) && SpellTargets.pickable(target);
    }

    /** The point of the target the pull and the burst measure against. */
    private static Vec3 bodyPoint(LivingEntity target, Vec3 from) {
        // Multipart entities use the nearest point of their nearest part to from; all others use
        // their box centre.
        return target.isMultipartEntity()
                ? SpellTargets.closestPoint(SpellTargets.closestBox(target, from), from)
                : target.getBoundingBox().getCenter();
    }

    private static boolean within(Vec3 center, Vec3 point, double radius) {
        return center.distanceToSqr(point) <= radius * radius;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The culling box grows by the radius so the field still renders when its own small box is
        // off screen.
        return getBoundingBox().inflate(Math.max(0F, radius()));
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false; // the singularity cannot be damaged
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // The radius is read back through setRadius so it gets the same clamp as at spawn.
        if (tag.contains("Radius")) {
            setRadius(tag.getFloat("Radius"));
        }
        if (tag.contains("StartTime")) {
            entityData.set(DATA_START_TIME, tag.getLong("StartTime"));
        }
        if (tag.hasUUID("Caster")) {
            casterUuid = tag.getUUID("Caster");
        }
        collapseDamage = tag.getFloat("Damage");
        burstDone = tag.getBoolean("BurstDone");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Radius", radius());
        tag.putLong("StartTime", entityData.get(DATA_START_TIME));
        if (casterUuid != null) {
            tag.putUUID("Caster", casterUuid);
        }
        tag.putFloat("Damage", collapseDamage);
        tag.putBoolean("BurstDone", burstDone);
    }
}
