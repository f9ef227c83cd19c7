/*
 * Places a bone hand on the ground under a living target, sized to that target. The hand rises,
 * grips and damages the target once, then either runs out its lifetime or reverses when the
 * channel is cancelled. On the server, BoneHandTimeline owns age and direction, and each tick
 * packs them into DATA_ANIMATION. Clients unpack that value into SpellVisualTimeline to render
 * smoothly between ticks. Owner and target are stored as UUIDs with cached references that are
 * re-checked on every use, and losing the owner discards the hand. BoneGripRestraint holds the
 * target on each active tick and is released on cancel and on removal.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.server.skills.active.SpellDamage;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class BoneHandEntity extends Entity implements SpellConstruct {
    /**
     * Held only in memory: addAdditionalSaveData does not write it, so after a reload it stays
     * null until setCastCredit is called again.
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

    public static final float TARGET_SIZE_MULTIPLIER = 3.0F;
    public static final double HAND_SCALE = 1.0D;
    public static final double HAND_OFFSET = 0.66D;
    public static final double SQUEEZE = 0.40D;
    public static final double FINGER_STAGGER = 0.08D;
    public static final double CLASP_LIFT = 0.02D;
    public static final double WRIST_HEIGHT = 0.30D;
    public static final double RISE_DEPTH = 3.80D;
    private static final double RIFT_SCALE = 1.0D;

    /**
     * Scales by the larger box dimension. A 0.6 by 1.8 target gives 1.8 * 3 / 5 = 1.08. Non-finite
     * or non-positive sizes fall back to 1.
     */
    public static float scaleForTarget(float targetWidth, float targetHeight) {
        if (!Float.isFinite(targetWidth) || !Float.isFinite(targetHeight) || targetWidth <= 0.0F || targetHeight <= 0.0F) return 1.0F;
        return Math.max(targetWidth, targetHeight) * TARGET_SIZE_MULTIPLIER / 5.0F;
    }

    /**
     * Synced so clients draw the same size the server used. getHandScale and getWristHeight both
     * multiply by it, so a 1.08 scale puts the wrist 0.30 * 1.08 = 0.324 above the ground.
     */
    private static final EntityDataAccessor<Float> DATA_TARGET_SCALE = SynchedEntityData.defineId(BoneHandEntity.class, EntityDataSerializers.FLOAT);
    public float getTargetScale() { return entityData.get(DATA_TARGET_SCALE); }
    public double getHandScale() { return HAND_SCALE * getTargetScale(); }
    public double getWristHeight() { return WRIST_HEIGHT * getTargetScale(); }
    /**
     * Rejects NaN, infinite, zero or negative scales and stores 1 instead, so every later
     * multiplication stays finite and positive.
     */
    private void setTargetScale(float scale) { entityData.set(DATA_TARGET_SCALE, Float.isFinite(scale) && scale > 0.0F ? scale : 1.0F); }

    private static final ResourceKey<DamageType> DAMAGE_TYPE = ResourceKey.create(
            Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("eden_power", "bone_grip"));

    private UUID ownerUUID;
    private UUID targetUUID;
    private Entity cachedOwner;
    private LivingEntity cachedTarget;
    /**
     * The value 6 only lasts on hands built by the type-only constructor. The full constructor
     * clamps the given damage to at least 0, and a save load replaces it with the stored value, or
     * 0 when the key is absent.
     */
    private float damage = 6.0F;
    /**
     * Guards clench so the grip hits at most once, and is saved so a reloaded hand does not hit
     * again.
     */
    private boolean struck;
    private final BoneHandTimeline timeline = new BoneHandTimeline();
    private final SpellVisualTimeline visualTimeline = new SpellVisualTimeline();

    private static final EntityDataAccessor<Integer> DATA_ANIMATION =
            SynchedEntityData.defineId(BoneHandEntity.class, EntityDataSerializers.INT);

    public void beginChannel() { timeline.beginChannel(); }
    /**
     * Syncs at once so clients see the new timeline state without waiting for the next server
     * tick.
     */
    public void finishChannel() {
        timeline.finishChannel();
        syncAnimation();
    }
    /**
     * Runs only on the server and only once. The timeline is marked cancelled, the restraint on
     * the target is dropped, and the new direction is pushed to clients.
     */
    public void cancelChannel() {
        if (level().isClientSide || timeline.cancelled()) return;
        timeline.cancelChannel();
        BoneGripRestraint.release(this);
        syncAnimation();
    }
    /**
     * On the client, a packed remainder of 0 decodes to direction -1, meaning the timeline runs
     * backward. The server asks the timeline directly.
     */
    public boolean isReversing() {
        return level().isClientSide ? entityData.get(DATA_ANIMATION) % 3 == 0 : timeline.cancelled();
    }
    /**
     * True only while the hand exists, is not cancelled and has not reached
     * BoneHandAnimation.LIFETIME.
     */
    public boolean canHold() {
        return !isRemoved() && !timeline.cancelled() && !timeline.finished(BoneHandAnimation.LIFETIME);
    }

    public int animationAge() {
        return timeline.age();
    }

    // Packs age and direction (-1..1) into one synced int: age * 3 + direction + 1.
    private void syncAnimation() {
        // Example: age 10 with direction 1 packs to 32, and 32 / 3 = 10 and 32 % 3 - 1 = 1 decode
        // it back. The decoding in tick and onSyncedDataUpdated relies on the age never being
        // negative.
        entityData.set(DATA_ANIMATION, timeline.age() * 3 + timeline.direction() + 1);
    }

    /**
     * Clients sample the interpolated visual timeline, while the server computes the rendered age
     * from its own age and direction. Both sides therefore feed the same tick value into
     * BoneHandAnimation.
     */
    public float animationTicks(float partialTick) {
        return level().isClientSide
                ? visualTimeline.sample(partialTick)
                : BoneHandTimeline.renderedAge(timeline.age(), timeline.direction(), partialTick);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // visualTimeline is still null if this runs from the superclass constructor, before this
        // class's field initializers. The null check keeps that case from throwing.
        if (DATA_ANIMATION.equals(key) && level().isClientSide && visualTimeline != null) {
            int packed = entityData.get(DATA_ANIMATION);
            visualTimeline.accept(packed / 3, packed % 3 - 1);
        }
    }

    /**
     * noPhysics and no gravity keep the hand where it was placed, since nothing in tick moves it.
     */
    public BoneHandEntity(EntityType<? extends BoneHandEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Caches both entities as well as their UUIDs, so the first resolveOwner and resolveTarget
     * calls need no world lookup.
     */
    public BoneHandEntity(Level level, LivingEntity owner, LivingEntity target, float damage) {
        this(ModEntities.BONE_GRIP.get(), level);
        this.ownerUUID = owner.getUUID();
        this.cachedOwner = owner;
        this.targetUUID = target.getUUID();
        this.cachedTarget = target;
        this.damage = Math.max(0.0F, damage);
        this.setTargetScale(scaleForTarget(target.getBbWidth(), target.getBbHeight()));
        Vec3 anchor = anchorPosition(level, target, getWristHeight());
        this.setPos(anchor.x, anchor.y, anchor.z);
        // Copying the new position into the previous position, and the yaw into yRotO, stops the
        // first rendered frame from interpolating from the origin or from yaw 0.
        this.setOldPosAndRot();
        this.setYRot(owner.getYRot());
        this.yRotO = getYRot();
    }

    /**
     * Plants the hand under the target's horizontal position. When BoneGripRestraint finds no
     * ground, the level's minimum build height is used instead.
     */
    private static Vec3 anchorPosition(Level level, LivingEntity target, double wristHeight) {
        Vec3 landing = BoneGripRestraint.groundPosition(target);
        double ground = landing != null ? landing.y : level.getMinBuildHeight();
        return new Vec3(target.getX(), ground + wristHeight, target.getZ());
    }

    /**
     * Turns yaw in degrees into a flat unit vector: yaw 0 gives (1, 0, 0) and yaw 90 gives (0, 0,
     * 1). Each half of the hand sits along this axis.
     */
    public Vec3 handAxis() {
        float yaw = getYRot();
        double rad = Math.toRadians(yaw);
        return new Vec3(Math.cos(rad), 0.0D, Math.sin(rad));
    }

    /**
     * side is -1 or 1. At scale 1, closure 0 puts each half 0.66 from the center, and closure 1
     * pulls it in to 0.66 - 0.40 = 0.26. align shifts the halves up to 0.08 in opposite directions
     * along the perpendicular.
     */
    public Vec3 handCenter(float tick, int side) {
        double targetScale = getTargetScale();
        double offset = (HAND_OFFSET - SQUEEZE * BoneHandAnimation.closure(tick)) * targetScale;
        double stagger = side * FINGER_STAGGER * BoneHandAnimation.align(tick) * targetScale;
        Vec3 axis = handAxis();
        // The axis rotated 90 degrees in the horizontal plane, so the stagger runs across the
        // squeeze direction.
        Vec3 forward = new Vec3(-axis.z, 0.0D, axis.x);
        return position().add(axis.scale(side * offset)).add(forward.scale(stagger));
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            int packed = entityData.get(DATA_ANIMATION);
            visualTimeline.accept(packed / 3, packed % 3 - 1);
            visualTimeline.tick();
            return;
        }

        // Server side: advance the authoritative timeline, publish it, and only then act on the
        // new age.
        timeline.tick();
        // Replaces the counter that super.tick advanced, so every tick-number check below follows
        // the timeline's age.
        tickCount = timeline.age();
        syncAnimation();
        // Ends the hand when its lifetime is over, or when the owner is dead, removed or cannot be
        // found. The remove override then releases the target.
        if (timeline.finished(BoneHandAnimation.LIFETIME) || resolveOwner() == null) {
            discard(); return;
        }
        // A cancelled hand keeps ticking its timeline until it finishes, but no longer holds,
        // strikes or emits.
        if (timeline.cancelled()) return;

        // The hold is reapplied on every active tick, so a target that was found again by UUID is
        // held again.
        startHolding();
        if (tickCount == 1) level().playSound(null, getX(), getY(), getZ(),
                ModSounds.BONE_EMERGE.get(), SoundSource.PLAYERS, 2.0F, 0.85F);
        if (tickCount <= 1) {
            riftParticles();
        }
        if (tickCount > 1 && tickCount < 86.66667F) {
            riseParticles();
        }
        // Requires an exact match with IMPACT_TICK plus the timeline's consent. Together with
        // struck, this gives at most one hit.
        if (!struck && timeline.canStrike(BoneHandAnimation.IMPACT_TICK) && tickCount == BoneHandAnimation.IMPACT_TICK) clench();
        if (tickCount == BoneHandAnimation.HOLD_END) releaseDust();
    }

    /**
     * Seven flame points at i = -3..3, spaced 0.32 * scale along the hand axis at ground level.
     * Sparks appear only where i % 2 == 0, which is at -2, 0 and 2.
     */
    private void riftParticles() {
        if (!(level() instanceof ServerLevel sl)) return;
        Vec3 axis = handAxis();
        double y = getY();
        double riftScale = RIFT_SCALE * getTargetScale();
        for (int i = -3; i <= 3; i++) {
            Vec3 p = position().add(axis.scale(i * 0.32D * riftScale));
            sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, y - getWristHeight() + 0.08D, p.z,
                    2, 0.08D, 0.02D, 0.08D, 0.005D);
            if (i % 2 == 0) {
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, y - getWristHeight() + 0.12D, p.z,
                        2, 0.10D, 0.05D, 0.10D, 0.02D);
            }
        }
        sl.sendParticles(ParticleTypes.SMOKE, getX(), y - getWristHeight() + 0.10D, getZ(),
                4, 0.6D * riftScale, 0.05D, 0.6D * riftScale, 0.01D);
    }

    private void riseParticles() {
        if (!(level() instanceof ServerLevel sl)) return;
        // Emits on every 4th tick. Smoke is added on every 12th, and because 12 is a multiple of 4
        // those ticks always pass this gate.
        if (tickCount % 4 != 0) return;
        double ground = getY() - getWristHeight();
        double handScale = getHandScale();
        for (int side = -1; side <= 1; side += 2) {
            Vec3 c = handCenter(tickCount, side);
            BlockPos groundPos = BlockPos.containing(c.x, ground - 0.01D, c.z);
            BlockState state = level().getBlockState(groundPos);
            // Particles copy the block under each half of the hand. Air would show nothing useful,
            // so dirt is used instead.
            if (state.isAir()) state = Blocks.DIRT.defaultBlockState();
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    c.x, ground + 0.02D, c.z,
                    2, 0.4D * handScale, 0.1D * handScale, 0.4D * handScale, 0.008D);
            if (tickCount % 12 == 0) {
                sl.sendParticles(ParticleTypes.SMOKE, c.x, ground + 0.025D, c.z,
                        1, 0.3D * handScale, 0.01D, 0.3D * handScale, 0.001D);
            }
        }
    }

    /**
     * Damage is dealt through a bone_grip damage type looked up from the registry. registryOrThrow
     * and getHolderOrThrow throw if that type is not registered.
     */
    private void clench() {
        LivingEntity target = resolveTarget();
        if (target != null) {
            Holder<DamageType> holder = level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                    .getHolderOrThrow(DAMAGE_TYPE);
            LivingEntity owner = resolveOwner();
            DamageSource source = ImportedDamage.source(holder, this, owner);
            // Slowness (70 ticks, amplifier 4) is applied only when the hit landed. Zeroing motion
            // and fall distance happens whether or not it landed.
            if (ImportedDamage.hurtWithoutCooldown(target, source, damage)) {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 4, false, true), this);
            }
            target.setDeltaMovement(Vec3.ZERO);
            target.fallDistance = 0.0F;
        }
        // Set even when no target resolved, so a missed impact tick is never retried.
        struck = true;
        if (level() instanceof ServerLevel sl) {
            // The burst is centered 0.9 * hand scale above the entity, and the dirt burst is
            // placed relative to ground level.
            Vec3 center = position().add(0.0D, 0.9D * getHandScale(), 0.0D);
            sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y, center.z, 1, 0, 0, 0, 0);
            sl.sendParticles(ParticleTypes.CLOUD, center.x, center.y, center.z, 40, 0.7D, 0.7D, 0.7D, 0.12D);
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y, center.z, 18, 0.6D, 0.6D, 0.6D, 0.05D);
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DIRT.defaultBlockState()),
                    center.x, getY() - getWristHeight() + 0.3D, center.z, 50, 0.9D, 0.4D, 0.9D, 0.2D);
            sl.sendParticles(ParticleTypes.CRIT, center.x, center.y, center.z, 20, 0.5D, 0.5D, 0.5D, 0.3D);
            sl.sendParticles(ParticleTypes.SCULK_SOUL, center.x, center.y, center.z, 12, 0.4D, 0.5D, 0.4D, 0.02D);
        }
        level().playSound(null, getX(), getY(), getZ(),
                ModSounds.DRAGON_IMPACT.get(), SoundSource.PLAYERS, 2.0F, 0.75F);
    }

    public void startHolding() {
        LivingEntity target = resolveTarget();
        if (target != null) BoneGripRestraint.hold(this, target);
    }

    @Override
    public void remove(RemovalReason reason) {
        // Runs for every removal reason, including the discard in tick, so the target is never
        // left restrained by a hand that no longer exists.
        if (!level().isClientSide) BoneGripRestraint.release(this);
        super.remove(reason);
    }

    private void releaseDust() {
        if (!(level() instanceof ServerLevel sl)) return;
        sl.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.8D, getZ(),
                14, 0.5D, 0.4D, 0.5D, 0.04D);
    }

    private void hurtWithoutCooldown(LivingEntity target, DamageSource source, float amount) {
        ImportedDamage.hurtWithoutCooldown(target, source, amount);
    }

    /**
     * The cached owner is used only if it is alive, not removed and in this level. Otherwise the
     * owner is looked up by UUID on the server and the result is cached. Null means the hand
     * should end.
     */
    private LivingEntity resolveOwner() {
        if (cachedOwner instanceof LivingEntity living && living.isAlive() && !living.isRemoved() && living.level() == level()) return living;
        if (ownerUUID != null && level() instanceof ServerLevel server) {
            Entity entity = server.getEntity(ownerUUID);
            if (entity instanceof LivingEntity living && living.isAlive() && !living.isRemoved()) {
                cachedOwner = living;
                return living;
            }
        }
        return null;
    }

    private LivingEntity resolveTarget() {
        // Same resolution rules as resolveOwner, applied to the target. A null result just skips
        // holding and damage.
        if (cachedTarget instanceof LivingEntity living && living.isAlive() && !living.isRemoved() && living.level() == level()) return living;
        if (targetUUID != null && level() instanceof ServerLevel server) {
            Entity entity = server.getEntity(targetUUID);
            if (entity instanceof LivingEntity living && living.isAlive() && !living.isRemoved()) {
                cachedTarget = living;
                return living;
            }
        }
        return null;
    }

    /**
     * The animation default of 1 decodes to age 0 with direction 0.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_TARGET_SCALE, 1.0F);
        builder.define(DATA_ANIMATION, 1);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");
        if (tag.hasUUID("Target")) targetUUID = tag.getUUID("Target");
        // getFloat and getBoolean return 0 and false for absent keys, so older or partial tags
        // load with no damage and not struck.
        damage = tag.getFloat("Damage");
        struck = tag.getBoolean("Struck");
        // Age is clamped to at least 0 to keep the packed animation value decodable, and tickCount
        // is mirrored the same way tick does it.
        int age = Math.max(0, tag.getInt("Age"));
        timeline.restore(age, tag.getBoolean("Channeling"), tag.getBoolean("Cancelled"));
        tickCount = age;
        setTargetScale(tag.contains("TargetScale") ? tag.getFloat("TargetScale") : 1.0F);
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        if (targetUUID != null) tag.putUUID("Target", targetUUID);
        tag.putFloat("Damage", damage);
        tag.putBoolean("Struck", struck);
        tag.putInt("Age", timeline.age());
        tag.putBoolean("Channeling", timeline.channeling());
        tag.putBoolean("Cancelled", timeline.cancelled());
        tag.putFloat("TargetScale", getTargetScale());
    }
    @Override public boolean isPickable() { return false; }
    @Override public AABB getBoundingBoxForCulling() {
        // The mesh and particles reach well past the entity's small box. The culling box is
        // widened by 8 * hand scale so the hand is not hidden while still on screen.
        return super.getBoundingBoxForCulling().inflate(8.0D * getHandScale());
    }
    @Override public boolean isPushable() { return false; }
    @Override public boolean shouldShowName() { return false; }
    /**
     * Ignores all damage, and isPickable returns false so the hand cannot be targeted either.
     */
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
}
