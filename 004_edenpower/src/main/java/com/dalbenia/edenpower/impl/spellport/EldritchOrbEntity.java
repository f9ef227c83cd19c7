/*
 * Spawns an orb that follows its owning player along a shared orbit path and, on the server,
 * strikes nearby hostiles on a fixed tick interval. Each server tick first resolves the owner and
 * discards the orb once the owner is missing or dead or the lifetime is spent. It then applies
 * queued impacts, moves the orb onto the orbit and fires when due. Each volley sends one arc
 * packet per target to nearby players and queues damage that lands a few ticks later. Clients
 * recompute the orbit from the synced owner id and start time, and the synced fire time drives the
 * renderer's heartbeat.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.HostileTargets;
import com.dalbenia.edenpower.impl.server.skills.active.SpellDamage;
import com.dalbenia.edenpower.network.SShockArcPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Game entity for a single Eldritch Orb. Orbits its owner, periodically strikes the nearest
 * hostiles (up to {@code attackCount}) — visual arc broadcast + delayed gameplay damage —
 * then despawns after its lifetime runs out or its owner is gone.
 */
public class EldritchOrbEntity extends Entity implements SpellConstruct {
    private SpellDamage.CastCredit castCredit;
    /**
     * Trace: fire queues delay 4, and the following ticks decrement it to 3, 2, 1 and 0, so damage
     * lands on the fourth server tick after the arc packet goes out.
     */
    private static final int IMPACT_DELAY_TICKS = 4;

    @Override public SpellDamage.CastCredit castCredit() { return castCredit; }
    @Override public void setCastCredit(SpellDamage.CastCredit credit) { this.castCredit = credit; }

    /**
     * The game time is truncated to int on write. The -1000 default makes the heartbeat read as
     * long past before the first volley.
     */
    private static final EntityDataAccessor<Integer> DATA_LAST_FIRE =
            SynchedEntityData.defineId(EldritchOrbEntity.class, EntityDataSerializers.INT);
    /**
     * Synced so clients can find the owner without knowing its UUID. The -1 default matches no
     * entity, which sends the client tick to its fallback path.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.defineId(EldritchOrbEntity.class, EntityDataSerializers.INT);
    /**
     * Both sides derive orbit time as current game time minus this value, so server and client
     * compute the same point for the same tick.
     */
    private static final EntityDataAccessor<Long> DATA_ORBIT_START =
            SynchedEntityData.defineId(EldritchOrbEntity.class, EntityDataSerializers.LONG);
    /**
     * Holds the last server position received through lerpTo and the client ticks left to reach
     * it. These are used only while the owner cannot be found on the client.
     */
    @Nullable private Vec3 pendingPosition;
    private int pendingSteps;
    private final List<PendingImpact> pendingImpacts = new ArrayList<>();

    private static final double BROADCAST_RADIUS = 64.0;

    @Nullable private UUID ownerUUID;
    /**
     * Avoids a player-list lookup each tick. resolveOwner replaces it when it goes dead or changes
     * level.
     */
    @Nullable private Entity cachedOwner;

    /**
     * These defaults apply to orbs created through the type constructor or loaded from saves
     * missing a key. 20 * 10 gives 200 ticks.
     */
    private float damage;
    private double radius = 5.0;
    private int attackCount = 1;
    private int fireInterval = 50;
    private int lifetimeTicks = 20 * 10;

