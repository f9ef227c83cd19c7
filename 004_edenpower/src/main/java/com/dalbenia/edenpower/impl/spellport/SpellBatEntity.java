/*
 * Drives a summoned bat that hovers beside its caster, then strikes one enemy several times from
 * spread directions before vanishing. tick runs the base entity logic, and only on the server it
 * enforces a lifetime cap and calls serverTick. serverTick re-resolves owner and target each tick
 * from cached references or stored UUIDs, retargets if the target died mid-assault, and dispatches
 * on the phase. The phase methods share phase, phaseTick, strikeIndex, anchor and dashFrom: SPAWN
 * leads to WINDUP, then DASH, then RECOVER, which either loops to another strike or ends the bat.
 * Only the owner, target, damage and strike counters are written to save data.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.codex.server.CodexPerkEffects;
import com.dalbenia.edenpower.impl.combat.targeting.SpellTargets;
import com.dalbenia.edenpower.impl.server.skills.active.SpellDamage;
import com.dalbenia.edenpower.impl.util.ActiveSkillAudio;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Hex Bat — a charmed bat that chain-flashes around one enemy: a teleport-like snap to a fresh spot around the
 * target, a short windup, a dash strike, then a brief recovery beside the target before flashing to the next
 * spot. The last strike deals 1.5x the bite damage.
 */
public class SpellBatEntity extends Entity implements SpellConstruct {
    /**
     * Held only for the SpellConstruct accessors near the end of the file; nothing in this class
     * reads it.
     */
    private SpellDamage.CastCredit castCredit;

    public static final double RETARGET_RADIUS = 5.0;
    public static final int ASSAULT_TICKS = 60;
    private static final int SPAWN_TICKS = 10;
    private static final int WINDUP_TICKS = 2;
    private static final int DASH_TICKS = 2;
    private static final int RECOVER_MIN_TICKS = 1;
    /**
     * 60 + 80 = 140 ticks; tick discards the bat once tickCount exceeds this, whatever phase it is
     * in.
     */
    private static final int MAX_LIFETIME = ASSAULT_TICKS + 80;
    /**
     * Spawn offsets in blocks from the owner's eye position: forward along the horizontal look,
     * up, and to the side.
     */
    private static final double SPAWN_FORWARD = 1.6;
    private static final double SPAWN_RISE = 0.55;
    private static final double SPAWN_SIDE = 0.4;
    // The model's centre sits this far above `getY()`; spawn heights are lowered by it so the
    // model centre — not the hidden origin — lands at the intended point.
    private static final double MODEL_CENTER_LIFT = 0.32;
    /**
     * Ranges for each strike anchor: horizontal distance from the target, and height relative to
     * the target's body centre.
     */
    private static final double STRIKE_RADIUS_MIN = 1.0;
    private static final double STRIKE_RADIUS_MAX = 1.8;
    private static final double STRIKE_HEIGHT_MIN = -0.1;
    private static final double STRIKE_HEIGHT_MAX = 1.2;
    /**
     * Kept by a bat built with the type-only constructor unless save data supplies a Damage value.
     */
    private static final float FALLBACK_DAMAGE = 1.0f;
    private static final float FINAL_STRIKE_DAMAGE_MULTIPLIER = 1.5f;

    private UUID ownerUUID;
    private UUID targetUUID;
    private Entity cachedOwner;
    private Entity cachedTarget;

    private enum Phase { SPAWN, WINDUP, DASH, RECOVER }

    /**
     * The phase is not saved, so a bat read from save data starts again in SPAWN with its loaded
     * strikeIndex.
     */
    private Phase phase = Phase.SPAWN;
    /**
     * Reset to 0 on each phase change and incremented before dispatch, so the first tick spent in
     * a phase sees 1.
     */
    private int phaseTick;
    private int strikeTotal = 1;
    private int strikeIndex;
    private int recoverTicks = 1;
    /**
     * Random rotation of the strike ring, so the first strike's direction differs from cast to
     * cast.
     */
    private double strikeAngleBase;
    private float damage = FALLBACK_DAMAGE;
    // Per-strike anchor — refreshed when a new strike begins.
    private Vec3 anchor = Vec3.ZERO;
    // Position the dash lerps from (set when the windup ends).
    private Vec3 dashFrom = Vec3.ZERO;

