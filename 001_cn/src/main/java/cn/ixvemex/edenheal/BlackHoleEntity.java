package cn.ixvemex.edenheal;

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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The black hole summoned by {@link AtomicDisintegrationSpell}.
 * <ol>
 *   <li><b>Grow</b> ({@link #GROW_TICKS}) - grows from a point to full visual radius.</li>
 *   <li><b>Collapse</b> ({@link #COLLAPSE_TICKS}) - shrinks away.</li>
 *   <li><b>Burst</b> - once, at {@link #BURST_START_TICKS}; deals {@link #collapseDamage} to living
 *       entities within {@link #damageRadius()} and knocks them outward, then the entity is removed
 *       after {@link #BURST_TICKS} more ticks.</li>
 * </ol>
 * <p>Until the burst it pulls living entities within the current pull range (three times the
 * current scale) toward the center.</p>
 */
public final class BlackHoleEntity extends Entity {

    /** Ticks the hole takes to grow to full radius. */
    public static final int GROW_TICKS = 60;
    public static final int LIFE_TICKS = 60;
    /** Ticks the hole takes to shrink away after growing. */
    public static final int COLLAPSE_TICKS = 12;
    /** Burst starts exactly 72 gameplay ticks (3.6 seconds) after spawn. */
    public static final int BURST_START_TICKS = GROW_TICKS + COLLAPSE_TICKS;
    /** The burst finale lasts 10 gameplay ticks. */
    public static final int BURST_TICKS = 10;

    /**
     * 72 + 10 = 82 ticks, about 4.1 seconds; tick() discards the hole once this age is reached.
     */
    public static final int TOTAL_TICKS = BURST_START_TICKS + BURST_TICKS;

    private static final double BURST_KNOCKBACK = 0.6D;
    /** Cap on the speed toward the center that the pull can build up. */
    private static final double MAX_PULL_SPEED = 0.8D;
    private static final double CENTER_GRAVITY_MULTIPLIER = 3.0D;
    /**
     * At the outer edge of the pull range the acceleration is 10% of the center value.
     */
    private static final double EDGE_PULL_RATIO = 0.10D;
    /**
     * This is both the smallest distance that still gives a usable direction and the smallest
     * impulse worth applying.
     */
    private static final double DIRECTION_EPSILON = 1.0E-6D;
    private static final float PULL_RADIUS_MULTIPLIER = 3.0F;
    /**
     * Pulling is skipped while scale times 3 is below this, that is while scale is under 0.05,
     * just after spawn and at the end of the collapse.
     */
    private static final double PULL_MIN_RADIUS = 0.15D;

    /**
     * Synced so clients render the same radius the server uses.
     */
    private static final EntityDataAccessor<Float> DATA_RADIUS =
        SynchedEntityData.defineId(BlackHoleEntity.class, EntityDataSerializers.FLOAT);
    /** Server {@code gameTime} at spawn; lifetime is derived from it so clients interpolate. */
    private static final EntityDataAccessor<Long> DATA_START_TIME =
        SynchedEntityData.defineId(BlackHoleEntity.class, EntityDataSerializers.LONG);

    private UUID casterUuid;
    /** Burst damage fixed at cast time. */
    private float collapseDamage;
    private boolean burstDone;

    public BlackHoleEntity(EntityType<? extends BlackHoleEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public static BlackHoleEntity summon(ServerLevel level, ServerPlayer caster, Vec3 point,
                                         float visualRadius, float damage) {
        BlackHoleEntity hole = new BlackHoleEntity(ModEntities.BLACK_HOLE.get(), level);
        hole.setPos(point.x, point.y, point.z);
        hole.setRadius(visualRadius);
        // All state is set before addFreshEntity, so the first tick already has a start time,
        // radius, caster and damage.
        hole.entityData.set(DATA_START_TIME, level.getGameTime());
        hole.casterUuid = caster.getUUID();
        hole.collapseDamage = damage;
        level.addFreshEntity(hole);
        return hole;
    }

    /** Full visual/damage radius the hole reaches at the end of its growing phase. */
    public float radius() {
        return this.entityData.get(DATA_RADIUS);
    }

    private void setRadius(float radius) {
        // NaN or infinite input falls back to 1; anything else is kept within 0.05 to 16.
        this.entityData.set(DATA_RADIUS, Float.isFinite(radius)
            ? Math.clamp(radius, 0.05F, 16.0F) : 1.0F);
    }

    /** Outer pull range; three times the damage radius. */
    public float pullRadius() {
        return damageRadius() * PULL_RADIUS_MULTIPLIER;
    }

    /** Radius used by the burst; identical to the visible sphere. */
    public float damageRadius() {
        return radius();
    }

    private float currentPullRadius() {
        return currentScale(0.0F) * PULL_RADIUS_MULTIPLIER;
    }

    /**
     * Pull acceleration: three times default gravity at the center, falling linearly to a tenth
     * of that at the edge of the pull range.
     */
    private static double pullAcceleration(double distance, double radius) {
        // If default gravity is 0.08, the center value is 0.24, the edge value 0.024, and halfway
        // 0.24 * (1 - 0.9 * 0.5) = 0.132.
        double closeness = Math.clamp(distance / radius, 0.0D, 1.0D);
        double centerAcceleration = Attributes.GRAVITY.value().getDefaultValue()
            * CENTER_GRAVITY_MULTIPLIER;
        return centerAcceleration * (1.0D - (1.0D - EDGE_PULL_RATIO) * closeness);
    }

    /** Seconds since spawn (non-negative). */
    public float visualAgeSeconds(float partialTick) {
        return age(partialTick) / 20.0F;
    }

    /** 0 → 1 across the burst window; negative before it. */
    public float burstProgress(float partialTick) {
        // 0 at age 72, 1 at age 82.
        return (age(partialTick) - BURST_START_TICKS) / (float) BURST_TICKS;
    }

    /**
     * Visual scale for the current phase. Growth eases out from zero; collapse uses a cubic ease-in.
     */
    public float currentScale(float partialTick) {
        float radius = radius();
        float age = age(partialTick);
        // With radius 4, scale is 3.5 at age 30 and again at age 66, and 0 from age 72 on. So at
        // the burst the visible scale is 0, but damageRadius() still uses the full radius.
        if (age <= 0.0F) {
            return 0.0F;
        }
        if (age < GROW_TICKS) {
            double progress = age / (double) GROW_TICKS;
            return (float) (radius * (1.0D - Math.pow(1.0D - progress, 3.0D)));
        }
        double progress = Math.clamp((age - GROW_TICKS) / (double) COLLAPSE_TICKS, 0.0D, 1.0D);
        return (float) (radius * (1.0D - progress * progress * progress));
    }

    private float age(float partialTick) {
        long start = this.entityData.get(DATA_START_TIME);
        // A start of -1 is the unset default and yields age 0. Negative differences, such as a
        // client clock behind the start, are clamped to 0. partialTick smooths rendering between
        // ticks.
        return start < 0 ? 0.0F : Math.max(0.0F, level().getGameTime() - start + partialTick);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_RADIUS, 1.0F);
        builder.define(DATA_START_TIME, -1L);
    }

    @Override
    public void tick() {
        super.tick();
        // The lifecycle runs only on the server; clients just read the synced radius and start
        // time.
        if (level().isClientSide) {
            return;
        }
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        float age = age(0.0F);
        // Detonate exactly once, at the first tick past the burst start.
        if (age >= BURST_START_TICKS && !burstDone) {
            burstDone = true;
            burst(server);
        }
        // The burst is checked before this, so it still fires if age jumps past TOTAL_TICKS in a
        // single step.
        if (age >= TOTAL_TICKS) {
            this.discard();
            return;
        }
        // Pulling stops once the burst window starts.
        if (age < BURST_START_TICKS) {
            pull(server);
        }
    }

    /** One server tick of pulling living entities in the current pull range toward the center. */
    private void pull(ServerLevel server) {
        double pullRadius = currentPullRadius();
        if (pullRadius < PULL_MIN_RADIUS) {
            return;
        }
        Vec3 center = this.position();
        // The query box is a cube; the squared-distance check below trims it to a sphere.
        AABB area = new AABB(center, center).inflate(pullRadius);
        // The caster is resolved every tick and is null while offline or in another level.
        ServerPlayer caster = findCaster(server);
        List<LivingEntity> affected = SpellTargets.query(server, area,
            entity -> canAffect(caster, entity));
        for (LivingEntity target : affected) {
            Vec3 body = bodyPoint(target, center);
            Vec3 toCenter = center.subtract(body);
            double distanceSquared = toCenter.lengthSqr();
            if (distanceSquared > pullRadius * pullRadius) {
                continue;
            }
            double distance = Math.sqrt(distanceSquared);
            // A target at the exact center has no direction to pull along.
            if (!Double.isFinite(distance) || distance < DIRECTION_EPSILON) {
                continue;
            }
            double resistance = Math.clamp(
                target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0D, 1.0D);
            double resistanceFactor = 1.0D - resistance;
            // Targets with full knockback resistance are not pulled.
            if (resistanceFactor <= 0.0D) {
                continue;
            }
            Vec3 direction = toCenter.scale(1.0D / distance);
            Vec3 motion = target.getDeltaMovement();
            double maxProjectedSpeed = MAX_PULL_SPEED * resistanceFactor;
            // The speed toward the center is capped. With resistance 0.5 the cap is 0.4; a target
            // already moving 0.3 inward gets at most 0.1 more.
            double room = Math.max(0.0D, maxProjectedSpeed - motion.dot(direction));
            double impulse = Math.min(room,
                pullAcceleration(distance, pullRadius) * resistanceFactor);
            if (impulse <= DIRECTION_EPSILON) {
                continue;
            }
            target.setDeltaMovement(motion.add(direction.scale(impulse)));
            // Makes the server send the changed velocity to clients.
            target.hurtMarked = true;
        }
    }

    /** Detonates: plays the burst sound, then damages and knocks back entities in the damage radius. */
    private void burst(ServerLevel server) {
        Vec3 center = this.position();
        server.playSound(null, center.x, center.y, center.z,
            ModSounds.BLACK_HOLE_BURST.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
        double radius = damageRadius();
        AABB area = new AABB(center, center).inflate(radius);
        ServerPlayer caster = findCaster(server);
        List<LivingEntity> victims = SpellTargets.query(server, area,
            entity -> canAffect(caster, entity)
                && within(center, bodyPoint(entity, center), radius));
        // The sound has already played even if nothing is hit.
        if (victims.isEmpty() || !Float.isFinite(collapseDamage)
                || collapseDamage <= 0.0F) {
            return;
        }
        // Without an online caster in this level, plain magic damage is used.
        DamageSource source = caster != null
            ? SpellDamage.damageSource(caster, AtomicDisintegrationSpell.ID)
            : server.damageSources().magic();
        for (LivingEntity victim : victims) {
            boolean hit = caster != null
                ? SpellDamage.hurt(caster, victim, source, collapseDamage)
                : victim.hurt(source, collapseDamage);
            // Knockback only applies to victims the hit actually landed on.
            if (hit) {
                knockOutward(victim, center);
            }
        }
    }

    /** Horizontal knockback away from the burst center. */
    private static void knockOutward(LivingEntity target, Vec3 center) {
        Vec3 body = bodyPoint(target, center);
        double dx = body.x - center.x;
        double dz = body.z - center.z;
        if (dx * dx + dz * dz < 1.0E-8D) {
            // Directly above/below center: pick a stable id-derived horizontal direction.
            double angle = target.getId() * 2.399963229728653D; // golden angle
            dx = Math.cos(angle);
            dz = Math.sin(angle);
        }
        double length = Math.sqrt(dx * dx + dz * dz);
        // knockback pushes against the given x/z, so the negated offset pushes away from the
        // center. In the id-derived case the vector already has length 1.
        target.knockback(BURST_KNOCKBACK, -dx / length, -dz / length);
        target.hurtMarked = true;
    }

    @Nullable
    private ServerPlayer findCaster(ServerLevel server) {
        if (casterUuid == null) {
            return null;
        }
        ServerPlayer player = server.getServer().getPlayerList().getPlayer(casterUuid);
        // getPlayer(UUID) is global; reject a caster in another level or a removed entity.
        return player == null || player.level() != server || player.isRemoved() ? null : player;
    }

    /** Targets the caster may hit and that can be picked. */
    private static boolean canAffect(@Nullable ServerPlayer caster, LivingEntity target) {
        return SpellTargets.canHit(caster, target) && SpellTargets.pickable(target);
    }

    /** Multipart entities use the nearest point of their closest part; others their box center. */
    private static Vec3 bodyPoint(LivingEntity target, Vec3 center) {
        return target.isMultipartEntity()
            ? SpellTargets.closestPoint(SpellTargets.closestBox(target, center), center)
            : target.getBoundingBox().getCenter();
    }

    private static boolean within(Vec3 center, Vec3 body, double radius) {
        return center.distanceToSqr(body) <= radius * radius;
    }

    /** Inflated by the full radius so the visible sphere is not culled. */
    @Override
    public AABB getBoundingBoxForCulling() {
        return this.getBoundingBox().inflate(Math.max(0.0F, radius()));
    }

    /** Spell entity: ignores all damage. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // The radius is read back through setRadius so it gets the same clamp as at spawn.
        if (tag.contains("Radius")) {
            setRadius(tag.getFloat("Radius"));
        }
        // Missing start time (older data) restarts the lifetime from the current game time.
        this.entityData.set(DATA_START_TIME, tag.contains("StartTime")
            ? tag.getLong("StartTime") : level().getGameTime());
        if (tag.hasUUID("Caster")) {
            this.casterUuid = tag.getUUID("Caster");
        }
        this.collapseDamage = tag.getFloat("Damage");
        this.burstDone = tag.getBoolean("BurstDone");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Radius", radius());
        tag.putLong("StartTime", this.entityData.get(DATA_START_TIME));
        if (casterUuid != null) {
            tag.putUUID("Caster", casterUuid);
        }
        tag.putFloat("Damage", collapseDamage);
        tag.putBoolean("BurstDone", burstDone);
    }
}