    public EldritchOrbEntity(EntityType<? extends EldritchOrbEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Inputs are clamped, so attackCount 0 becomes 1, radius 0.2 becomes 0.5 and negative damage
     * becomes 0. setOldPosAndRot makes the first interpolated frame start at the orbit point.
     */
    public EldritchOrbEntity(Level level, Player owner, float damage, double radius, int attackCount,
                             int fireInterval, int lifetimeTicks) {
        this(ModEntities.ELDRITCH_ORB.get(), level);
        this.ownerUUID = owner.getUUID();
        this.cachedOwner = owner;
        this.entityData.set(DATA_OWNER_ID, owner.getId());
        this.entityData.set(DATA_ORBIT_START, level.getGameTime());
        this.damage = Math.max(0.0f, damage);
        this.radius = Math.max(0.5, radius);
        this.attackCount = Math.max(1, attackCount);
        this.fireInterval = Math.max(1, fireInterval);
        this.lifetimeTicks = Math.max(1, lifetimeTicks);
        Vec3 start = orbitPosition(owner, 0.0);
        this.setPos(start.x, start.y, start.z);
        this.setOldPosAndRot();
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            Entity owner = level().getEntity(entityData.get(DATA_OWNER_ID));
            if (owner instanceof Player player && player.isAlive()) {
                double age = Math.max(0L, level().getGameTime() - entityData.get(DATA_ORBIT_START));
                setPos(orbitPosition(player.position(), age));
                // Drops any stale server target so the fallback only steps toward positions that
                // arrive after prediction stops working.
                pendingSteps = 0;
            } else if (pendingPosition != null && pendingSteps > 0) {
                // The fraction is 1/steps. With 2 steps the first tick moves halfway and the
                // second moves the remaining distance (1/1), landing exactly on pendingPosition.
                setPos(position().lerp(pendingPosition, 1.0 / pendingSteps--));
            }
            return;
        }

        Player owner = resolveOwner();
        // These checks run before tickPendingImpacts, so impacts still queued when the orb is
        // discarded are never applied.
        if (owner == null || !owner.isAlive()) { discard(); return; }
        if (tickCount >= lifetimeTicks) { discard(); return; }

        // Runs before fire so impacts queued this tick are not decremented until the next tick.
        tickPendingImpacts(owner);

        Vec3 target = orbitPosition(owner.position(),
                Math.max(0L, level().getGameTime() - entityData.get(DATA_ORBIT_START)));
        setPos(target.x, target.y, target.z);
        // With fireInterval 50 and lifetime 200, volleys fall every 50 ticks of the orb's age
        // until the discard at 200.
        if (tickCount % fireInterval == 0) fire(owner);
    }

    /**
     * Iterates backward so remove(i) never shifts an entry not yet visited. canHit is checked at
     * impact time, and each expired entry is removed whether or not it hits.
     */
    private void tickPendingImpacts(Player owner) {
        if (pendingImpacts.isEmpty()) return;
        for (int i = pendingImpacts.size() - 1; i >= 0; i--) {
            PendingImpact impact = pendingImpacts.get(i);
            if (--impact.delay > 0) continue;
            LivingEntity target = impact.target;
            if (ImportedDamage.canHit(owner, target)) {
                ImportedDamage.hurtWithoutCooldown(target,
                        ImportedDamage.source(target.damageSources().magic().typeHolder(), this, owner),
                        damage);
            }
            pendingImpacts.remove(i);
        }
    }

    /** Canonical orbit position used for server authority and client prediction. */
    private static Vec3 orbitPosition(Player owner, double ticks) {
        return orbitPosition(owner.position(), ticks);
    }

    /**
     * Server positioning, client prediction and visualPosition all go through here, so they agree
     * for the same center and time.
     */
    static Vec3 orbitPosition(Vec3 center, double ticks) {
        return GuardianOrbMotion.position(center, ticks);
    }

