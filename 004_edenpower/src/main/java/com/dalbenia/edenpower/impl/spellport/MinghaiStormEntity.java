/*
 * A lightning storm that sits at its caster's position, fires bolts on a pre-rolled schedule and
 * then fades out. The server constructor rolls the strike schedule and records the start time.
 * Each server tick then checks the owner, fires any queued named-target launches and queued
 * impacts whose tick has come, and starts the strikes scheduled for the current age. A bolt is
 * sent as a particle to nearby players and queued as an impact a few ticks later, and damage is
 * dealt at that impact. Start time, end time and cloud height are synced entity data that drive
 * the gather and retreat visuals; once an end time exists, the storm only waits for the retreat to
 * finish before it discards itself.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.HostileTargets;
import com.dalbenia.edenpower.impl.server.skills.active.SpellDamage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class MinghaiStormEntity extends Entity implements SpellConstruct {
    private SpellDamage.CastCredit castCredit;

    @Override
    public SpellDamage.CastCredit castCredit() {
        return castCredit;
    }

    @Override
    public void setCastCredit(SpellDamage.CastCredit castCredit) {
        this.castCredit = castCredit;
    }
    /**
     * Synced game tick at which the storm began. It stays -1 until the server constructor sets it,
     * and the visual methods and stormAge treat -1 as not started or already over.
     */
    private static final EntityDataAccessor<Long> START_TIME =
        SynchedEntityData.defineId(MinghaiStormEntity.class, EntityDataSerializers.LONG);
    /**
     * Synced tick at which channelling stopped, or -1 while the storm is active. Any value of 0 or
     * more switches tick into waiting for the retreat and makes cancelChannel do nothing.
     */
    private static final EntityDataAccessor<Long> END_TIME =
        SynchedEntityData.defineId(MinghaiStormEntity.class, EntityDataSerializers.LONG);
    /**
     * Synced height of the cloud layer, fixed once at construction. A bolt starts at this height
     * or 12 blocks above its impact, whichever is higher.
     */
    private static final EntityDataAccessor<Float> CLOUD_Y =
        SynchedEntityData.defineId(MinghaiStormEntity.class, EntityDataSerializers.FLOAT);
    private static final ResourceKey<DamageType> DAMAGE_TYPE = ResourceKey.create(
        Registries.DAMAGE_TYPE,
        ResourceLocation.fromNamespaceAndPath("eden_power", "minghai_tiannu")
    );

    /**
     * The owner is kept both as a UUID and as a cached entity; resolveOwner fills the cache from
     * the UUID when it is empty.
     */
    private UUID ownerUUID;
    private LivingEntity owner;
    private float damage;
    /**
     * Ascending storm ages at which each of the 60 strikes fires, three per wave. It is null on
     * instances built by the type-only constructor, and tick cancels the storm when it is null.
     */
    private int[] schedule;
    /**
     * Passed to MinghaiTargeting.chooseWave as the target count for each targeted wave.
     */
    private int namedTargets;
    /**
     * Index into schedule of the next strike not yet handled; it only moves forward.
     */
    private int nextStrike;
    /**
     * A target chosen by a targeted wave. Its bolt is launched exactly at launchAt, after its
     * warning has been sent.
     */
    private record PendingName(UUID target, long launchAt) {
    }
    private final List<PendingName> pendingNames = new ArrayList<>(4);
    /**
     * A launched bolt waiting to land. It holds the aimed point, the storm center at launch, the
     * impact tick, the seed also given to the particle and scorch messages, and the named target's
     * UUID, or null for a random strike.
     */
    private record PendingImpact(Vec3 point, Vec3 center, long impactAt, long seed,
        UUID target) {
    }
    private final List<PendingImpact> pendingImpacts = new ArrayList<>(3);

    public MinghaiStormEntity(EntityType<? extends MinghaiStormEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Server-side constructor. It places the storm at the owner, clamps negative damage to 0,
     * rolls the strike schedule and fixes the cloud height before the first tick. setOldPosAndRot
     * makes the previous position equal the spawn position, so interpolation does not start from
     * an earlier position.
     */
    public MinghaiStormEntity(ServerLevel level, LivingEntity owner, float damage, int namedTargets) {
        this(ModEntities.MINGHAI_STORM.get(), level);
        this.namedTargets = namedTargets;
        this.ownerUUID = owner.getUUID();
        this.owner = owner;
        this.damage = Math.max(0, damage);
        this.schedule = MinghaiStormLogic.strikeTicks(level.random::nextInt);
        this.entityData.set(START_TIME, level.getGameTime());
        this.setPos(owner.position());
        this.updateCloudHeight(level);
        setOldPosAndRot();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // -1 marks an unset time, until the server sets the real values.
        builder.define(START_TIME, -1L);
        builder.define(END_TIME, -1L);
        builder.define(CLOUD_Y, 0.0F);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        // After channelling ends, the storm only waits for the retreat. gatherAge falls to 0 once
        // the retreat has run as long as the gather age reached at the end (at most 60 ticks), and
        // then the entity is removed.
        if (this.entityData.get(END_TIME) >= 0) {
            if (gatherAge(0F) <= 0F) {
                this.discard();
            }
            return;
        }
        LivingEntity ownerEntity = this.resolveOwner(level);
        int age = this.stormAge();
        // Channelling stops if the owner is gone or invalid, the 600-tick duration is reached, or
        // there is no schedule. An instance whose START_TIME is still -1 reports age 600 here, so
        // it is cancelled. It is then discarded on the next tick, because gatherAge returns 0 when
        // there is no start time.
        if (ownerEntity == null || age >= MinghaiStormLogic.DURATION_TICKS || this.schedule == null) {
            this.cancelChannel();
            return;
        }
        long now = level.getGameTime();
        Iterator<PendingName> namedIterator = this.pendingNames.iterator();
        while (namedIterator.hasNext()) {
            PendingName named = namedIterator.next();
            // An entry fires only on its exact tick. An entry whose tick was skipped is dropped
            // without launching, and so is one whose target has died, left or become ineligible
            // since its warning.
            if (now >= named.launchAt()) {
                if (now == named.launchAt()
                    && level.getEntity(named.target()) instanceof LivingEntity target
                    && this.canName(ownerEntity, target)) {
                    this.launchBolt(level, target.position(), target);
                }
                namedIterator.remove();
            }
        }
        Iterator<PendingImpact> impactIterator = this.pendingImpacts.iterator();
        while (impactIterator.hasNext()) {
            PendingImpact pending = impactIterator.next();
            if (now >= pending.impactAt()) {
                // A queued impact lands only on its exact tick, and only where its point is still
                // loaded and inside the world border; otherwise it is dropped without damage.
                if (now == pending.impactAt()
                    && level.hasChunkAt(BlockPos.containing(pending.point()))
                    && level.getWorldBorder().isWithinBounds(BlockPos.containing(pending.point()))) {
                    Vec3 impactPoint = pending.point();
                    // A named bolt follows its target: if the target is still nameable, the impact
                    // moves to the target's current position, and if it is not, the bolt deals no
                    // damage. A random bolt (null target) resolves at its original point.
                    LivingEntity impactTarget = pending.target() != null
                        && level.getEntity(pending.target()) instanceof LivingEntity namedTarget
                        && this.canName(ownerEntity, namedTarget) ? namedTarget : null;
                    if (pending.target() == null || impactTarget != null) {
                        if (impactTarget != null) {
                            impactPoint = impactTarget.position();
                        }
                        this.hurtAtImpact(level, ownerEntity, impactPoint, pending.center(),
                            pending.impactAt(), pending.seed(), impactTarget);
                    }
                }
                impactIterator.remove();
            }
        }
        // Skips strikes whose age has already passed without firing, for example on ticks the
        // server did not run; those strikes are lost, not fired late.
        while (this.nextStrike < this.schedule.length && this.schedule[this.nextStrike] < age) {
            this.nextStrike++;
        }
        // Three schedule entries share each wave's age, so every strike of the current wave fires
        // in this tick. On a targeted strike index, the named targets are picked and warned first,
        // and their bolts come TARGET_WARNING_TICKS (10) ticks later.
        while (this.nextStrike < this.schedule.length && this.schedule[this.nextStrike] == age) {
            if (MinghaiStormLogic.targetedWave(this.nextStrike)) {
                this.strikeNamed(level, ownerEntity);
            }
            this.strike(level, ownerEntity);
            this.nextStrike++;
        }
    }

    /**
     * A candidate is nameable only if both eligibility checks pass, MinghaiTargeting.inRange
     * accepts its horizontal offset from the storm, and its block is loaded and inside the world
     * border. The check runs when targets are picked, again at launch and again at impact.
     */
    private boolean canName(LivingEntity owner, LivingEntity candidate) {
        if (!HostileTargets.isEligibleTarget(owner, candidate) || !ImportedDamage.canHit(owner, candidate)) {
            return false;
        }
        BlockPos target = candidate.blockPosition();
        return MinghaiTargeting.inRange(candidate.getX() - this.getX(), candidate.getZ() - this.getZ())
            && this.level().hasChunkAt(target) && this.level().getWorldBorder().isWithinBounds(target);
    }

    /**
     * Gathers nameable living entities in a square column of half-width STRIKE_RADIUS that spans
     * the full build height. MinghaiTargeting.chooseWave then picks from them using each UUID, the
     * squared distance and namedTargets. Each pick is queued to launch 10 ticks later and is sent
     * a warning.
     */
    private void strikeNamed(ServerLevel level, LivingEntity owner) {
        double radius = MinghaiStormLogic.STRIKE_RADIUS;
        AABB box = new AABB(this.getX() - radius, level.getMinBuildHeight(), this.getZ() - radius,
            this.getX() + radius, level.getMaxBuildHeight(), this.getZ() + radius);
        List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, box, target ->
            this.canName(owner, target));
        long now = level.getGameTime();
        for (LivingEntity target : MinghaiTargeting.chooseWave(candidates, Entity::getUUID,
            candidate -> candidate.distanceToSqr(this), this.namedTargets)) {
            this.pendingNames.add(new PendingName(target.getUUID(), now + MinghaiStormLogic.TARGET_WARNING_TICKS));
            MinghaiTargetNetwork.sendWarning(level, this, target, now);
        }
    }

    /**
     * Returns the owner only while it is alive, not removed, in this level and not a spectator.
     * For a server player, the player list must still map the UUID to this same object; otherwise
     * the method returns null, which cancels the storm.
     */
    private LivingEntity resolveOwner(ServerLevel level) {
        if (this.owner == null && this.ownerUUID != null
            && level.getEntity(this.ownerUUID) instanceof LivingEntity ownerEntity) {
            this.owner = ownerEntity;
        }
        if (this.owner == null || !this.owner.isAlive() || this.owner.isRemoved()
            || this.owner.level() != level || this.owner.isSpectator()) {
            return null;
        }
        if (this.owner instanceof ServerPlayer player
            && level.getServer().getPlayerList().getPlayer(this.ownerUUID) != player) {
            return null;
        }
        return this.owner;
    }

    /**
     * The cloud sits CLOUD_HEIGHT (32) above the higher of the storm's own Y and the
     * motion-blocking surface in its column. With the storm at Y 64 over terrain topping out at
     * 70, the cloud is at 102. If the column is not loaded, the storm's own Y stands in for the
     * ground.
     */
    private void updateCloudHeight(ServerLevel level) {
        BlockPos origin = this.blockPosition();
        double ground = level.hasChunkAt(origin)
            ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, origin.getX(), origin.getZ())
            : this.getY();
        this.entityData.set(CLOUD_Y, (float) (Math.max(this.getY(), ground) + MinghaiStormLogic.CLOUD_HEIGHT));
    }

    /**
     * A random strike lands on a surface point within STRIKE_RADIUS of the storm. It is skipped
     * when no loaded, in-border point is found.
     */
    private void strike(ServerLevel level, LivingEntity owner) {
        Vec3 stormCenter = this.position();
        Vec3 impactPoint = this.randomSurfacePoint(level, owner, stormCenter);
        if (impactPoint == null) {
            return;
        }
        this.launchBolt(level, impactPoint, null);
    }

    private void launchBolt(ServerLevel level, Vec3 impactPoint, LivingEntity target) {
        Vec3 stormCenter = this.position();
        // The bolt starts at the cloud, but never less than 12 blocks above its impact point.
        Vec3 origin = new Vec3(impactPoint.x, Math.max(this.cloudY(), impactPoint.y + 12.0), impactPoint.z);
        long impactTime = level.getGameTime();
        // The same seed goes into the particle options now and into the scorch message when the
        // bolt lands.
        long seed = level.random.nextLong();
        MinghaiLightningOptions options = new MinghaiLightningOptions(
            impactPoint, impactTime, seed, target == null ? -1 : target.getId());
        // Only players within 128 blocks of the storm center receive the bolt particle, and the
        // true flag sends it as a long-distance particle.
        for (ServerPlayer nearby : level.players()) {
            if (nearby.distanceToSqr(stormCenter) <= 128.0 * 128.0) {
                level.sendParticles(nearby, options, true, origin.x, origin.y, origin.z,
                    1, 0, 0, 0, 0);
            }
        }
        // Damage is deferred by IMPACT_DELAY (4) ticks, and tick applies it only on exactly that
        // tick.
        this.pendingImpacts.add(new PendingImpact(impactPoint, stormCenter,
            impactTime + MinghaiStormLogic.IMPACT_DELAY, seed, target == null ? null : target.getUUID()));
    }

    /**
     * Tries up to 12 random points spread evenly over the disc of radius STRIKE_RADIUS and keeps
     * the first one that is loaded and inside the border. If none qualifies, it falls back to the
     * storm center, and it returns null only if the center also fails that check.
     */
    private Vec3 randomSurfacePoint(ServerLevel level, LivingEntity owner, Vec3 stormCenter) {
        double x = stormCenter.x;
        double z = stormCenter.z;
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0D;
            double radius = MinghaiStormLogic.radialDistance(level.random.nextDouble());
            double candidateX = stormCenter.x + Math.cos(angle) * radius;
            double candidateZ = stormCenter.z + Math.sin(angle) * radius;
            BlockPos chunkProbe = BlockPos.containing(candidateX, stormCenter.y, candidateZ);
            if (level.hasChunkAt(chunkProbe) && level.getWorldBorder().isWithinBounds(chunkProbe)) {
                x = candidateX;
                z = candidateZ;
                break;
            }
        }
        BlockPos chunkProbe = BlockPos.containing(x, stormCenter.y, z);
        if (!level.hasChunkAt(chunkProbe) || !level.getWorldBorder().isWithinBounds(chunkProbe)) {
            return null;
        }
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
        // A column with no motion-blocking block reports the minimum build height, and the strike
        // then uses the storm's own Y.
        if (surfaceY <= level.getMinBuildHeight()) {
            return new Vec3(x, stormCenter.y, z);
        }
        // The ray is cast downward from just above the surface and stops at any fluid, so a strike
        // over water lands on the water surface. The hit is lifted by 0.04 so the point sits just
        // above the hit face.
        Vec3 from = new Vec3(x, surfaceY + 1.0, z);
        Vec3 to = new Vec3(x, level.getMinBuildHeight(), z);
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.ANY, owner));
        return hit.getType() == HitResult.Type.MISS
            ? new Vec3(x, stormCenter.y, z)
            : hit.getLocation().add(0.0, 0.04, 0.0);
    }

    /**
     * Applies one strike's damage. A named target takes the full damage alone, with thunder but no
     * scorch message. Otherwise, every living entity in the area takes the damage if it passes the
     * filters below, has an unobstructed line to the impact and lies within STRIKE_RADIUS
     * horizontally of the storm center recorded at launch; the excluded ones are the owner, its
     * allies, its pets, creative players and players the owner may not harm.
     */
    private void hurtAtImpact(ServerLevel level, LivingEntity owner, Vec3 point, Vec3 stormCenter,
        long impactTime, long seed, LivingEntity authoritativeTarget) {
        double radius = MinghaiStormLogic.IMPACT_RADIUS;
        AABB box = new AABB(point.x - radius, point.y - radius, point.z - radius,
            point.x + radius, point.y + radius, point.z + radius);
        Holder<DamageType> damageType = level.registryAccess()
            .registryOrThrow(Registries.DAMAGE_TYPE)
            .getHolderOrThrow(DAMAGE_TYPE);
        DamageSource source = ImportedDamage.source(damageType, this, owner);
        if (authoritativeTarget != null) {
            ImportedDamage.hurtWithoutCooldown(authoritativeTarget, source, this.damage);
            this.playThunder(level, point);
            return;
        }
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, box)) {
            if (candidate == authoritativeTarget) {
                continue;
            }
            if (!candidate.isAlive() || candidate.isSpectator() || candidate == owner
                || candidate.isAlliedTo(owner) || owner.isAlliedTo(candidate)) {
                continue;
            }
            if (candidate instanceof OwnableEntity pet && owner.getUUID().equals(pet.getOwnerUUID())) {
                continue;
            }
            if (candidate instanceof Player player) {
                if (player.isCreative()
                    || owner instanceof Player playerOwner && !playerOwner.canHarmPlayer(player)) {
                    continue;
                }
            }
            AABB bounds = candidate.getBoundingBox();
            // Distance is measured to the closest point of the entity's box, not to its feet. For
            // example, with the impact at (0, 64, 0) and a box spanning x 2.5 to 3.1, the nearest
            // x is 2.5, which lies within the 3-block radius.
            Vec3 nearest = new Vec3(Mth.clamp(point.x, bounds.minX, bounds.maxX),
                Mth.clamp(point.y, bounds.minY, bounds.maxY), Mth.clamp(point.z, bounds.minZ, bounds.maxZ));
            if (nearest.distanceToSqr(point) > radius * radius) {
                continue;
            }
            double dx = nearest.x - stormCenter.x;
            double dz = nearest.z - stormCenter.z;
            if (dx * dx + dz * dz > MinghaiStormLogic.STRIKE_RADIUS * MinghaiStormLogic.STRIKE_RADIUS) {
                continue;
            }

            // Line of sight runs from 0.2 blocks above the impact to the entity's mid-height and
            // ignores fluids; any solid collider in between blocks the damage.
            Vec3 chest = candidate.position().add(0.0, candidate.getBbHeight() * 0.5, 0.0);
            BlockHitResult block = level.clip(new ClipContext(point.add(0.0, 0.2, 0.0), chest,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            if (block.getType() != HitResult.Type.MISS) {
                continue;
            }
            ImportedDamage.hurtWithoutCooldown(candidate, source, this.damage);
        }
        MinghaiScorchNetwork.sendImpact(level, point, impactTime, seed);
        this.playThunder(level, point);
    }

    private void playThunder(ServerLevel level, Vec3 point) {
        level.playSound(null, point.x, point.y, point.z, ModSounds.MINGHAI_THUNDER.get(),
            SoundSource.PLAYERS, MinghaiStormLogic.THUNDER_VOLUME,
            0.85F + level.random.nextFloat() * 0.2F);
    }

    /**
     * Stops channelling only once. It clears queued launches and impacts, so bolts already in
     * flight deal no damage, and calls MinghaiTargetNetwork.clear. The end time is capped at start
     * + 600, so a cancel after the natural end does not lengthen the visuals.
     */
    public void cancelChannel() {
        if (!(this.level() instanceof ServerLevel level) || this.entityData.get(END_TIME) >= 0) {
            return;
        }
        this.pendingNames.clear();
        this.pendingImpacts.clear();
        MinghaiTargetNetwork.clear(level, this);
        long start = this.entityData.get(START_TIME);
        this.entityData.set(END_TIME, Math.min(level.getGameTime(), start + MinghaiStormLogic.DURATION_TICKS));
    }

    /**
     * End time used by the visuals: the recorded end, or the natural end at start + 600 while the
     * storm is still channelling.
     */
    private long visualEndTime() {
        long end = this.entityData.get(END_TIME);
        long start = this.entityData.get(START_TIME);
        return end >= 0 ? end : start + MinghaiStormLogic.DURATION_TICKS;
    }

    public float retreatElapsed(float partialTick) {
        return Math.max(0.0F, (float) (this.level().getGameTime() - this.visualEndTime()) + partialTick);
    }

    /**
     * Age that runs forward normally and, after the end, runs back two ticks per tick. Ten ticks
     * after an end at age 600, it reads 610 - 20 = 590.
     */
    public float visualAge(float partialTick) {
        long start = this.entityData.get(START_TIME);
        if (start < 0) {
            return 0.0F;
        }
        float age = (float) (this.level().getGameTime() - start) + partialTick;
        return Math.max(0.0F, age - 2.0F * this.retreatElapsed(partialTick));
    }

    /**
     * Gather progress in ticks. It rises with age until capped at 60, and after the end it falls
     * by one per tick from the value reached at the end. A storm cancelled at age 30 retreats from
     * 30 and reaches 0 after 30 ticks; a full-length storm takes 60 ticks.
     */
    public float gatherAge(float partialTick) {
        long start = this.entityData.get(START_TIME);
        if (start < 0) {
            return 0.0F;
        }
        float elapsed = (float) (this.level().getGameTime() - start) + partialTick;
        if ((double) this.level().getGameTime() + partialTick >= this.visualEndTime()) {
            return MinghaiStormLogic.retreatGatherAge(
                this.visualEndTime() - start, this.retreatElapsed(partialTick));
        }
        return Math.min(elapsed, MinghaiStormLogic.GATHER_TICKS);
    }

    public float visualEnvelope(float partialTick) {
        return MinghaiStormLogic.gatherEnvelope(this.gatherAge(partialTick));
    }

    /**
     * Whole ticks since the start, clamped to 0..600. An unset start reads as 600, meaning already
     * expired.
     */
    public int stormAge() {
        long start = this.entityData.get(START_TIME);
        return start < 0 ? MinghaiStormLogic.DURATION_TICKS
            : Math.clamp(this.level().getGameTime() - start, 0, MinghaiStormLogic.DURATION_TICKS);
    }

    public float cloudY() {
        return this.entityData.get(CLOUD_Y);
    }

    public Vec3 visualCenter(float partialTick) {
        return this.position();
    }

    /**
     * Nothing is written or read, so the owner, schedule, queues and synced times exist only in
     * memory.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * The storm cannot be damaged, targeted by the crosshair or pushed.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }
}
