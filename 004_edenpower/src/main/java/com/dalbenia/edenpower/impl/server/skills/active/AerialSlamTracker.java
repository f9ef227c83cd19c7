/*
 * Holds a living target in the air for the aerial slam and then drops it, driven by server ticks.
 * start checks for clearance, saves the target's gravity, rotation and AI flags into persistent
 * data, and registers a Slam in an identity map held by SpellRuntime. The level tick moves the
 * pinned position through the lift, fall and landed phases, while the entity tick hooks pin the
 * target before and after its own tick. Landing sends the impact packet and damages the target and
 * a wave around it. release drops the entry, tells clients the tilt ended and lets restore write
 * the saved values back.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.combat.targeting.SpellTargets;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.impl.spellport.ImportedDamage;
import com.dalbenia.edenpower.impl.spellport.ShadowLurkManager;
import com.dalbenia.edenpower.impl.util.ActiveSkillAudio;
import com.dalbenia.edenpower.impl.util.AerialSlamMotion;
import com.dalbenia.edenpower.network.SAerialSlamControlPayload;
import com.dalbenia.edenpower.network.SAerialSlamImpactPayload;
import com.dalbenia.edenpower.network.SAerialSlamTiltPayload;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "eden_power")
public final class AerialSlamTracker {
    private static final String SNAPSHOT = "eden_power:aerial_slam_restore";
    /**
     * The map compares entities by identity, not equals; restoreAll runs as the key's cleanup
     * callback.
     */
    private static final RuntimeScope.Key<Map<LivingEntity, Slam>> ACTIVE =
            new RuntimeScope.Key<>(IdentityHashMap::new, AerialSlamTracker::restoreAll);

    private static Map<LivingEntity, Slam> active(Entity entity) {
        return SpellRuntime.get(entity, ACTIVE);
    }

    /**
     * Restores every target even if some of them throw, collecting each failure as a suppressed
     * exception on one IllegalStateException, which is thrown only after the map is cleared.
     */
    private static void restoreAll(Map<LivingEntity, Slam> active) {
        RuntimeException failure = null;
        for (LivingEntity target : active.keySet()) try { restore(target); } catch (RuntimeException error) {
            if (failure == null) failure = new IllegalStateException("碎地控制恢复失败");
            failure.addSuppressed(error);
        }
        active.clear();
        if (failure != null) throw failure;
    }

    /**
     * Per-target state. position is where pin holds the target each tick; impactAge stays -1 until
     * landing and then records the slam age at impact. motionSeed combines the level seed, UUID,
     * entity type key and start tick into one value that is sent in every tilt and impact payload.
     */
    private static final class Slam {
        final ServerPlayer caster; final LivingEntity target; final ServerLevel level; final long started; final float damage, waveDamage, radius; final SpellDamage.Source source;
        final float originalXRot; final Vec3 origin; final float maxTilt; final long motionSeed; int impactAge = -1; Vec3 position; int fallTicks; boolean landed; int stunTicks; boolean requestedInitialStop;
        Slam(ServerPlayer caster, LivingEntity target, Vec3 origin, float damage, float waveDamage, float radius) {
            this.caster = caster; this.target = target; level = caster.serverLevel(); this.origin = origin; position = origin; started = level.getGameTime(); this.damage = damage; this.waveDamage = waveDamage; this.radius = radius; originalXRot = target.getXRot();
            AABB box = target.getBoundingBox(); maxTilt = AerialSlamMotion.maxTilt(box.getXsize(), box.getYsize(), box.getZsize());
            UUID uuid = target.getUUID(); motionSeed = AerialSlamMotion.seed(level.getSeed(), uuid.getMostSignificantBits(), uuid.getLeastSignificantBits(), BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).hashCode(), started);
            source = SpellDamage.source(caster, "aerial_slam");
        }
    }

    private AerialSlamTracker() {}

    /**
     * Uses peek so that a query never creates the map; on the client it always returns false.
     */
    public static boolean isControlled(Entity target) { if (!(target instanceof LivingEntity living) || target.level().isClientSide()) return false; Map<LivingEntity, Slam> active = SpellRuntime.peek(living, ACTIVE); return active != null && active.containsKey(living); }

    /**
     * Returns false with no side effects when the target is null, already held, ineligible or
     * short of room.
     */
    public static boolean start(ServerPlayer caster, LivingEntity target, float damage, float waveDamage, float radius) {
        if (target == null || active(target).containsKey(target) || !AerialSlamActiveSkill.eligible(caster, target)) return false;
        // The lift is 5 blocks. collideBoundingBox shortens the vector at the first obstacle, so
        // any ceiling lower than 5 blocks fails the allowed.y check; the box test at the lifted
        // spot and the build-height check catch the remaining cases.
        Vec3 lift = new Vec3(0, 5, 0); Vec3 allowed = Entity.collideBoundingBox(target, lift, target.getBoundingBox(), target.level(), List.of());
        var lifted = target.position().add(lift); if (allowed.y < lift.y - 1.0E-7 || lifted.y + target.getBbHeight() >= target.level().getMaxBuildHeight() || !target.level().noCollision(target, target.getBoundingBox().move(lift))) { caster.displayClientMessage(Component.translatable("skill.eden_power.aerial_slam.no_space"), true); return false; }
        // Any leftover snapshot is undone before a new one is taken, so the snapshot records the
        // target's own flags rather than values an earlier slam forced.
        restore(target); if (target instanceof ServerPlayer player) ShadowLurkManager.end(player.serverLevel(), player);
        CompoundTag s = new CompoundTag(); s.putBoolean("NoGravity", target.isNoGravity()); s.putFloat("XRot", target.getXRot()); s.putFloat("YRot", target.getYRot()); s.putFloat("YHeadRot", target.getYHeadRot()); if (target instanceof Mob mob) s.putBoolean("NoAI", mob.isNoAi());
        // The snapshot is stored before pin sets NoGravity and NoAI; in the reverse order it would
        // save the forced values and restore would keep them.
        target.getPersistentData().put(SNAPSHOT, s); Slam slam = new Slam(caster, target, target.position(), damage, waveDamage, radius); active(target).put(target, slam); if (target instanceof ServerPlayer controlledPlayer) { ActiveSkillManager.get().clearChannel(controlledPlayer); PacketDistributor.sendToPlayer(controlledPlayer, new SAerialSlamControlPayload(true)); } pin(slam); syncTilt(slam); return true;
    }

    /**
     * Any failed check ends the slam. The caster must still be the player registered under its
     * UUID, the pinned block must be loaded, and immunity by type, tag or creative mode is checked
     * again every tick.
     */
    private static boolean valid(Slam s) { return s.target.isAlive() && !s.target.isRemoved() && s.target.level() == s.level && s.caster.isAlive() && !s.caster.isRemoved() && !s.caster.isSpectator() && s.caster.level() == s.level && s.level.getServer().getPlayerList().getPlayer(s.caster.getUUID()) == s.caster && s.level.hasChunkAt(BlockPos.containing(s.position)) && ImportedDamage.canHit(s.caster, s.target) && !s.target.getType().is(AerialSlamActiveSkill.IMMUNE_TYPES) && !s.target.getTags().contains("eden_power:aerial_slam_immune") && !(s.target instanceof Player p && p.isCreative()); }
    /**
     * ordinary picks the mode: for classes AerialSlamControl accepts, each forced setter runs only
     * when the state differs; for other classes every step runs on every call.
     */
    private static void pin(Slam s) {
        LivingEntity target = s.target; boolean ordinary = AerialSlamControl.canSkipRedundant(target.getClass()); if (!ordinary || target.isPassenger()) target.stopRiding();
        if (!ordinary || target.isVehicle()) target.ejectPassengers();
        // 普通实体仅在确有使用中的物品时才取消，避免每 tick 重复清空。
        if (!ordinary || target.isUsingItem() || target.getUseItem() != ItemStack.EMPTY || target.getUseItemRemainingTicks() != 0) target.stopUsingItem();
        if (!ordinary || !target.isNoGravity()) target.setNoGravity(true); target.setJumping(false);
        if (target instanceof Mob mob) {
            PathNavigation navigation = mob.getNavigation();
            if (!ordinary || navigation.getClass() != GroundPathNavigation.class || navigation.getPath() != null) navigation.stop();
            if (!ordinary || !mob.isNoAi()) mob.setNoAi(true);
        }
        // fallDistance is zeroed on every call, so neither the lift nor the drop builds up fall
        // distance.
        boolean forceStop = AerialSlamMovementSync.forceStop(ordinary && !target.isPassenger() && !target.isVehicle(), s.requestedInitialStop, target.getDeltaMovement()); target.setDeltaMovement(Vec3.ZERO); target.fallDistance = 0;
        // Teleports only when the drift exceeds 1e-6 blocks (squared distance 1e-12). Parts of
        // multipart entities shift by the same offset so they stay aligned with the body.
        if (target.position().distanceToSqr(s.position) > 1.0E-12) { Vec3 offset = s.position.subtract(target.position()); target.teleportTo(s.position.x, s.position.y, s.position.z); if (target.isMultipartEntity() && target.getParts() != null) for (PartEntity<?> part : target.getParts()) part.setPos(part.position().add(offset)); }
        // Pitch and its previous-tick value are both reset to the starting pitch, leaving nothing
        // to interpolate. requestedInitialStop turns true after the first pin and feeds forceStop
        // on later calls; when forceStop holds, hurtMarked makes the server resend the velocity.
        target.setXRot(s.originalXRot); target.xRotO = s.originalXRot; target.setOnGround(s.landed); if (forceStop) target.hurtMarked = true; s.requestedInitialStop = true; target.hasImpulse = true;
    }

    /**
     * Age is the number of ticks since start. The last two values are the top of the lift (origin
     * plus 5) and the floor, which is the landed y once landed and the origin y before that.
     */
    private static SAerialSlamTiltPayload tiltPayload(Slam s, boolean active) {
        return new SAerialSlamTiltPayload(s.target.getId(), s.target.getUUID(), s.started, s.maxTilt, s.motionSeed, (int) (s.level.getGameTime() - s.started), s.impactAge, active, s.origin.y + 5.0, s.landed ? s.position.y : s.origin.y);
    }

    private static void syncTilt(Slam s) { PacketDistributor.sendToPlayersTrackingEntityAndSelf(s.target, tiltPayload(s, true)); }

    /**
     * Players who start tracking mid-slam get the current tilt state at once.
     */
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof LivingEntity target) { Slam s = active(target).get(target); if (s != null) PacketDistributor.sendToPlayer(player, tiltPayload(s, true)); }
    }

    /**
     * A held non-player loses its own tick entirely; a held player still ticks and is pinned
     * before and after.
     */
    @SubscribeEvent public static void pre(EntityTickEvent.Pre event) { Entity entity = event.getEntity(); boolean controlled = enforce(entity); if (controlled && !(entity instanceof ServerPlayer)) event.setCanceled(true); }
    @SubscribeEvent public static void post(EntityTickEvent.Post event) { enforce(event.getEntity()); }

    /**
     * Returns true only for a held target that passes valid and has been pinned; an invalid slam
     * is released here.
     */
    private static boolean enforce(Entity entity) { if (entity.level().isClientSide() || !(entity instanceof LivingEntity target)) return false; Map<LivingEntity, Slam> active = SpellRuntime.peek(target, ACTIVE); if (active == null) return false; Slam slam = active.get(target); if (slam == null) return false; if (!valid(slam)) { release(target); return false; } pin(slam); return true; }

    @SubscribeEvent public static void tick(LevelTickEvent.Post event) {
        // The map is fetched through the server, so it holds slams from every level; entries for
        // other levels are skipped below.
        if (!(event.getLevel() instanceof ServerLevel level)) return; Map<LivingEntity, Slam> active = SpellRuntime.get(level.getServer(), ACTIVE); if (active.isEmpty()) return;
        // Iterates over a copy because release removes entries; the identity check skips a slam
        // that was removed or replaced earlier in this pass.
        for (Slam s : List.copyOf(active.values())) {
            if (s.level != level || active.get(s.target) != s) continue; if (!valid(s)) { release(s.target); continue; }
            long age = level.getGameTime() - s.started;
            // Lift phase: the position follows origin plus liftOffset(age) straight up, with x and
            // z held fixed.
            if (AerialSlamLogic.lifting(age)) { double nextY = s.origin.y + AerialSlamLogic.liftOffset((int) age); s.position = new Vec3(s.origin.x, nextY, s.origin.z); pin(s); continue; }
            // After landing, stunTicks counts up from 0, so the target stays pinned for 29 more
            // ticks and is released on the 30th.
            if (s.landed) { if (++s.stunTicks >= 30) release(s.target); else pin(s); continue; }
            // The fall ends in release after 200 fall ticks or at the world floor. fallTicks is
            // incremented first, so the first step uses fallStep(1).
            if (++s.fallTicks > 200 || s.position.y <= level.getMinBuildHeight()) { release(s.target); continue; }
            // Collision is tested with the box moved to the pinned position, because the entity's
            // own position can differ from it; only the allowed part of the step is applied.
            Vec3 drop = new Vec3(0, -AerialSlamLogic.fallStep(s.fallTicks), 0); Vec3 allowed = Entity.collideBoundingBox(s.target, drop, s.target.getBoundingBox().move(s.position.subtract(s.target.position())), level, List.of()); s.position = s.position.add(allowed); pin(s);
            // AerialSlamLogic.landed compares the requested drop with the allowed one. On landing,
            // the landed tilt state is synced before impact runs.
            if (AerialSlamLogic.landed(drop.y, allowed.y)) { s.landed = true; s.stunTicks = 0; s.impactAge = (int) age; s.target.setOnGround(true); syncTilt(s); impact(s); }
        }
    }

    /**
     * Sends the impact effect to players within 64 blocks and damages the target with the impact
     * source, then hits others around a point 0.15 above the landing spot.
     */
    private static void impact(Slam s) {
        PacketDistributor.sendToPlayersNear(s.level, null, s.position.x, s.position.y, s.position.z, 64, new SAerialSlamImpactPayload(s.position, s.radius, s.motionSeed, s.target.getId(), s.target.getUUID()));
        hurt(s.target, SpellDamage.playerImpact(s.caster, s.source), s.damage); Vec3 center = s.position.add(0, 0.15, 0);
        // A bystander is hit when any of its boxes lies within radius of the center and the ray
        // from the center to that box's center meets no block. Example: radius 4 queries a box 8
        // wide and 4 tall, and a box whose nearest point is 3.9 away gives 15.21 <= 16, so it
        // qualifies.
        for (LivingEntity other : SpellTargets.query(s.level, new AABB(center, center).inflate(s.radius, 2.0, s.radius))) if (other != s.target && ImportedDamage.canHit(s.caster, other) && SpellTargets.anyBox(other, box -> box.distanceToSqr(center) <= s.radius * s.radius && s.level.clip(new ClipContext(center, box.getCenter(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, s.caster)).getType() == HitResult.Type.MISS)) hurt(other, s.source, s.waveDamage);
        s.level.playSound(null, center.x, center.y, center.z, (SoundEvent) ActiveSkillAudio.AERIAL_SLAM_IMPACT.get(), SoundSource.PLAYERS, 2.0f, 1.0f);
    }
    private static void hurt(LivingEntity target, SpellDamage.Source source, float damage) { SpellDamage.hurt(target, source, damage); }

    /**
     * restore runs even when no slam was registered, so a leftover snapshot on its own is still
     * undone.
     */
    private static void release(LivingEntity target) { Slam slam = active(target).remove(target); if (slam != null) PacketDistributor.sendToPlayersTrackingEntityAndSelf(target, tiltPayload(slam, false)); restore(target); }
    /**
     * Does nothing without a snapshot, so repeated calls change nothing. Otherwise it writes the
     * saved values back, zeroes motion, marks the velocity for resend, deletes the snapshot and
     * tells a player's client that control has ended.
     */
    private static void restore(LivingEntity target) {
        if (!target.getPersistentData().contains(SNAPSHOT)) return; CompoundTag s = target.getPersistentData().getCompound(SNAPSHOT);
        target.setNoGravity(s.getBoolean("NoGravity")); target.setXRot(s.getFloat("XRot")); target.setYRot(s.getFloat("YRot")); target.setYHeadRot(s.getFloat("YHeadRot")); target.xRotO = target.getXRot(); target.yRotO = target.getYRot(); if (target instanceof Mob mob) mob.setNoAi(s.getBoolean("NoAI")); target.fallDistance = 0; target.setDeltaMovement(Vec3.ZERO); target.hurtMarked = true; target.getPersistentData().remove(SNAPSHOT); if (target instanceof ServerPlayer player) PacketDistributor.sendToPlayer(player, new SAerialSlamControlPayload(false));
    }

    /**
     * Releases every slam whose target or caster is leaving, so a departing caster also frees its
     * target.
     */
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent event) { if (event.getLevel().isClientSide()) return; Map<LivingEntity, Slam> active = SpellRuntime.peek(event.getEntity(), ACTIVE); if (active != null) for (Slam s : List.copyOf(active.values())) if (s.target == event.getEntity() || s.caster == event.getEntity()) release(s.target); }
    /**
     * An entity that arrives with a snapshot but no active slam, such as one saved mid-slam, gets
     * its saved state back.
     */
    @SubscribeEvent public static void join(EntityJoinLevelEvent event) { if (!event.getLevel().isClientSide() && event.getEntity() instanceof LivingEntity living && !isControlled(living)) restore(living); }
    /**
     * Releases every held target on shutdown, so no target keeps the forced flags or the snapshot.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { Map<LivingEntity, Slam> active = SpellRuntime.peek(event.getServer(), ACTIVE); if (active == null) return; for (LivingEntity target : List.copyOf(active.keySet())) release(target); }

    /**
     * The remaining handlers cancel teleports of any held entity, and attacks, item use, clicks,
     * interactions, mining and block breaking by a held player.
     */
    @SubscribeEvent public static void teleport(EntityTeleportEvent event) { if (isControlled(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void attack(AttackEntityEvent event) { if (isControlled(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void use(PlayerInteractEvent.RightClickItem event) { if (isControlled(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void block(PlayerInteractEvent.RightClickBlock event) { if (isControlled(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void interact(PlayerInteractEvent.EntityInteract event) { if (isControlled(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void interactAt(PlayerInteractEvent.EntityInteractSpecific event) { if (isControlled(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void mine(PlayerInteractEvent.LeftClickBlock event) { if (isControlled(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void breakBlock(BlockEvent.BreakEvent event) { if (isControlled(event.getPlayer())) event.setCanceled(true); }
}
