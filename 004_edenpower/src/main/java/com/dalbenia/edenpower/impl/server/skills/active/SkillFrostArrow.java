/*
 * A straight-flying projectile that the server moves by hand and that the client only smooths
 * toward positions the server sends. Each server tick, the arrow first checks whether it should
 * still exist. It then shortens its velocity through SpellProjectileRange, tests the move vector
 * for a hit and either moves forward or resolves the impact. Hitting an eligible entity deals
 * magic damage credited to the caster, plays a sound and a particle burst, and applies a slow if
 * damage landed. Damage, slow strength, slow duration and distance travelled are kept in save
 * data.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.combat.targeting.ActiveSkillTargetingHelper;
import com.dalbenia.edenpower.impl.combat.targeting.SpellTargets;
import com.dalbenia.edenpower.impl.compat.SpellRaycast;
import com.dalbenia.edenpower.impl.particle.FrostArrowParticles;
import com.dalbenia.edenpower.impl.server.active.SoundRegistry;
import com.dalbenia.edenpower.impl.spellport.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/** Ice arrow projectile. */
public final class SkillFrostArrow extends Projectile implements ItemSupplier {
    /**
     * Blocks per tick: the constructor normalizes the direction before scaling, so the launch
     * velocity always has length 1.5.
     */
    private static final double SPEED = 1.5;
    private static final ItemStack APPEARANCE = new ItemStack(Items.PRISMARINE_CRYSTALS);

    /**
     * Total path length moved on the server so far, compared with SpellProjectileRange each tick
     * to end the flight.
     */
    private double travelled;
    private float damage;
    private float slowEffect;
    private int slowTicks;
    /**
     * Client-only interpolation target and the number of ticks left to reach it, both set by
     * lerpTo.
     */
    private Vec3 pendingPosition;
    private int pendingSteps;

    public SkillFrostArrow(EntityType<? extends SkillFrostArrow> type, Level level) {
        super(type, level);
        // Gravity is off, so the velocity changes only through SpellProjectileRange.limitStep.
        setNoGravity(true);
    }

    public SkillFrostArrow(
            ServerPlayer caster,
            Vec3 origin,
            Vec3 direction,
            float damage,
            float slowEffect,
            int slowTicks
    ) {
        this(ModEntities.SKILL_FROST_ARROW.get(), caster.level());
        setOwner(caster);
        setPos(origin);
        // Sets the previous-tick position to the spawn point, so the first rendered frame starts
        // at the origin.
        setOldPosAndRot();
        setDeltaMovement(direction.normalize().scale(SPEED));
        // Marks the velocity as changed, so the new motion is sent to clients.
        hasImpulse = true;
        this.damage = damage;
        this.slowEffect = slowEffect;
        this.slowTicks = slowTicks;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public ItemStack getItem() {
        return APPEARANCE;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            // Covers 1/pendingSteps of the remaining gap, then decrements. With 2 steps, the first
            // tick moves halfway and the second lands exactly on the target.
            if (pendingPosition != null && pendingSteps > 0) {
                setPos(position().lerp(pendingPosition, 1D / pendingSteps--));
            }
            return;
        }

        // Removes the arrow if the owner is no longer a living ServerPlayer in this level, if its
        // chunk is unloaded, if its range is used up, or if it is older than 100 ticks.
        if (!(getOwner() instanceof ServerPlayer caster)
                || !caster.isAlive()
                || caster.level() != level()
                || !level().hasChunkAt(blockPosition())
                || SpellProjectileRange.exhausted(travelled)
                || tickCount > 100) {
            discard();
            return;
        }

        // The trimmed step is written back as velocity, so the hit test and the move below both
        // use the same vector.
        Vec3 step = SpellProjectileRange.limitStep(getDeltaMovement(), travelled);
        setDeltaMovement(step);
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        // A cancelled impact event returns true, which lets the arrow keep flying through the hit.
        if (hit.getType() != HitResult.Type.MISS && !EventHooks.onProjectileImpact(this, hit)) {
            // Snaps to the world impact point before onHit. The return skips the travel update
            // because onHit discards the arrow on the server.
            setPos(SpellRaycast.worldLocation(level(), hit));
            onHit(hit);
            return;
        }
        setPos(position().add(step));
        travelled += step.length();
        // Checked again after moving, so the arrow does not live one extra tick past its range.
        if (SpellProjectileRange.exhausted(travelled)) discard();
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Adds the caster's target eligibility to the vanilla projectile checks, for every
        // candidate in the move-vector test.
        return super.canHitEntity(entity)
                && ActiveSkillTargetingHelper.isCasterableTarget(getOwner(), entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        // Hit effects need a live player owner and run only on the server.
        if (!(getOwner() instanceof ServerPlayer caster) || level().isClientSide()) return;
        Entity target = hit.getEntity();
        Vec3 point = hit.getLocation();
        level().playSound(
                null,
                point.x,
                point.y,
                point.z,
                SoundRegistry.FROST_ARROW_HIT.get(),
                SoundSource.PLAYERS,
                2F,
                1F
        );
        if (level() instanceof ServerLevel server) {
            FrostArrowParticles.burst(server, target, point);
        }
        SpellDamage.Source source = new SpellDamage.Source(
                damageSources().magic().typeHolder(),
                this,
                caster,
                SpellDamage.credit(caster, "frost_arrow")
        );
        // Skips zero, negative, NaN or infinite damage. Loading does not clamp damage, so this
        // guard is the only filter.
        if (damage > 0 && Float.isFinite(damage)) SpellDamage.hurt(target, source, damage);
        LivingEntity living = SpellTargets.living(target);
        // The slow depends on source.dealtDamage, which is read only after hurt has run. A hit
        // that deals no damage therefore applies no slow.
        if (source.dealtDamage
                && slowTicks > 0
                && living != null
                && living.isAlive()) {
            FrostArrowSlowTracker.apply(living, slowEffect, slowTicks);
        }
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        // Any hit, on a block or an entity, removes the arrow on the server.
        if (level() instanceof ServerLevel) discard();
    }

    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        // Ignores the server's step count and rotation, and always interpolates over two client
        // ticks.
        pendingPosition = new Vec3(x, y, z);
        pendingSteps = 2;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putDouble("SpellTravelled", travelled);
        tag.putFloat("SpellDamage", damage);
        tag.putFloat("SlowEffect", slowEffect);
        tag.putInt("SlowTicks", slowTicks);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        travelled = tag.getDouble("SpellTravelled");
        damage = tag.getFloat("SpellDamage");
        slowEffect = tag.getFloat("SlowEffect");
        // A negative slow duration from save data becomes 0, which disables the slow in
        // onHitEntity.
        slowTicks = Math.max(0, tag.getInt("SlowTicks"));
    }
}