    /** Client render position, predicted from the owner's interpolated position when available. */
    public Vec3 visualPosition(float partialTick) {
        Entity owner = level().getEntity(entityData.get(DATA_OWNER_ID));
        if (owner instanceof Player player && player.isAlive()) {
            double age = Math.max(0L, level().getGameTime() - entityData.get(DATA_ORBIT_START));
            // Subtracting one tick lines up with getPosition, which interpolates from the previous
            // tick. For example, age 10 at partialTick 0.5 yields orbit time 9.5, clamped at 0.
            return orbitPosition(player.getPosition(partialTick), Math.max(0.0, age - 1.0 + partialTick));
        }
        return getPosition(partialTick);
    }

    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        // The incoming rotation and step count are ignored, and each server update is always
        // reached over two client ticks.
        pendingPosition = new Vec3(x, y, z);
        pendingSteps = 2;
    }

    @Nullable
    private Player resolveOwner() {
        if (cachedOwner instanceof Player p && p.isAlive() && p.level() == this.level()) return p;
        // On the server, a live player with this UUID in the same level replaces the cache.
        if (ownerUUID != null && this.level() instanceof ServerLevel serverLevel) {
            ServerPlayer sp = serverLevel.getServer().getPlayerList().getPlayer(ownerUUID);
            if (sp != null && sp.isAlive() && !sp.isRemoved() && sp.level() == this.level()) {
                cachedOwner = sp;
                return sp;
            }
        }
        return null;
    }

    private void fire(Player owner) {
        // Targets are searched around the owner, not the orb, while each arc starts at the orb's
        // current position.
        List<LivingEntity> targets = HostileTargets.nearestTargets(owner, radius, attackCount);
        if (targets.isEmpty()) return;
        Vec3 origin = this.position();
        for (LivingEntity target : targets) {
            Vec3 end = target.getBoundingBox().getCenter();
            broadcastArc(origin, end);
            pendingImpacts.add(new PendingImpact(target, IMPACT_DELAY_TICKS));
        }
        entityData.set(DATA_LAST_FIRE, (int) level().getGameTime());
        // A null player argument means the sound is not excluded for anyone.
        level().playSound(null, blockPosition(), ModSounds.CAST_ARCANE.get(), SoundSource.PLAYERS, 2.0f, 1.0f);
    }

    private void broadcastArc(Vec3 start, Vec3 end) {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        SShockArcPayload packet = new SShockArcPayload(start, end, serverLevel.random.nextLong());
        // Recipients are players within 64 blocks of the arc's end point, with no player excluded.
        PacketDistributor.sendToPlayersNear(serverLevel, null,
                end.x, end.y, end.z, BROADCAST_RADIUS, packet);
    }

    /** Game time of the most recent volley. Read by the renderer for the heartbeat. */
    public int lastFireGameTime() {
        return entityData.get(DATA_LAST_FIRE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_LAST_FIRE, -1000);
        builder.define(DATA_OWNER_ID, -1);
        builder.define(DATA_ORBIT_START, 0L);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        // Only the owner UUID is restored; resolveOwner rebinds the entity on the next server
        // tick. Counts and intervals are clamped to at least 1 again.
        if (tag.hasUUID("Owner")) this.ownerUUID = tag.getUUID("Owner");
        if (tag.contains("Damage")) this.damage = tag.getFloat("Damage");
        if (tag.contains("Radius")) this.radius = tag.getDouble("Radius");
        if (tag.contains("AttackCount")) this.attackCount = Math.max(1, tag.getInt("AttackCount"));
        if (tag.contains("FireInterval")) this.fireInterval = Math.max(1, tag.getInt("FireInterval"));
        if (tag.contains("Lifetime")) this.lifetimeTicks = Math.max(1, tag.getInt("Lifetime"));
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putFloat("Damage", damage);
        tag.putDouble("Radius", radius);
        tag.putInt("AttackCount", attackCount);
        tag.putInt("FireInterval", fireInterval);
        tag.putInt("Lifetime", lifetimeTicks);
    }

    /**
     * The orb takes no damage and cannot be picked or pushed.
     */
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }

    @Nullable public UUID getOwnerUUID() { return ownerUUID; }

    /**
     * Its delay is decremented in place by tickPendingImpacts until it reaches 0.
     */
    private static final class PendingImpact {
        final LivingEntity target;
        int delay;

        PendingImpact(LivingEntity target, int delay) {
            this.target = target;
            this.delay = delay;
        }
    }
}
