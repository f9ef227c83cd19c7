/*
 * Drives one spell blade through three phases: it hovers beside its owner, flies at the target and
 * hits it, then fades out. Spawning places it in a golden-angle slot around the owner's eyes. It
 * hovers for a staggered number of ticks while facing the target. It then flies at a fixed speed,
 * weaving sideways and vertically under a per-tick turn cap, and on contact deals blade damage and
 * plays a hit sound. Losing the target, running out of flight time or hitting ends in FADE, which
 * counts a synced tick value up to FADE_TICKS and then discards the entity. Clients only
 * interpolate server positions, advance a visual fade timeline from the synced counter and record
 * a short trail for rendering.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.server.skills.active.SpellDamage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SwordRushEntity extends Entity implements SpellConstruct {

    /**
     * Caller-supplied credit for the SpellConstruct interface. It is not written by
     * addAdditionalSaveData, so a reloaded blade has none until it is set again.
     */
    private SpellDamage.CastCredit castCredit;

    @Override
    public SpellDamage.CastCredit castCredit() { return this.castCredit; }

    @Override
    public void setCastCredit(SpellDamage.CastCredit c) { this.castCredit = c; }

    /* Constants. */

    public static final int FADE_TICKS = 12;
    /**
     * Hover length is compared against tickCount, so it counts from spawn; each later blade adds
     * LAUNCH_STAGGER_TICKS, e.g. index 3 launches at tick 6 + 3*2 = 12.
     */
    private static final int HOVER_BASE_TICKS = 6;
    private static final int LAUNCH_STAGGER_TICKS = 2;
    /**
     * Blocks moved per flight tick; with the MAX_FLIGHT_TICKS cap a blade covers roughly 104
     * blocks before giving up.
     */
    private static final double FLIGHT_SPEED = 1.15;
    /**
     * weavePhase gains 2π/16 each tick, so the horizontal sway repeats every 16 ticks; the
     * vertical sway, scaled by WEAVE_VERTICAL_RATIO, repeats about every 18.8 ticks.
     */
    private static final int WEAVE_PERIOD_TICKS = 16;
    private static final double WEAVE_MAX_DEG = 60.0;
    private static final double WEAVE_VERTICAL_DEG = 50.0;
    private static final double WEAVE_VERTICAL_RATIO = 0.85;
    private static final double WEAVE_FADE_DIST = 8.0;
    /**
     * Largest angle the heading may change in one tick, applied by turnTowards.
     */
    private static final double MAX_TURN_DEG = 28.0;
    /**
     * Hit distance is measured to the target's bounding-box center, both before and after each
     * move.
     */
    private static final double HIT_RADIUS = 1.6;
    private static final int MAX_FLIGHT_TICKS = 90;
    /**
     * Hard cap on tickCount across all phases, checked before the phase switch.
     */
    private static final int MAX_LIFETIME = 260;
    private static final int TRAIL_MAX = 8;
    /**
     * Equals 0.09 squared, so trail points closer than 0.09 blocks to the newest one are dropped.
     */
    private static final double TRAIL_MIN_STEP_SQR = 0.0081;
    private static final double HOVER_RADIUS = 1.5;
    /**
     * Golden angle in radians (about 137.5°), used to spread successive hover slots around the
     * owner.
     */
    private static final double GOLDEN_ANGLE = 2.399963229728653;

    private static final ResourceKey<DamageType> BLADE_DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("eden_power", "refracted_blades"));

    /**
     * Synced fade counter: 0 while hovering or flying; beginFade sets it to 1 and tickFade raises
     * it each server tick.
     */
    private static final EntityDataAccessor<Integer> DATA_FADE =
            SynchedEntityData.defineId(SwordRushEntity.class, EntityDataSerializers.INT);

    /* State. */

    private enum Phase { HOVER, FLY, FADE }

    /**
     * UUIDs are the saved identity; the cached references below are rebuilt from them on demand by
     * resolveTarget and impact.
     */
    private UUID ownerUUID;
    private UUID targetUUID;
    private Entity cachedOwner;
    private Entity cachedTarget;

    private int bladeIndex;
    /**
     * Never below 1, because the constructor and the save reader clamp it; it feeds the finisher
     * test and the hover height.
     */
    private int bladeTotal = 1;
    private int hoverTicks = HOVER_BASE_TICKS;
    private float damage = 1.0F;

    private Phase phase = Phase.HOVER;
    private Vec3 direction = new Vec3(0, 0, 1);
    private double weaveSign = 1.0;
    private double weavePhase;
    private int flightTick;

    /**
     * Client-only ring of past positions, newest first, capped at TRAIL_MAX.
     */
    private final Deque<Vec3> trail = new ArrayDeque<>();

    /**
     * Remaining client interpolation steps toward the pending pose set by lerpTo.
     */
    private int pendingSteps;
    /**
     * Fed the synced fade ticks every client tick so fadeProgress can sample a smooth value
     * between ticks.
     */
    private final SpellVisualTimeline visualFade = new SpellVisualTimeline();
    private double pendingX;
    private double pendingY;
    private double pendingZ;
    private float pendingYaw;
    private float pendingPitch;

    /* Construction. */

    public SwordRushEntity(EntityType<? extends SwordRushEntity> type, Level level) {
        super(type, level);
        // Motion is applied by setting positions directly, so physics and gravity are switched
        // off.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public SwordRushEntity(Level level, LivingEntity owner, LivingEntity target,
                           int spellLevel, float damage, int bladeIndex, int bladeTotal) {
        this(ModEntities.SWORD_RUSH.get(), level);
        this.ownerUUID = owner.getUUID();
        this.cachedOwner = owner;
        if (target != null) {
            this.targetUUID = target.getUUID();
            this.cachedTarget = target;
        }
        // Negative index or total values are clamped so the hover-slot and stagger math stay in
        // range.
        this.bladeIndex = Math.max(0, bladeIndex);
        this.bladeTotal = Math.max(1, bladeTotal);
        this.damage = Math.max(0.0F, damage);
        this.hoverTicks = HOVER_BASE_TICKS + (this.bladeIndex * LAUNCH_STAGGER_TICKS);

        Vec3 spawn = hoverPosition(owner, this.bladeIndex, this.bladeTotal);
        this.snapTo(spawn);
        Vec3 face = target != null ? target.getBoundingBox().getCenter() : owner.getEyePosition();
        this.faceTowards(face);
        // Old position equals the spawn slot, so the first rendered frame does not interpolate
        // from the origin.
        this.setOldPosAndRot();
    }

    public static int bladeCountForLevel(int spellLevel) {
        return ImportedSkillSpec.BLADES.bladeCount(spellLevel);
    }

    /* Tick logic. */

    @Override
    public void tick() {
        super.tick();

        // Clients never run the phase logic; they only smooth positions, advance visuals and
        // record the trail.
        if (this.level().isClientSide()) {
            applyPendingPosition();
            this.visualFade.accept(getFadeTicks());
            this.visualFade.tick();
            recordTrail();
            return;
        }

        // Discards regardless of phase, so a blade can never linger past 260 ticks.
        if (this.tickCount > MAX_LIFETIME) {
            this.discard();
            return;
        }

        switch (this.phase) {
            case HOVER -> tickHover();
            case FLY -> tickFly();
            case FADE -> tickFade();
            default -> { }
        }
    }

    /**
     * Keeps the blade aimed at the target while waiting; if the target disappears the blade fades
     * without flying.
     */
    private void tickHover() {
        LivingEntity target = resolveTarget();
        if (target == null) {
            beginFade();
            return;
        }

        faceTowards(target.getBoundingBox().getCenter());

        if (this.tickCount >= this.hoverTicks) {
            beginFlight(target);
        }
    }

    /**
     * Distance is checked both before and after moving, so a blade already inside the radius hits
     * at once and one that enters it this tick hits the same tick.
     */
    private void tickFly() {
        LivingEntity target = resolveTarget();
        if (target == null) {
            beginFade();
            return;
        }

        Vec3 targetCenter = target.getBoundingBox().getCenter();
        double currentDist = this.position().distanceTo(targetCenter);

        if (currentDist <= HIT_RADIUS) {
            impact(target, targetCenter);
            return;
        }

        this.flightTick++;
        steer(targetCenter, currentDist);
        Vec3 newPos = this.position().add(this.direction.scale(FLIGHT_SPEED));
        snapTo(newPos);
        faceTowards(this.position().add(this.direction));

        if (this.position().distanceTo(targetCenter) <= HIT_RADIUS) {
            impact(target, targetCenter);
            return;
        }
        // After more than 90 flight ticks without contact the blade fades instead of continuing
        // the chase.
        if (this.flightTick > MAX_FLIGHT_TICKS) {
            beginFade();
        }
    }

    /**
     * Fading starts at 1 from beginFade, so the blade is discarded once this tick lifts the
     * counter to 12.
     */
    private void tickFade() {
        setFadeTicks(getFadeTicks() + 1);
        if (getFadeTicks() >= FADE_TICKS) {
            this.discard();
        }
    }

    /* Flight control. */

    private void beginFlight(LivingEntity target) {
        this.phase = Phase.FLY;
        this.flightTick = 0;
        // Random sign and start phase keep blades of the same cast from weaving in lockstep.
        this.weaveSign = this.random.nextBoolean() ? 1.0 : -1.0;
        this.weavePhase = this.random.nextDouble() * Math.PI * 2.0;
        Vec3 toward = target.getBoundingBox().getCenter().subtract(this.position());
        // A target center almost on the blade falls back to +Z to avoid normalizing a zero vector.
        this.direction = toward.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : toward.normalize();
    }

    /**
     * Computes a weaving heading around the straight line to the target, then limits how far the
     * current direction may turn toward it.
     */
    private void steer(Vec3 targetCenter, double distance) {
        Vec3 toTarget = targetCenter.subtract(this.position());
        double length = toTarget.length();
        Vec3 forward = length < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : toTarget.scale(1.0 / length);

        // The weave amplitude eases out to zero as the blade closes in on the
        // hit radius, and is at full strength further away.
        double t = Mth.clamp((distance - HIT_RADIUS) / 6.4, 0.0, 1.0);
        // Smoothstep of t: at distance 4.8, t = (4.8 - 1.6) / 6.4 = 0.5, which stays 0.5; at 8.0
        // or more the weave is at full strength.
        t = t * t * (3.0 - 2.0 * t);

        this.weavePhase += (Math.PI * 2.0) / WEAVE_PERIOD_TICKS;
        // The cross with world-up fails when flying straight up or down, so the X axis is tried
        // next and a fixed axis is the last resort.
        Vec3 horizontalAxis = forward.cross(new Vec3(0, 1, 0));
        if (horizontalAxis.lengthSqr() < 1.0e-6) {
            horizontalAxis = forward.cross(new Vec3(1, 0, 0));
        }
        if (horizontalAxis.lengthSqr() < 1.0e-6) {
            horizontalAxis = new Vec3(1, 0, 0);
        }
        horizontalAxis = horizontalAxis.normalize();
        Vec3 verticalAxis = horizontalAxis.cross(forward).normalize();

        double horizontalRad = Math.toRadians(
                Math.sin(this.weavePhase) * WEAVE_MAX_DEG * t * this.weaveSign);
        // Vertical sway ignores weaveSign and is offset by 1.7 radians so it is out of step with
        // the horizontal sway.
        double verticalRad = Math.toRadians(
                Math.sin((this.weavePhase * WEAVE_VERTICAL_RATIO) + 1.7)
                        * WEAVE_VERTICAL_DEG * t);

        // Yaws around the vertical axis first, then pitches the result around the horizontal axis.
        Vec3 desired = rotateAround(forward, verticalAxis, horizontalRad);
        desired = rotateAround(desired, horizontalAxis, verticalRad).normalize();

        // Turn-rate clamp: blades never snap sideways, only bend toward the
        // wanted heading at a capped per-tick angle.
        this.direction = turnTowards(this.direction, desired, Math.toRadians(MAX_TURN_DEG));
    }

    /**
     * Expects unit vectors. If they are 90° apart, the result is from rotated 28° toward to;
     * angles within the cap return to unchanged.
     */
    private static Vec3 turnTowards(Vec3 from, Vec3 to, double maxRadians) {
        double dot = Mth.clamp(from.dot(to), -1.0, 1.0);
        double angle = Math.acos(dot);
        if (angle <= maxRadians || angle < 1.0e-6) return to;
        Vec3 axis = from.cross(to);
        // Opposite vectors give no usable rotation axis, so the target heading is taken directly.
        if (axis.lengthSqr() < 1.0e-12) return to;
        return rotateAround(from, axis.normalize(), maxRadians);
    }

    /* Impact. */

    private void impact(LivingEntity target, Vec3 at) {
        snapTo(at);
        this.faceTowards(at.add(this.direction.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : this.direction));

        // Only the last blade counts as the finisher, e.g. index 4 of 5, and it gets a higher hit
        // pitch.
        boolean finisher = this.bladeIndex >= this.bladeTotal - 1;
        float hitDamage = this.damage;

        LivingEntity ownerLiving = this.cachedOwner instanceof LivingEntity ? (LivingEntity) this.cachedOwner : null;
        // The owner is looked up again by UUID when the cache is empty, e.g. after a reload, so
        // damage is still credited to them.
        if (ownerLiving == null && this.ownerUUID != null && this.level() instanceof ServerLevel server
                && server.getEntity(this.ownerUUID) instanceof LivingEntity found) {
            this.cachedOwner = found;
            ownerLiving = found;
        }
        if (ownerLiving != null && ownerLiving.isRemoved()) ownerLiving = null;
        // Throws if the eden_power:refracted_blades damage type is not registered.
        var damageRegistry = this.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        var damageType = damageRegistry.getHolderOrThrow(BLADE_DAMAGE);
        var damageSource = ImportedDamage.source(damageType, this, ownerLiving);
        ImportedDamage.hurtWithoutCooldown(target, damageSource, hitDamage);

        // Pitch rises with blade index: the finisher at index 4 plays at 1.15 + 0.18 + 0.25 =
        // 1.58.
        float pitch = 1.15F + (this.bladeIndex * 0.045F) + (finisher ? 0.25F : 0.0F);
        this.level().playSound(null, at.x, at.y, at.z,
                ModSounds.REFRACTED_BLADES_HIT.get(), SoundSource.PLAYERS, 2.0F, pitch);

        beginFade();
    }

    private void beginFade() {
        this.phase = Phase.FADE;
        setFadeTicks(1);
        setDeltaMovement(Vec3.ZERO);
    }

    /* Helpers. */

    private void snapTo(Vec3 pos) {
        this.setPos(pos.x, pos.y, pos.z);
        this.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Converts a look point into yaw and pitch; facing +Z gives yaw 0 and looking upward gives
     * negative pitch.
     */
    private void faceTowards(Vec3 at) {
        Vec3 dir = at.subtract(this.position());
        double horizontal = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        float yRot = (float) (Mth.atan2(dir.z, dir.x) * (180.0 / Math.PI)) - 90.0F;
        float xRot = (float) -(Mth.atan2(dir.y, horizontal) * (180.0 / Math.PI));
        this.setYRot(yRot);
        this.setXRot(xRot);
    }

    /**
     * Index 0 of 5 sits 1.5 blocks out at angle 0 and 0.12 above the eyes; index 4 sits at radius
     * 1.72 (4 % 3 = 1) and 0.92 above.
     */
    private static Vec3 hoverPosition(LivingEntity owner, int index, int total) {
        Vec3 eye = owner.getEyePosition();
        double angle = GOLDEN_ANGLE * index;
        double radius = HOVER_RADIUS + ((index % 3) * 0.22);
        double height = 0.12 + (total <= 1 ? 0.0 : ((double) index / (double) (total - 1)) * 0.80);
        return new Vec3(
                eye.x + Math.cos(angle) * radius,
                eye.y + height,
                eye.z + Math.sin(angle) * radius
        );
    }

    /**
     * Rodrigues rotation of vector around a unit axis by angle in radians.
     */
    private static Vec3 rotateAround(Vec3 vector, Vec3 axis, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        Vec3 cross = axis.cross(vector);
        return vector.scale(cos).add(cross.scale(sin)).add(axis.scale(axis.dot(vector) * (1.0 - cos)));
    }

    /**
     * The cached target is used only while it is alive and in this level; otherwise a server-side
     * UUID lookup refreshes the cache.
     */
    private LivingEntity resolveTarget() {
        if (this.cachedTarget instanceof LivingEntity living && living.isAlive() && !living.isRemoved()
                && living.level() == this.level()) {
            return living;
        }
        if (this.targetUUID != null && this.level() instanceof ServerLevel server) {
            Entity e = server.getEntity(this.targetUUID);
            if (e instanceof LivingEntity living && living.isAlive() && !living.isRemoved()) {
                this.cachedTarget = living;
                return living;
            }
        }
        return null;
    }

    /* Client interpolation. */

    @Override
    public void lerpTo(double x, double y, double z, float pYaw, float pPitch, int pPosRotationIncrements) {
        // Ignores the suggested increment count and always eases in over two client ticks.
        this.pendingX = x; this.pendingY = y; this.pendingZ = z;
        this.pendingYaw = pYaw; this.pendingPitch = pPitch;
        this.pendingSteps = 2;
    }

    private void applyPendingPosition() {
        if (this.pendingSteps <= 0) return;
        // The first step moves halfway (t = 1/2) and the second lands exactly (t = 1).
        double t = 1.0 / (double) this.pendingSteps--;
        this.setPos(Mth.lerp(t, this.getX(), this.pendingX),
                Mth.lerp(t, this.getY(), this.pendingY),
                Mth.lerp(t, this.getZ(), this.pendingZ));
        this.setYRot(Mth.rotLerp((float) t, this.getYRot(), this.pendingYaw));
        this.setXRot(Mth.rotLerp((float) t, this.getXRot(), this.pendingPitch));
    }

    private void recordTrail() {
        // Records the previous-tick position, so the trail lags one tick behind the rendered head.
        Vec3 current = new Vec3(this.xo, this.yo, this.zo);
        Vec3 last = this.trail.peekFirst();
        if (last != null && last.distanceToSqr(current) < TRAIL_MIN_STEP_SQR) return;
        this.trail.addFirst(current);
        while (this.trail.size() > TRAIL_MAX) this.trail.removeLast();
    }

    /* Public accessors. */

    public List<Vec3> trailSnapshot(Vec3 head, int skipPoints) {
        // The given head comes first, followed by up to skipPoints recorded
        // trail points (newest first), skipping any that coincide with the head.
        List<Vec3> snapshot = new ArrayList<>(Math.min(skipPoints, this.trail.size()) + 1);
        snapshot.add(head);
        int taken = 0;
        for (Vec3 p : this.trail) {
            if (taken >= skipPoints) break;
            // Points within 0.01 blocks of the head are skipped and do not count toward
            // skipPoints.
            if (p.distanceToSqr(head) <= 1.0e-4) continue;
            snapshot.add(p);
            taken++;
        }
        return snapshot;
    }

    public int getFadeTicks() { return this.entityData.get(DATA_FADE); }

    private void setFadeTicks(int value) { this.entityData.set(DATA_FADE, value); }

    /**
     * Returns 0 before fading. On the server the raw counter is used, e.g. 6 ticks gives 0.5.
     */
    public float fadeProgress(float partialTick) {
        if (getFadeTicks() <= 0) return 0.0F;
        float value = this.level().isClientSide()
                ? this.visualFade.sample(partialTick)
                : getFadeTicks();
        return Mth.clamp(value / (float) FADE_TICKS, 0.0F, 1.0F);
    }

    public int getBladeIndex() { return this.bladeIndex; }

    public UUID getOwnerUUID() { return this.ownerUUID; }

    /* Entity plumbing. */

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_FADE, 0);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) this.ownerUUID = tag.getUUID("Owner");
        if (tag.hasUUID("Target")) this.targetUUID = tag.getUUID("Target");
        // Absent keys read as 0, so bladeTotal becomes 1 and hoverTicks falls back to
        // HOVER_BASE_TICKS.
        this.bladeIndex = tag.getInt("BladeIndex");
        this.bladeTotal = Math.max(1, tag.getInt("BladeTotal"));
        this.hoverTicks = Math.max(HOVER_BASE_TICKS, tag.getInt("HoverTicks"));
        if (tag.contains("Damage")) this.damage = tag.getFloat("Damage");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (this.ownerUUID != null) tag.putUUID("Owner", this.ownerUUID);
        if (this.targetUUID != null) tag.putUUID("Target", this.targetUUID);
        tag.putInt("BladeIndex", this.bladeIndex);
        tag.putInt("BladeTotal", this.bladeTotal);
        tag.putInt("HoverTicks", this.hoverTicks);
        tag.putFloat("Damage", this.damage);
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Widened so the blade and its trail keep rendering when its own box is off-screen.
        return super.getBoundingBoxForCulling().inflate(22.0);
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean isPushable() { return false; }

    /**
     * Blades ignore all incoming damage.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) { return false; }

    @Override
    public boolean shouldShowName() { return false; }
}
