/*
 * Runs a server-side projectile that moves in straight steps of up to 2 blocks, for at most 48
 * blocks, and stops on the first attackable body in its path. A hit deals the first damage and
 * turns the entity into a mark on that target. Once a mark exists, each tick only runs `tickMark`,
 * which follows the target and, 16 game ticks after the hit, deals delayed damage scaled by how
 * far the projectile flew. Every tick first re-checks the caster; any failed check discards the
 * entity. Visual packets go out at each stage, and removal sends a stop packet unless the collapse
 * already played.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.combat.targeting.SpellTargets;
import com.dalbenia.edenpower.impl.compat.SpellRaycast;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.impl.spellport.ImportedDamage;
import com.dalbenia.edenpower.impl.spellport.ModEntities;
import com.dalbenia.edenpower.impl.util.ActiveSkillAudio;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public final class RiftPierceEntity extends Projectile {
    /**
     * Stays zero unless the casting constructor sets it. Its squared length is then below 0.99, so
     * the first server tick that reaches the flight step discards the entity.
     */
    private Vec3 direction = Vec3.ZERO;
    /**
     * Blocks flown so far. It feeds both `stepLength` and the mark's damage tier.
     */
    private double travelled;
    private float initialDamage;
    private float delayedDamage;
    /**
     * Null for entities read from save data, which makes `tick` discard them.
     */
    private SpellDamage.CastCredit credit;
    private RiftPierceLogic.Mark mark;
    /**
     * Set just before the collapse, so `remove` skips sending the stop packet.
     */
    private boolean completedVisual;

    public RiftPierceEntity(EntityType<? extends RiftPierceEntity> type, Level level) {
        super(type, level);
        // Movement is done by `setPos` in `tick`, not by velocity, so gravity is turned off.
        this.setNoGravity(true);
    }

    public RiftPierceEntity(ServerPlayer caster, Vec3 origin, Vec3 direction, float initial, float delayed) {
        this(ModEntities.RIFT_PIERCE.get(), caster.level());
        setOwner(caster);
        setPos(origin);
        // Aligns the previous position with the origin, so the first tick does not interpolate
        // from elsewhere.
        setOldPosAndRot();
        this.direction = direction;
        initialDamage = initial;
        delayedDamage = delayed;
        credit = SpellDamage.credit(caster, RiftPierceActiveSkill.ID);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        // The 60-tick cap covers the full life: 48 blocks at 2 per tick take 24 ticks, and the
        // mark adds 16 more, for 40 ticks. The skill must also still be unlocked on every tick.
        if (!(getOwner() instanceof ServerPlayer caster)
                || !caster.isAlive() || caster.isRemoved() || caster.isSpectator()
                || caster.level() != level() || credit == null || tickCount > 60
                || !caster.getData(SpellData.DATA).isActiveSkillUnlocked(RiftPierceActiveSkill.ID)) {
            discard();
            return;
        }

        // Once marked, the entity never moves along its flight path again.
        if (mark != null) {
            tickMark(server, caster);
            return;
        }

        double step = RiftPierceLogic.stepLength(travelled);
        // A direction with squared length below 0.99, or no remaining range, ends the flight.
        if (step <= 0.0 || direction.lengthSqr() < 0.99) {
            discard();
            return;
        }
        Vec3 from = position();
        Vec3 end = from.add(direction.scale(step));
        // Both the current and next positions must be in loaded chunks; otherwise the entity is
        // discarded rather than moved.
        if (!server.hasChunkAt(blockPosition()) || !server.hasChunkAt(BlockPos.containing(end))) {
            discard();
            return;
        }

        SpellRaycast.Contact block = SpellRaycast.clip(server, new ClipContext(
                from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // A block hit shortens the segment to the block contact point.
        boolean blocked = block.getType() != HitResult.Type.MISS;
        if (blocked) {
            end = block.getLocation();
        }

        // The search box covers the segment plus 0.25 blocks on each side, and only entities
        // passing `canAttack` are kept.
        List<Entity> targets = SpellTargets.bodies(server, this,
                new AABB(from, end).inflate(0.25),
                candidate -> canAttack(caster, candidate));
        // Boxes are mapped in the same order as `targets`, so `contact.index()` indexes `targets`.
        RiftPierceLogic.Contact contact = RiftPierceLogic.firstContact(
                from, end,
                targets.stream().map(Entity::getBoundingBox).toList(),
                blocked);
        Vec3 destination = contact == null ? end : contact.point();
        // With no contact and no real movement, for example a block right at the start point, the
        // entity is discarded instead of sitting still.
        if (contact == null && !RiftPierceLogic.hasFlightMovement(from, destination)) {
            discard();
            return;
        }

        RiftPierceVisuals.trail(server, getId(), from, destination);
        setPos(destination);
        // Only the distance actually moved is added. A step cut short by a hit therefore counts
        // its partial length toward the damage tier.
        travelled += from.distanceTo(destination);

        if (contact == null) {
            // A step that hit a block ends the flight, and so does reaching range: after 24 full
            // steps, `travelled` is 48 and `stepLength` returns 0.
            if (blocked || RiftPierceLogic.stepLength(travelled) <= 0.0) {
                discard();
            }
            return;
        }

        Entity body = targets.get(contact.index());
        LivingEntity target = SpellTargets.living(body);
        if (target == null) {
            discard();
            return;
        }
        // The cover check casts a ray from the step start to the nearest point of the body. A
        // block strictly closer than that point, with a 1e-7 margin, means the body sits behind
        // cover, so there is no hit.
        Vec3 bodyPoint = RiftPierceLogic.closestBodyPoint(body.getBoundingBox(), destination);
        SpellRaycast.Contact cover = SpellRaycast.clip(server, new ClipContext(
                from, bodyPoint, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (cover.getType() != HitResult.Type.MISS
                && from.distanceToSqr(cover.getLocation()) < from.distanceToSqr(bodyPoint) - 1.0e-7) {
            discard();
            return;
        }
        // A true result from the impact event cancels the hit, and the entity is discarded before
        // any damage.
        if (EventHooks.onProjectileImpact(this,
                new EntityHitResult(body, destination))) {
            discard();
            return;
        }

        SpellDamage.Source source = damageSource(caster);
        // Zero, negative, NaN and infinite damage values are skipped.
        if (initialDamage > 0.0f && Float.isFinite(initialDamage)) {
            SpellDamage.hurt(body, source, initialDamage);
        }
        // A mark is placed only if the first hit actually dealt damage and the target still passes
        // `canAttack` afterwards.
        if (!source.dealtDamage || !canAttack(caster, target)) {
            discard();
            return;
        }
        // The tier is fixed here from the total distance flown, and the detonation tick is fixed
        // from the current game time.
        mark = new RiftPierceLogic.Mark(target.getUUID(), server.getGameTime(), travelled);
        RiftPierceVisuals.mark(server, getId(), target, mark.empowered(), 0);
        // The hit sound uses pitch 1.7 for medium and far tiers and 1.2 for near.
        server.playSound(null, getX(), getY(), getZ(),
                ActiveSkillAudio.AMETHYST_CLUSTER_BREAK.get(), SoundSource.PLAYERS,
                2.0f, mark.empowered() ? 1.7f : 1.2f);
    }

    /**
     * Creative-mode players are never valid targets.
     */
    private static boolean canAttack(ServerPlayer caster, Entity entity) {
        LivingEntity living = SpellTargets.living(entity);
        return living != null && SpellTargets.pickable(living)
                && ImportedDamage.canHit(caster, living)
                && !(living instanceof Player player && player.isCreative());
    }

    /**
     * Magic damage, with this entity as the direct source and the caster as the owner, carrying
     * the cast credit.
     */
    private SpellDamage.Source damageSource(ServerPlayer caster) {
        return new SpellDamage.Source(
                damageSources().magic().typeHolder(), this, caster, credit);
    }

    private void tickMark(ServerLevel server, ServerPlayer caster) {
        // The target is looked up by UUID on every tick; if it is gone or no longer attackable,
        // the mark ends without detonating.
        Entity found = server.getEntity(mark.target());
        if (!(found instanceof LivingEntity target) || !canAttack(caster, target)) {
            discard();
            return;
        }
        // The entity follows the target's centre, so later sounds and a stop packet come from the
        // target's position.
        setPos(target.getBoundingBox().getCenter());
        int age = mark.age(server.getGameTime());
        // `claim` returns true once, on the first tick at or after the detonation time. After
        // that, the entity is discarded.
        if (mark.claim(server.getGameTime())) {
            float damage = RiftPierceLogic.delayedDamage(delayedDamage, mark.damageTier());
            if (damage > 0.0f && Float.isFinite(damage)) {
                ImportedDamage.hurtWithoutCooldown(
                        target, damageSource(caster), damage);
            }
            completedVisual = true;
            RiftPierceVisuals.collapse(server, getId(), target, mark.empowered());
            server.playSound(null, getX(), getY(), getZ(),
                    ActiveSkillAudio.AMETHYST_BLOCK_BREAK.get(), SoundSource.PLAYERS,
                    2.0f, 0.7f);
            discard();
            return;
        }
        // While waiting, the mark visual is refreshed every other tick, with its age running from
        // 0 to 16.
        if (age % 2 == 0) {
            RiftPierceVisuals.mark(server, getId(), target, mark.empowered(), age);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // The `isRemoved` check sends at most one stop packet per entity. `completedVisual` skips
        // it after a collapse.
        if (!isRemoved() && !completedVisual && level() instanceof ServerLevel server) {
            RiftPierceVisuals.stop(server, getId(), position());
        }
        super.remove(reason);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // No flight or mark state is saved. Clearing the credit makes a reloaded entity discard
        // itself on its next server tick.
        credit = null;
    }
}
