/*
 * Runs a frost-dragon spell: the dragon flies a scripted path around a target, or around the owner
 * when there is no target, crashes at a fixed tick, then hits nearby living entities in timed
 * pulses while ground fog spreads outward. Each server tick follows the target through basePoint,
 * places the entity at a FrostMistDragonPath sample offset from that point, and publishes the age
 * and base point through DATA_FLIGHT. Clients ignore normal position interpolation and replay that
 * synced data through clientFlight instead. Owner and target are saved as UUIDs, and the cached
 * references are looked up again from the server level whenever they go stale.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.combat.targeting.SpellTargets;
import com.dalbenia.edenpower.impl.server.skills.active.SpellDamage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

public class FrostMistDragonEntity extends Entity implements GeoAnimatable, SpellConstruct {
    /**
     * Only returned through castCredit(); nothing in this class reads it.
     */
    private SpellDamage.CastCredit castCredit;

    @Override
    public SpellDamage.CastCredit castCredit() {
        return castCredit;
    }

    @Override
    public void setCastCredit(SpellDamage.CastCredit credit) {
        this.castCredit = credit;
    }
    /**
     * At T_HIT the anchor and impact point freeze and the smash, damage pulses and ground fog
     * begin. The path pose is applied up to T_END. The entity removes itself at max(T_END, T_HIT +
     * FOG_LINGER_TICKS) = max(69, 82) = tick 82, so MAX_LIFETIME only acts as a backstop.
     */
    private static final int T_HIT = 58;
    private static final int T_END = 69;
    /**
     * Before this tick a snowflake trail is emitted. From this tick until T_HIT, air fog is
     * emitted instead.
     */
    private static final int T_RISE_END = 13;
    private static final int MAX_LIFETIME = 200;
    /**
     * Only exposed through breathRadius(). The damage area uses combatValues.radius().
     */
    private static final double BREATH_RADIUS = 3.0D;
    private static final int FOG_LINGER_TICKS = 24;
    private static final int FOG_SPREAD_TICKS = 20;
    /**
     * Outer radius the fog ring reaches when its age equals FOG_SPREAD_TICKS.
     */
    private static final double FOG_IMPACT_RADIUS = 10.0D;

    private static final ResourceKey<DamageType> FROST_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("eden_power", "frost_dragon_mist"));
    /**
     * Carries Age, Impact and the X/Y/Z base point written by syncFlight. Clients read it in
     * tickClientFlight.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_FLIGHT = SynchedEntityData.defineId(
            FrostMistDragonEntity.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<Float> DATA_ROLL = SynchedEntityData.defineId(
            FrostMistDragonEntity.class, EntityDataSerializers.FLOAT);

    private final AnimatableInstanceCache animationCache = new SingletonAnimatableInstanceCache(this);
    private UUID ownerUUID;
    private UUID targetUUID;
    private Entity cachedOwner;
    private LivingEntity cachedTarget;
    private Vec3 anchor;
    private Vec3 impactPoint;
    private int spellLevel = 1;
    /**
     * Placeholder resolved for level 1 with a lookup that yields null for every key. The spawn
     * constructors or the save data replace it.
     */
    private FrostDragonValues combatValues = FrostDragonValues.resolve(1, key -> null);
    private float damage = 5.0F;
    private boolean smashed;
    private int nextDamagePulse;
    private boolean roarGranted;
    /**
     * Surface heights keyed per block column: X in the high 32 bits, Z in the low 32. Y is not
     * part of the key, so the first referenceY seen for a column decides the stored height.
     * Entries are never removed during the entity's life.
     */
    private final Map<Long, Double> fogSurfaceCache = new HashMap<>();
    private DamageSource frostDamageSource;
    private float rollO;
    private final FrostMistDragonFlight clientFlight = new FrostMistDragonFlight();

    /**
     * The position is set only by snapTo/setPos, so physics and gravity are switched off.
     */
    public FrostMistDragonEntity(EntityType<? extends FrostMistDragonEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public FrostMistDragonEntity(Level level, LivingEntity owner, LivingEntity target, int spellLevel, float damage) {
        this(level, owner, target, spellLevel, damage,
                FrostDragonValues.resolve(spellLevel, skill -> null));
    }

    /**
     * The spell level is clamped and negative damage becomes 0. The entity starts at path sample
     * 0, offset from the target's position, or from the owner's position when target is null.
     * setOldPosAndRot makes the first rendered frame start there rather than interpolating from
     * the origin.
     */
    public FrostMistDragonEntity(Level level, LivingEntity owner, LivingEntity target, int spellLevel, float damage,
                                 FrostDragonValues combatValues) {
        this(ModEntities.FROST_DRAGON_MIST.get(), level);
        this.combatValues = combatValues;
        this.ownerUUID = owner.getUUID();
        cachedOwner = owner;
        if (target != null) {
            this.targetUUID = target.getUUID();
            cachedTarget = target;
        }
        this.spellLevel = FrostDragonValues.clampLevel(spellLevel);
        this.damage = Math.max(0.0F, damage);
        Vec3 origin = target != null ? target.position() : owner.position();
        FrostMistDragonPath.Sample start = FrostMistDragonPath.sample(0);
        snapTo(origin.add(start.x(), start.y(), start.z()));
        anchor = origin;
        setYRot(start.yaw());
        setXRot(start.pitch());
        setRoll(0.0F);
        setOldPosAndRot();
        rollO = 0.0F;
    }

    @Override
    public void tick() {
        super.tick();
        // The previous roll is captured before this tick can change it, so rendering can
        // interpolate between rollO and getRoll.
        rollO = getRoll();
        // Clients only replay the synced flight. Targeting, damage and particles all run on the
        // server.
        if (level().isClientSide()) {
            tickClientFlight();
            return;
        }
        if (tickCount > MAX_LIFETIME) {
            discard();
            return;
        }
        // The anchor is not saved, so after a reload it falls back to the entity's current
        // position.
        if (anchor == null) {
            anchor = position();
        }
        setRoll(0.0F);

        double t = tickCount;
        FrostMistDragonPath.Sample pose = FrostMistDragonPath.sample(tickCount);
        Vec3 origin = basePoint();
        // Runs exactly once, because smashed is set later in the same tick. From then on basePoint
        // stops following the target and the dragon stays locked to this point.
        if (!smashed && t >= T_HIT) {
            anchor = origin;
            impactPoint = origin;
        }
        // Clients receive the base point and age, not the dragon's own position.
        syncFlight(tickCount, origin);
        if (t <= T_END) {
            snapTo(origin.add(pose.x(), pose.y(), pose.z()));
            setYRot(pose.yaw());
            setXRot(pose.pitch());
        } else if (impactPoint != null) {
            snapTo(impactPoint);
        }

        if (t < T_RISE_END && tickCount % 2 == 0 && level() instanceof ServerLevel server) {
            Vec3 at = position();
            server.sendParticles(ParticleTypes.SNOWFLAKE, at.x, Math.max(at.y, 0.1), at.z, 8, 0.7, 0.2, 0.7, 0.02);
            server.sendParticles(ParticleTypes.CLOUD, at.x, Math.max(at.y - 0.6, 0.1), at.z, 5, 0.5, 0.15, 0.5, 0.03);
        }
        if (!smashed && t >= T_HIT) {
            smashed = true;
            smash();
        }
        // Catches up on every scheduled damage tick already reached. For example, if two scheduled
        // ticks are both ≤ t, pulses becomes 2 and both are applied in this one call, so no hit is
        // skipped.
        if (smashed && level() instanceof ServerLevel pulseServer) {
            int pulses = 0;
            while (nextDamagePulse < FrostMistDragonCombat.damageCount()
                    && t >= FrostMistDragonCombat.damageTick(nextDamagePulse)) {
                pulses++;
                nextDamagePulse++;
            }
            if (pulses > 0) {
                damagePulses(pulseServer, pulses);
            }
        }
        if (level() instanceof ServerLevel fogServer) {
            emitFog(fogServer, t);
        }
        if (t >= Math.max(T_END, T_HIT + FOG_LINGER_TICKS)) {
            discard();
        }
    }

    /**
     * Before T_HIT this emits air fog every fourth tick from T_RISE_END onward. At impact age 0
     * there is a burst. On even ages up to 20 a band widens outward: inner = 10·(age−2)/20 and
     * outer = 10·age/20. At age 4 that gives inner 1.0, outer 2.0 and count 3 + ceil(1.2) = 5. At
     * age 20 it gives 9, 10 and 9 particles.
     */
    private void emitFog(ServerLevel server, double t) {
        if (t < T_HIT) {
            if (t >= T_RISE_END && (int) t % 4 == 0) {
                fogAir(server, position(), 2);
            }
            return;
        }
        Vec3 center = impactPoint;
        if (!smashed || center == null) {
            return;
        }
        int age = (int) t - T_HIT;
        if (age == 0) {
            fogGround(server, ModParticles.FROST_MIST_CARPET.get(), center, 1, 0.0D, 1.7D, 0.2D);
            fogGround(server, ModParticles.FROST_MIST.get(), center, 8, 1.2D, 1.7D, 0.85D);
            fogGround(server, ModParticles.FROST_MIST_WISP.get(), center, 2, 0.8D, 2.3D, 0.7D);
        } else if (age <= FOG_SPREAD_TICKS && age % 2 == 0) {
            double inner = FOG_IMPACT_RADIUS * (age - 2.0D) / FOG_SPREAD_TICKS;
            double outer = FOG_IMPACT_RADIUS * age / FOG_SPREAD_TICKS;
            int count = 3 + (int) Math.ceil(outer * 0.6D);
            fogGroundBand(server, ModParticles.FROST_MIST.get(), center, count, inner, outer, 1.7D, 0.75D);
            if (age % 8 == 0) {
                fogGroundBand(server, ModParticles.FROST_MIST_CARPET.get(), center, 1, inner, outer, 1.7D, 0.2D);
                fogGroundBand(server, ModParticles.FROST_MIST_WISP.get(), center, 2, inner, outer, 2.3D, 0.7D);
            }
        }
        // At ages 8 and 16 this adds mist inside 55% of the current ring, for radii of 2.2 and
        // 4.4.
        if (age > 0 && age < FOG_LINGER_TICKS && age % 8 == 0) {
            fogGround(server, ModParticles.FROST_MIST.get(), center, 3,
                    FOG_IMPACT_RADIUS * age / FOG_SPREAD_TICKS * 0.55D, 1.55D, 0.7D);
        }
    }

    private void fogGround(ServerLevel server, SimpleParticleType type, Vec3 center, int count, double radius,
                           double height, double heightVariation) {
        fogGroundBand(server, type, center, count, 0.0D, radius, height, heightVariation);
    }

    /**
     * Each call starts from a random rotation. The radius formula gives each particle an equal
     * share of the ring's area. For example, with inner 1, outer 2 and count 5, particle 0 sits at
     * sqrt(1 + 3·0.1) ≈ 1.14. A count of 0 emits nothing.
     */
    private void fogGroundBand(ServerLevel server, SimpleParticleType type, Vec3 center, int count,
                               double innerRadius, double outerRadius, double height, double heightVariation) {
        double rotation = random.nextDouble() * Math.PI * 2.0D;
        for (int i = 0; i < count; i++) {
            // golden-angle spiral spreads the particles evenly over the ring
            double angle = rotation + i * 2.399963229728653D;
            double r = Math.sqrt(innerRadius * innerRadius
                    + (outerRadius * outerRadius - innerRadius * innerRadius) * (i + 0.5D) / count);
            double x = center.x + Math.cos(angle) * r;
            double z = center.z + Math.sin(angle) * r;
            // The height is the local ground surface plus the base height, jittered by up to
            // ±heightVariation.
            double y = fogSurfaceY(server, x, center.y, z) + height
                    + (random.nextDouble() * 2.0D - 1.0D) * heightVariation;
            server.sendParticles(type, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Scatters particles in a box up to ±1.2 horizontally and ±0.7 vertically around the point.
     */
    private void fogAir(ServerLevel server, Vec3 at, int count) {
        for (int i = 0; i < count; i++) {
            server.sendParticles(ModParticles.FROST_MIST.get(),
                    at.x + (random.nextDouble() - 0.5D) * 2.4D,
                    at.y + (random.nextDouble() - 0.5D) * 1.4D,
                    at.z + (random.nextDouble() - 0.5D) * 2.4D,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * The result is not cached for an unloaded chunk; referenceY is returned instead. Otherwise
     * the method scans top-down from 2 blocks above to 3 below, and the first block with a
     * non-empty collision shape gives the surface at that block's Y plus the shape's top. If none
     * is found, referenceY is cached and returned.
     */
    private double fogSurfaceY(ServerLevel server, double x, double referenceY, double z) {
        BlockPos column = BlockPos.containing(x, referenceY, z);
        if (!server.hasChunkAt(column)) {
            return referenceY;
        }
        // Z is masked to 32 bits so that a negative Z does not sign-extend over the X half.
        long key = ((long) column.getX() << 32) ^ (column.getZ() & 0xFFFFFFFFL);
        Double cached = fogSurfaceCache.get(key);
        if (cached != null) {
            return cached;
        }
        double surface = referenceY;
        for (int dy = 2; dy >= -3; dy--) {
            BlockPos pos = column.offset(0, dy, 0);
            VoxelShape shape = server.getBlockState(pos).getCollisionShape(server, pos);
            if (!shape.isEmpty()) {
                surface = pos.getY() + shape.max(Direction.Axis.Y);
                break;
            }
        }
        fogSurfaceCache.put(key, surface);
        return surface;
    }

    /**
     * Until the smash, the anchor tracks the living target each tick. If the target is lost, the
     * last anchor is kept.
     */
    private Vec3 basePoint() {
        if (!smashed) {
            LivingEntity target = resolveTarget();
            if (target != null) {
                anchor = target.position();
            }
        }
        return anchor != null ? anchor : position();
    }

    private void snapTo(Vec3 position) {
        setPos(position.x, position.y, position.z);
        // Movement is fully scripted, so any velocity is cleared.
        setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Plays at the dragon's pose at T_HIT. A null player in playSound means no player is left out.
     */
    private void smash() {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        Vec3 hit = position();
        serverLevel.sendParticles(ParticleTypes.SNOWFLAKE, hit.x, hit.y + 0.8, hit.z,
                40, 0.52, 0.52, 0.52, 0.06);
        serverLevel.sendParticles(ParticleTypes.CLOUD, hit.x, hit.y + 0.7, hit.z,
                20, 0.49, 0.43, 0.49, 0.03);
        serverLevel.playSound(null, hit.x, hit.y, hit.z,
                ModSounds.DRAGON_IMPACT.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
    }

    /**
     * Needs both the impact point and an owner that is a living entity and still alive. The owner
     * is looked up again by UUID when the cached one is gone or in another level. Victims are
     * queried once per call inside a cube of side 2·radius. Falloff by real distance comes from
     * damageAtDistance, and each pulse is applied to the same list.
     */
    private void damagePulses(ServerLevel server, int pulses) {
        if (impactPoint == null || ownerUUID == null) {
            return;
        }
        Entity owner = cachedOwner;
        if (owner == null || owner.isRemoved() || owner.level() != server) {
            owner = server.getEntity(ownerUUID);
        }
        if (!(owner instanceof LivingEntity livingOwner) || !livingOwner.isAlive()) {
            return;
        }
        // Compared before cachedOwner is updated below, so the damage source is rebuilt only on
        // first use or when the owner resolved to a different entity.
        if (frostDamageSource == null || cachedOwner != owner) {
            Holder<DamageType> holder = server.registryAccess()
                    .registryOrThrow(Registries.DAMAGE_TYPE)
                    .getHolderOrThrow(FROST_DAMAGE);
            frostDamageSource = ImportedDamage.source(holder, this, owner);
        }
        cachedOwner = owner;
        Vec3 center = impactPoint;
        double radius = combatValues.radius();
        AABB area = new AABB(
                center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius);
        List<LivingEntity> victims = SpellTargets.query(server, area);
        for (int pulse = 0; pulse < pulses; pulse++) {
            // If the owner dies, is removed or leaves mid-loop, any remaining pulses are dropped.
            if (!livingOwner.isAlive() || livingOwner.isRemoved() || livingOwner.level() != server) {
                return;
            }
            for (LivingEntity victim : victims) {
                if (!victim.isAlive() || victim.isRemoved() || victim.level() != server
                        || victim.isSpectator() || victim == owner
                        || victim.isAlliedTo(owner) || owner.isAlliedTo(victim)) {
                    continue;
                }
                // Multipart entities are measured with SpellTargets.distanceToSqr instead of from
                // their position.
                float amount = FrostMistDragonCombat.damageAtDistance(damage,
                        victim.isMultipartEntity()
                                ? Math.sqrt(SpellTargets.distanceToSqr(victim, center))
                                : victim.position().distanceTo(center),
                        radius);
                // Slow and roar are applied only when frostBite reports a landed hit. The effect
                // amplifiers are the configured level minus 1.
                if (amount > 0.0F && frostBite(victim, frostDamageSource, amount)) {
                    if (combatValues.slowPercent() > 0) {
                        victim.addEffect(new MobEffectInstance(ModEffects.FROST_MIST_SLOW,
                                combatValues.slowTicks(), combatValues.slowPercent() - 1), owner);
                    }
                    // Roar goes to a player owner once per entity life, on the first landed hit.
                    if (!roarGranted && owner instanceof Player player) {
                        player.addEffect(new MobEffectInstance(ModEffects.DRAGON_ROAR,
                                combatValues.roarTicks(), combatValues.roarLevel() - 1), owner);
                        roarGranted = true;
                    }
                }
            }
        }
    }

    private boolean frostBite(LivingEntity victim, DamageSource source, float amount) {
        return ImportedDamage.hurtWithoutCooldown(victim, source, amount);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    /**
     * Animation time runs one tick behind tickCount and is floored at 0, matching
     * renderedLifeTicks on the server.
     */
    @Override
    public double getTick(Object object) {
        return Math.max(0.0D, ((FrostMistDragonEntity) object).tickCount - 1.0D);
    }

    /**
     * Left empty so that server position packets do not move the client copy. Its position comes
     * only from tickClientFlight.
     */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
    }

    /**
     * The trail exists only where clientFlight is fed, which happens on clients.
     */
    public FrostMistDragonTrail headTrail() {
        return clientFlight.trail();
    }

    /**
     * The latest synced tag is fed every client tick, but only once it has an Age, since the
     * initial tag is empty. The method waits until clientFlight is ready. It then writes both the
     * current and old positions and rotations directly, so rendering interpolates between the
     * replayed previous and current heads.
     */
    private void tickClientFlight() {
        CompoundTag flight = entityData.get(DATA_FLIGHT);
        if (flight.contains("Age")) {
            clientFlight.receive(flight.getInt("Age"),
                    new FrostMistDragonTrail.Point(flight.getDouble("X"),
                            flight.getDouble("Y"), flight.getDouble("Z")),
                    flight.getBoolean("Impact"));
        }
        if (!clientFlight.ready()) {
            return;
        }
        clientFlight.tick();
        FrostMistDragonTrail.Point previous = clientFlight.previousHead();
        FrostMistDragonTrail.Point current = clientFlight.currentHead();
        FrostMistDragonPath.Sample previousPose = clientFlight.previousPose();
        FrostMistDragonPath.Sample currentPose = clientFlight.pose();
        setPos(current.x(), current.y(), current.z());
        xOld = xo = previous.x();
        yOld = yo = previous.y();
        zOld = zo = previous.z();
        yRotO = previousPose.yaw();
        xRotO = previousPose.pitch();
        setYRot(currentPose.yaw());
        setXRot(currentPose.pitch());
    }

    public boolean hasClientFlight() {
        return clientFlight.ready();
    }

    /**
     * The cached target is used while it is alive and in this level. Otherwise a UUID lookup is
     * tried on the server only, so clients get null.
     */
    private LivingEntity resolveTarget() {
        if (cachedTarget instanceof LivingEntity living
                && living.isAlive() && !living.isRemoved() && living.level() == level()) {
            return living;
        }
        if (targetUUID != null && level() instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.getEntity(targetUUID);
            if (entity instanceof LivingEntity serverTarget
                    && serverTarget.isAlive() && !serverTarget.isRemoved()) {
                cachedTarget = serverTarget;
                return serverTarget;
            }
        }
        return null;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The empty default tag has no Age, which keeps clients waiting until the first sync.
        builder.define(DATA_FLIGHT, new CompoundTag());
        builder.define(DATA_ROLL, 0.0F);
    }

    /**
     * On clients the age comes from the replayed flight. On the server it is tickCount − 1 +
     * partialTick, floored at 0.
     */
    public float renderedLifeTicks(float partialTick) {
        return level().isClientSide()
                ? clientFlight.renderedAge(partialTick)
                : Math.max(0.0F, tickCount - 1.0F + partialTick);
    }

    public float getRoll() {
        return entityData.get(DATA_ROLL);
    }

    private void setRoll(float roll) {
        entityData.set(DATA_ROLL, roll);
    }

    public float rollO() {
        return rollO;
    }

    /**
     * A fresh tag is built each tick. Age changes every tick, so the new value always differs from
     * the previous one.
     */
    private void syncFlight(int ticks, Vec3 origin) {
        CompoundTag flight = new CompoundTag();
        flight.putInt("Age", ticks);
        flight.putBoolean("Impact", impactPoint != null);
        flight.putDouble("X", origin.x);
        flight.putDouble("Y", origin.y);
        flight.putDouble("Z", origin.z);
        entityData.set(DATA_FLIGHT, flight);
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public static double breathRadius() {
        return BREATH_RADIUS;
    }

    /**
     * Restores owner, target, level, damage and combat values. Anchor, impact point, smash state,
     * pulse progress and the roar flag start fresh. Without CombatRadius the values are resolved
     * from the level again, and without Damage the default 5 is kept.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
        }
        if (tag.hasUUID("Target")) {
            targetUUID = tag.getUUID("Target");
        }
        spellLevel = FrostDragonValues.clampLevel(tag.getInt("Level"));
        combatValues = tag.contains("CombatRadius")
                ? new FrostDragonValues(
                tag.getDouble("CombatRadius"),
                tag.getInt("SlowPercent"),
                tag.getInt("SlowTicks"),
                tag.getInt("RoarLevel"),
                tag.getInt("RoarTicks"))
                : FrostDragonValues.resolve(spellLevel, skill -> null);
        if (tag.contains("Damage")) {
            damage = tag.getFloat("Damage");
        }
    }

    /**
     * All five combat values are written so a reload restores them exactly rather than resolving
     * them from the level again.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) {
            tag.putUUID("Owner", ownerUUID);
        }
        if (targetUUID != null) {
            tag.putUUID("Target", targetUUID);
        }
        tag.putInt("Level", spellLevel);
        tag.putFloat("Damage", damage);
        tag.putDouble("CombatRadius", combatValues.radius());
        tag.putInt("SlowPercent", combatValues.slowPercent());
        tag.putInt("SlowTicks", combatValues.slowTicks());
        tag.putInt("RoarLevel", combatValues.roarLevel());
        tag.putInt("RoarTicks", combatValues.roarTicks());
    }

    /**
     * Widened 14 blocks on each side so the entity is not culled while visuals drawn around it are
     * still on screen.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        return super.getBoundingBoxForCulling().inflate(14.0D);
    }

    /**
     * The dragon is never selected by the crosshair, never pushed and never damaged.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean shouldShowName() {
        return false;
    }
}
