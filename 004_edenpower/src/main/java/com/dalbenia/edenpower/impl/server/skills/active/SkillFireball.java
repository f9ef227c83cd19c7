/*
 * A small-fireball subclass used as a skill projectile. It does not burn, has no vanilla trail
 * particle, and flies without acceleration or drag. On the server it is discarded once
 * SpellProjectileRange reports its travelled distance exhausted, or after 200 ticks. An entity hit
 * plays a sound, deals SpellDamage and, if the hurt call returns true on a living target, applies
 * ignition. Block hits only notify the block, without calling the superclass handler. On the
 * client it skips movement physics, eases toward positions received through lerpTo over two ticks
 * and draws flame particles along each tick's path. Travelled distance and ignition ticks are
 * saved and restored with the entity.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.particle.MeteorStrikeParticles;
import com.dalbenia.edenpower.impl.server.active.SoundRegistry;
import com.dalbenia.edenpower.impl.spellport.ImportedDamage;
import com.dalbenia.edenpower.impl.spellport.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class SkillFireball extends SmallFireball {
    private static final double TRAIL_STEP = 0.25;
    private static final int MAX_TRAIL_STEPS = 6;
    private double travelled;
    private Vec3 pendingPosition;
    private int pendingSteps;
    /**
     * Ignition length in ticks: the seconds value returned, times 20.
     */
    private int ignitionTicks = FireballIgnitionState.defaultSeconds(1) * 20;

    public SkillFireball(EntityType<? extends SkillFireball> type, Level level) {
        super(type, level);
        // Zero acceleration stops the fireball base class from pushing it; it is reset again in
        // tick and after loading.
        accelerationPower = 0.0;
    }

    public SkillFireball(Level level, LivingEntity shooter, Vec3 from, Vec3 direction) {
        this(ModEntities.SKILL_FIREBALL.get(), level);
        setOwner(shooter);
        setPos(from.x, from.y, from.z);
        setDeltaMovement(SpellProjectileRange.velocity(direction));
        // Marks the velocity change so it is sent to clients.
        hasImpulse = true;
        setRot(shooter.getYRot(), shooter.getXRot());
    }

    public void setIgnitionTicks(int ignitionTicks) {
        // Clamped to 0 to 72000 ticks, one hour at 20 ticks per second.
        this.ignitionTicks = Math.clamp(ignitionTicks, 0, 72_000);
    }

    @Override
    protected boolean shouldBurn() {
        return false;
    }

    @Override
    public boolean displayFireAnimation() {
        return false;
    }

    @Override
    protected ParticleOptions getTrailParticle() {
        return null;
    }

    @Override
    protected float getInertia() {
        // An inertia of 1.0 leaves velocity undamped each tick; the liquid override below does the
        // same underwater.
        return 1.0F;
    }

    @Override
    protected float getLiquidInertia() {
        return 1.0F;
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        BlockPos position = result.getBlockPos();
        BlockState state = level().getBlockState(position);
        // Only the block's own projectile reaction runs; the superclass hit handler is not called.
        state.onProjectileHit(level(), state, result, this);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (level().isClientSide()) {
            return;
        }
        Entity target = result.getEntity();
        Entity owner = getOwner();
        // Only living targets with a known owner are filtered; a null owner or non-living target
        // always proceeds.
        if (target instanceof LivingEntity living
                && (owner != null && !ImportedDamage.canHit(owner, living))) {
            return;
        }
        Vec3 location = result.getLocation();
        level().playSound(null, location.x, location.y, location.z, (SoundEvent) SoundRegistry.FIREBALL_HIT.get(),
                SoundSource.PLAYERS, 2.0F, 1.0F);
        DamageSource source = damageSources().indirectMagic(this, owner);
        // Ignition follows only when hurt reports success and the target is living.
        if (SpellDamage.hurt(target, source, SpellDamage.damageOf(this))
                && target instanceof LivingEntity living) {
            FireballIgnition.apply(living, owner, ignitionTicks);
        }
    }

    @Override
    public void tick() {
        if (level().isClientSide) {
            // Clients run only baseTick, without superclass movement; position comes from lerpTo
            // targets instead.
            baseTick();
            if (pendingPosition != null && pendingSteps > 0) {
                // Fractions 1/2 then 1/1: from 0 toward 10 the entity sits at 5, then at 10.
                setPos(position().lerp(pendingPosition, 1.0 / pendingSteps--));
            }
            if (!isRemoved()) {
                emitTrail();
            }
            return;
        }
        // Checked before moving, so a reloaded projectile already over budget is discarded at
        // once.
        if (SpellProjectileRange.exhausted(travelled) || tickCount > 200) {
            discard();
            return;
        }
        Vec3 before = position();
        accelerationPower = 0.0;
        // The current velocity is normalized through velocity(), then limitStep receives it with
        // the distance so far.
        setDeltaMovement(SpellProjectileRange.limitStep(
            SpellProjectileRange.velocity(getDeltaMovement()), travelled));
        super.tick();
        // Measured from the actual position change, so movement cut short by a collision adds
        // less.
        travelled += before.distanceTo(position());
        if (SpellProjectileRange.exhausted(travelled)) {
            discard();
        }
    }

    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int interpolationSteps) {
        // Ignores the supplied rotation and step count; every update restarts a two-step ease.
        pendingPosition = new Vec3(x, y, z);
        pendingSteps = 2;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putDouble("SpellTravelled", travelled);
        tag.putInt("SpellIgnitionTicks", ignitionTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        accelerationPower = 0.0;
        // Loaded velocity is renormalized the same way as at spawn.
        setDeltaMovement(SpellProjectileRange.velocity(getDeltaMovement()));
        travelled = tag.getDouble("SpellTravelled");
        // Saves without this key keep the default ignition length.
        if (tag.contains("SpellIgnitionTicks")) {
            setIgnitionTicks(tag.getInt("SpellIgnitionTicks"));
        }
    }

    private void emitTrail() {
        Vec3 from = new Vec3(xo, yo, zo);
        Vec3 to = position();
        // Steps equal ceil(distance / 0.25), clamped to between 1 and 6: a 1-block move gives 4
        // samples, and a 3-block move gives 12, capped at 6.
        int steps = (int) Math.min(MAX_TRAIL_STEPS,
            Math.max(1.0, Math.ceil(from.distanceTo(to) / TRAIL_STEP)));
        RandomSource random = level().getRandom();
        for (int i = 0; i < steps; i++) {
            // Samples at (i+1)/steps, so the last lands on the current position and none at the
            // previous one.
            Vec3 sample = from.lerp(to, (i + 1.0) / steps);
            // Each particle is jittered by up to 0.1 per axis, raised to mid-height and given a
            // small upward speed.
            level().addParticle((ParticleOptions) MeteorStrikeParticles.FIREBALL_FLAME.get(),
                sample.x + random.nextFloat() * 0.2 - 0.1,
                sample.y + getBbHeight() * 0.5 + random.nextFloat() * 0.2 - 0.1,
                sample.z + random.nextFloat() * 0.2 - 0.1, 0.0, 0.014, 0.0);
        }
    }
}