    /**
     * Physics and gravity are off because the bat is positioned only by direct setPos calls each
     * tick.
     */
    public SpellBatEntity(net.minecraft.world.entity.EntityType<? extends SpellBatEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * A null target is allowed: the bat then faces its owner and ends on its first SPAWN tick,
     * since there is no dead target to retarget from.
     */
    public SpellBatEntity(Level level, LivingEntity owner, LivingEntity target, int spellLevel, float baseDamage) {
        this(ModEntities.SPELL_BAT.get(), level);
        this.ownerUUID = owner.getUUID();
        this.cachedOwner = owner;
        if (target != null) {
            this.targetUUID = target.getUUID();
            this.cachedTarget = target;
        }
        this.damage = Math.max(0.0f, baseDamage);
        this.strikeTotal = strikesForLevel(spellLevel);
        // Must follow the strikeTotal assignment, because the recovery length is derived from the
        // strike count.
        this.recoverTicks = recoverForStrike();
        this.strikeAngleBase = this.random.nextDouble() * Math.PI * 2;
        Vec3 spawn = spawnPosition(owner);
        this.snapTo(spawn);
        // Copies the snapped position into the previous-position fields, so the first rendered
        // frame does not interpolate from the origin.
        this.setOldPosAndRot();
        this.faceTowards(target != null ? target.getEyePosition() : owner.getEyePosition());
    }

    /**
     * Returns whatever the BAT spec's clampLevel gives; recoverForStrike and strikeAnchor treat
     * values below 1 as 1.
     */
    public static int strikesForLevel(int level) {
        return ImportedSkillSpec.BAT.clampLevel(level);
    }

    @Override
    public void tick() {
        super.tick();
        // Motion is zeroed on both sides so the bat never drifts between snaps; clients only run
        // this part and get positions through lerpTo.
        this.setDeltaMovement(Vec3.ZERO);
        if (this.level().isClientSide()) return;
        if (this.tickCount > MAX_LIFETIME) {
            this.discard();
            return;
        }
        serverTick();
    }

    private void serverTick() {
        LivingEntity owner = resolveOwner();
        // A lost owner discards the bat without the closing particle flash.
        if (owner == null) { this.discard(); return; }
        LivingEntity target = resolveTarget();
        // Target died mid-assault — chase the nearest enemy around it, unless the last strike has already landed.
        if (target == null && cachedTarget instanceof LivingEntity lt
                && (!lt.isAlive() && (phase != Phase.RECOVER || strikeIndex + 1 < strikeTotal))) {
            target = findNextTarget(owner, lt);
        }

        phaseTick++;
        switch (phase) {
            case SPAWN -> tickSpawn(target);
            case WINDUP -> tickWindup(target);
            case DASH -> tickDash(owner, target);
            case RECOVER -> tickRecover(target);
            // Every Phase value has its own case above, so this branch runs only if a phase is
            // added without one.
            default -> finish();
        }
    }

    private static double retargetDistance(LivingEntity target, Vec3 center) {
        // Squared distances; multipart entities are measured through the SpellTargets helper
        // instead of from their origin.
        return target.isMultipartEntity() ? SpellTargets.distanceToSqr(target, center) : target.distanceToSqr(center);
    }

    // Nearest valid enemy within RETARGET_RADIUS of the fallen target, or null when there is none.
    private LivingEntity findNextTarget(LivingEntity owner, LivingEntity previous) {
        Vec3 center = previous.position();
        // The box query is inflated by the radius and then filtered by squared distance (25),
        // which makes the search a sphere. The fallen target, enemies canHit rejects and
        // perk-excluded ones are dropped, and the closest one wins. Storing its UUID and reference
        // makes later resolveTarget calls return it.
        LivingEntity next = SpellTargets.query(this.level(), previous.getBoundingBox().inflate(RETARGET_RADIUS),
                        candidate -> candidate != previous && ImportedDamage.canHit(owner, candidate)
                                && !CodexPerkEffects.excludesAutomaticTarget(owner, candidate)
                                && retargetDistance(candidate, center) <= RETARGET_RADIUS * RETARGET_RADIUS)
                .stream()
                .min(Comparator.comparingDouble(candidate -> retargetDistance(candidate, center)))
                .orElse(null);
        if (next != null) {
            targetUUID = next.getUUID();
            cachedTarget = next;
        }
        return next;
    }

    private void tickSpawn(LivingEntity target) {
        if (target == null) { finish(); return; }
        faceTowards(target.getEyePosition());
        // The bat hovers at its spawn point, facing the target, for 10 ticks before the first
        // strike.
        if (phaseTick >= SPAWN_TICKS) beginStrike(target);
    }

    private void tickWindup(LivingEntity target) {
        // Pins the bat to the anchor on every windup tick, including the tick it ends on.
        snapTo(anchor);
        if (target == null) { finish(); return; }
        faceTowards(target.getEyePosition());
        if (phaseTick >= WINDUP_TICKS) {
            // The dash starts from the anchor chosen for this strike.
            dashFrom = anchor;
            phase = Phase.DASH;
            phaseTick = 0;
        }
    }

    private void tickDash(LivingEntity owner, LivingEntity target) {
        if (target == null) { finish(); return; }
        Vec3 hit = target.getBoundingBox().getCenter();
        // Lerp from the flash anchor to the live target so a moving foe can't dodge the dash.
        float t = Mth.clamp((float) phaseTick / DASH_TICKS, 0.0f, 1.0f);
        snapTo(dashFrom.lerp(hit, t));
        faceTowards(hit);
        if (phaseTick >= DASH_TICKS) {
            bite(owner, target, hit);
            // Recomputed here because strikeTotal can change after construction when save data is
            // read.
            recoverTicks = recoverForStrike();
            phase = Phase.RECOVER;
            phaseTick = 0;
        }
    }

    // Recover phase: the bat rests half a block past the target's centre, on the side away from its anchor,
    // facing the target; then it flashes on to the next strike or finishes.
    private void tickRecover(LivingEntity target) {
        if (target == null) { finish(); return; }
        Vec3 look = target.getBoundingBox().getCenter();
        Vec3 away = look.subtract(anchor);
        // When the anchor sits within 0.01 blocks of the centre (squared length under 1.0E-4), the
        // bat stays at the centre rather than normalizing a near-zero vector.
        Vec3 eye = away.lengthSqr() > 1.0E-4 ? look.add(away.normalize().scale(0.5)) : look;
        snapTo(eye);
        faceTowards(look);
        if (phaseTick >= recoverTicks) {
            // strikeIndex is advanced before the check, so strikeTotal 3 gives strikes at indices
            // 0, 1 and 2, then finish.
            strikeIndex++;
            if (strikeIndex < strikeTotal && target.isAlive()) beginStrike(target);
            else finish();
        }
    }

    // Splits a 50-tick cycle across the strikes; recovery gets what windup and dash leave over.
    private int recoverForStrike() {
        int total = Math.max(1, strikeTotal);
        // Integer division. strikeTotal 3 gives cycle 16 and recovery 16 - 2 - 2 = 12. strikeTotal
        // 20 gives cycle 2, which goes negative and is raised to 1. A total of 0 is treated as 1:
        // cycle 50, recovery 46.
        int cycle = 50 / total;
        return Math.max(RECOVER_MIN_TICKS, cycle - WINDUP_TICKS - DASH_TICKS);
    }

    private void beginStrike(LivingEntity target) {
        // Only the first flash plays the teleport sound.
        if (strikeIndex == 0) flashAt(this.position());
        else flashSilently(this.position());
        // The anchor must be set before snapping and particles, since the windup re-pins to it and
        // the dash starts from it.
        anchor = strikeAnchor(target);
        snapTo(anchor);
        spawnFlashParticles(anchor);
        faceTowards(target.getEyePosition());
        phase = Phase.WINDUP;
        phaseTick = 0;
    }

    private void bite(LivingEntity owner, LivingEntity target, Vec3 at) {
        // Strikes after a retarget still count toward the index. Base damage 4 with 3 strikes
        // gives 4, 4, then 6 on the last.
        boolean finalStrike = strikeIndex >= strikeTotal - 1;
        float strikeDamage = finalStrike ? damage * FINAL_STRIKE_DAMAGE_MULTIPLIER : damage;
        // Magic source credited to the caster, dealt without hurt cooldown so every strike lands.
        ImportedDamage.hurtWithoutCooldown(target,
                ImportedDamage.source(target.damageSources().magic().typeHolder(), this, owner),
                strikeDamage);
        spawnHitParticles(at);
        // After the dash the bat stands at the target's centre, so the sounds play at the point of
        // impact.
        Vec3 b = this.position();
        // Hit → hurt; the final strike also → crit layered on top.
        this.level().playSound(null, b.x, b.y, b.z, ActiveSkillAudio.BAT_HURT.get(),
                net.minecraft.sounds.SoundSource.PLAYERS, 2.0f, HIT_SOUND_PITCH);
        if (finalStrike) {
            this.level().playSound(null, b.x, b.y, b.z, ModSounds.BAT_CRIT.get(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 2.0f, CRIT_SOUND_PITCH);
        }
    }

    private void finish() {
        // Every normal ending leaves portal particles at the bat's last position without a sound.
        flashSilently(this.position());
        this.discard();
    }

    private void snapTo(Vec3 pos) {
        this.setPos(pos.x, pos.y, pos.z);
        this.setDeltaMovement(Vec3.ZERO);
    }

    private void faceTowards(Vec3 target) {
        Vec3 delta = target.subtract(this.position());
        double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // atan2(dz, dx) in degrees minus 90 matches the game's yaw, where 0 faces +Z: a target
        // straight along +Z gives 90 - 90 = 0. Pitch is negated, so a target above gives a
        // negative, upward pitch.
        float yaw = (float) (Mth.atan2(delta.z, delta.x) * (180.0 / Math.PI)) - 90.0f;
        float pitch = (float) -(Mth.atan2(delta.y, horizontal) * (180.0 / Math.PI));
        this.setYRot(yaw);
        this.setXRot(pitch);
    }

    private static Vec3 spawnPosition(LivingEntity owner) {
        Vec3 forward = horizontalForward(owner);
        // Forward rotated a quarter turn in the horizontal plane; forward (0, 0, 1) gives side
        // (-1, 0, 0).
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 eyes = owner.getEyePosition();
        Vec3 bodyCenter = new Vec3(eyes.x + forward.x * SPAWN_FORWARD + side.x * SPAWN_SIDE,
                eyes.y + SPAWN_RISE,
                eyes.z + forward.z * SPAWN_FORWARD + side.z * SPAWN_SIDE);
        return bodyCenter.add(0, -MODEL_CENTER_LIFT, 0);
    }

    // Next strike anchor: a point around the target, with the strikes of one assault spread evenly
    // around a full ring so successive strikes come from different directions. Radius and height
    // vary at random within their ranges.
    private Vec3 strikeAnchor(LivingEntity target) {
        int total = Math.max(1, strikeTotal);
        // Even-spaced directions around the circle so consecutive strikes are maximally separated.
        double sector = (Math.PI * 2) / total;
        // Each strike gets a window of 0.9 of its sector, centred on its slot. With 4 strikes the
        // sector is 90 degrees, and strike 1 lands within 40.5 degrees of base + 90, so
        // neighbouring windows never overlap.
        double angle = strikeAngleBase + sector * strikeIndex + (this.random.nextDouble() - 0.5) * sector * 0.9;
        double radius = STRIKE_RADIUS_MIN + this.random.nextDouble() * (STRIKE_RADIUS_MAX - STRIKE_RADIUS_MIN);
        double height = STRIKE_HEIGHT_MIN + this.random.nextDouble() * (STRIKE_HEIGHT_MAX - STRIKE_HEIGHT_MIN);
        // Anchor around the target's body center, not its feet.
        double bodyY = target.getY() + target.getBbHeight() * 0.5;
        return new Vec3(target.getX() + Math.cos(angle) * radius,
                bodyY + height,
                target.getZ() + Math.sin(angle) * radius);
    }

    private static Vec3 horizontalForward(LivingEntity entity) {
        Vec3 look = entity.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
        // Looking almost straight up or down leaves almost no horizontal component, so +Z is used
        // instead of normalizing it.
        if (horizontal.lengthSqr() < 1.0E-4) return new Vec3(0.0, 0.0, 1.0);
        return horizontal.normalize();
    }

    private LivingEntity resolveOwner() {
        // A cached owner is used only while alive, not removed and in this level. Otherwise the
        // UUID is looked up in the bat's own server level, and null is returned if nothing alive
        // is found.
        if (cachedOwner instanceof LivingEntity living && living.isAlive() && !living.isRemoved()
                && living.level() == this.level()) return living;
        if (ownerUUID != null && this.level() instanceof ServerLevel serverLevel) {
            Entity found = serverLevel.getEntity(ownerUUID);
            if (found instanceof LivingEntity living && living.isAlive() && !living.isRemoved()) {
                cachedOwner = living;
                return living;
            }
        }
        return null;
    }

    private LivingEntity resolveTarget() {
        // Same rules as resolveOwner. A null result lets serverTick attempt a retarget, and
        // otherwise makes the current phase finish.
        if (cachedTarget instanceof LivingEntity living && living.isAlive() && !living.isRemoved()
                && living.level() == this.level()) return living;
        if (targetUUID != null && this.level() instanceof ServerLevel serverLevel) {
            Entity found = serverLevel.getEntity(targetUUID);
            if (found instanceof LivingEntity living && living.isAlive() && !living.isRemoved()) {
                cachedTarget = living;
                return living;
            }
        }
        return null;
    }

    private void flashAt(Vec3 at) {
        spawnFlashParticles(at);
        this.level().playSound(null, at.x, at.y, at.z,
                ActiveSkillAudio.ENDERMAN_TELEPORT.get(), SoundSource.PLAYERS, 2.0f, FLASH_SOUND_PITCH);
    }

    private void flashSilently(Vec3 at) {
        spawnFlashParticles(at);
    }

    private static final int FLASH_PARTICLES = 16;
    private static final float FLASH_SOUND_PITCH = 1.9f;
    private static final float HIT_SOUND_PITCH = 1.4f;
    private static final float CRIT_SOUND_PITCH = 1.0f;

    private void spawnFlashParticles(Vec3 at) {
        if (this.level() instanceof ServerLevel serverLevel) {
            // 16 portal particles spread 0.25 blocks on each axis with speed 0.35, sent from the
            // server to nearby clients.
            serverLevel.sendParticles(ParticleTypes.PORTAL,
                    at.x, at.y, at.z, FLASH_PARTICLES, 0.25, 0.25, 0.25, 0.35);
        }
    }

    private void spawnHitParticles(Vec3 at) {
        if (this.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.CRIT,
                    at.x, at.y, at.z, 12, 0.25, 0.25, 0.25, 0.15);
        }
    }

    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int step) {
        this.setPos(x, y, z);
        this.setRot(yaw, pitch);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean shouldShowName() {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    @Override
    public SpellDamage.CastCredit castCredit() { return castCredit; }

    @Override
    public void setCastCredit(SpellDamage.CastCredit credit) { this.castCredit = credit; }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
        // Missing keys keep their current values, and StrikeTotal is floored at 1. Cached entities
        // are empty after a load, so owner and target are found again by UUID.
        if (compound.hasUUID("Owner")) ownerUUID = compound.getUUID("Owner");
        if (compound.hasUUID("Target")) targetUUID = compound.getUUID("Target");
        if (compound.contains("Damage")) damage = compound.getFloat("Damage");
        if (compound.contains("StrikeIndex")) strikeIndex = compound.getInt("StrikeIndex");
        if (compound.contains("StrikeTotal")) strikeTotal = Math.max(1, compound.getInt("StrikeTotal"));
        // recoverTicks is not saved, so it is rebuilt from the loaded strikeTotal.
        recoverTicks = recoverForStrike();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        // Owner and target are written only when known, because putUUID cannot store null.
        if (ownerUUID != null) compound.putUUID("Owner", ownerUUID);
        if (targetUUID != null) compound.putUUID("Target", targetUUID);
        compound.putFloat("Damage", damage);
        compound.putInt("StrikeIndex", strikeIndex);
        compound.putInt("StrikeTotal", strikeTotal);
    }
}
