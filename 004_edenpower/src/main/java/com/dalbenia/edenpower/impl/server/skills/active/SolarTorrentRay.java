/*
 * Finds what the solar torrent beam strikes. The ray starts at the caster's eyes and follows the
 * view direction for the safe range. It is cut short at the first sample in an unloaded chunk or
 * outside the world, then clipped against block colliders. The nearest eligible living body before
 * that end wins. If nothing is hit and the caster is a player, assisted aim may pick a target for
 * which canAffect holds, and the whole trace is redone along the corrected direction. canAffect
 * and canHitTarget give the shared eligibility rules used by the tracker and by targeting checks.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.combat.targeting.ActiveSkillTargetingHelper;
import com.dalbenia.edenpower.impl.combat.targeting.SpellTargets;
import com.dalbenia.edenpower.impl.compat.SpellRaycast;
import com.dalbenia.edenpower.impl.spellport.ImportedDamage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** First eligible body on the beam path. */
public final class SolarTorrentRay {
    /**
     * target is the living entity resolved from body by SpellTargets.living, and the two may
     * differ. hit is true when a block or a body stopped the beam.
     */
    public record Contact(Vec3 start, Vec3 end, @Nullable LivingEntity target, boolean hit, @Nullable Entity body) {
        /** Uses the target itself as the collision body. */
        public Contact(Vec3 start, Vec3 end, @Nullable LivingEntity target, boolean hit) {
            this(start, end, target, hit, target);
        }

        public @Nullable LivingEntity target() { return target; }
        public @Nullable Entity body() { return body; }
    }

    public static Contact trace(LivingEntity caster, float range, float partialTick) {
        Level level = caster.level();
        Vec3 start = caster.getEyePosition(partialTick);
        Vec3 originalEnd = start.add(
                caster.getViewVector(partialTick).normalize().scale(SolarTorrentLogic.safeRange(range)));
        // Samples four points per block, so a 14-block range gives 56 samples 0.25 blocks apart.
        int steps = Math.max(1, (int) Math.ceil(start.distanceTo(originalEnd) * 4));
        Vec3 end = start;
        for (int step = 1; step <= steps; step++) {
            Vec3 next = start.lerp(originalEnd, step / (double) steps);
            // Stops at the first bad sample, so the block clip never reaches unloaded or
            // out-of-bounds space. end stays at the last good sample, or at start.
            if (!level.hasChunkAt(BlockPos.containing(next)) || !level.isInWorldBounds(BlockPos.containing(next))) break;
            end = next;
        }
        SpellRaycast.Contact block = SpellRaycast.clip(level, new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster), partialTick);
        end = block.getLocation();
        boolean hitBlock = block.getType() != HitResult.Type.MISS;
        Contact direct = traceBodies(caster, start, end, hitBlock, partialTick);
        // Only player casters get the aim-assist retry.
        if (direct.target() != null
                || !(caster instanceof Player player)) return direct;

        ActiveSkillTargetingHelper.AimPoint aim = ActiveSkillTargetingHelper.assistedAim(
                caster, start, end, SolarTorrentLogic.safeRange(range), hitBlock, partialTick,
                entity -> entity instanceof LivingEntity living && canAffect(player, living));
        if (aim.target() == null) return direct;
        Vec3 direction = aim.point().subtract(start).normalize();
        // The corrected ray again spans the full safe range and is truncated and clipped by the
        // same rules as the first pass.
        Vec3 correctedEnd = start.add(direction.scale(SolarTorrentLogic.safeRange(range)));
        end = start;
        int correctedSteps = Math.max(1, (int) Math.ceil(start.distanceTo(correctedEnd) * 4));
        for (int step = 1; step <= correctedSteps; step++) {
            Vec3 next = start.lerp(correctedEnd, step / (double) correctedSteps);
            if (!level.hasChunkAt(BlockPos.containing(next))
                    || !level.isInWorldBounds(BlockPos.containing(next))) break;
            end = next;
        }
        SpellRaycast.Contact correctedBlock = SpellRaycast.clip(level, new ClipContext(
                        start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster),
                partialTick);
        return traceBodies(caster, start, correctedBlock.getLocation(),
                correctedBlock.getType() != HitResult.Type.MISS, partialTick);
    }

    private static Contact traceBodies(LivingEntity caster, Vec3 start, Vec3 blockEnd,
                                       boolean hitBlock, float partialTick) {
        Vec3 end = blockEnd;
        boolean hitBody = hitBlock;
        LivingEntity target = null;
        Entity body = null;
        // Only bodies closer than the block end can replace it, because the best distance starts
        // at the squared segment length.
        double best = start.distanceToSqr(end);
        // The candidate query box covers the segment and is grown by 1 block on each side.
        for (Entity entity : SpellTargets.bodies(
                caster.level(), caster, new AABB(start, end).inflate(1),
                candidate -> candidate instanceof LivingEntity
                        && candidate.isAlive()
                        && !candidate.isRemoved()
                        && !candidate.isSpectator()
                        && SpellTargets.pickable(candidate))) {
            LivingEntity living = SpellTargets.living(entity);
            // Shift the box to the entity's interpolated position at partialTick.
            AABB box = entity.getBoundingBox().move(
                    entity.getPosition(partialTick).subtract(entity.position()));
            Vec3 hit = intersection(box, start, end);
            // The small margin means a later body at an equal distance does not replace an earlier
            // one.
            if (hit != null && start.distanceToSqr(hit) < best - 1.0E-7D) {
                best = start.distanceToSqr(hit);
                end = hit;
                target = living;
                body = entity;
                hitBody = true;
            }
        }
        // When no body is closer, hitBody keeps the block result and target and body stay null.
        return new Contact(start, end, target, hitBody, body);
    }

    public static boolean canAffect(Player caster, @Nullable LivingEntity target) {
        // Rejects null, unpickable and damage-blocked targets, as well as players in creative
        // mode.
        if (target == null
                || !SpellTargets.pickable(target)
                || !ImportedDamage.canHit(caster, target)
                || (target instanceof Player other && other.isCreative())) return false;
        // Skip pets owned by or allied with the caster.
        if (target instanceof TamableAnimal pet && pet.getOwnerUUID() != null) {
            // Rejects pets owned by the caster, and pets whose owner is allied with the caster in
            // either direction.
            if (pet.getOwnerUUID().equals(caster.getUUID())) return false;
            LivingEntity owner = pet.getOwner();
            if (owner != null && (owner.isAlliedTo(caster) || caster.isAlliedTo(owner))) return false;
        }
        return true;
    }

    public static boolean canHitTarget(Player caster, float range, float partialTick) {
        LivingEntity target = trace(caster, range, partialTick).target();
        // canAffect returns false for null, so the invulnerability checks only run on a real
        // target.
        return canAffect(caster, target)
                && !target.isInvulnerable()
                && (!(target instanceof Player victim) || !victim.getAbilities().invulnerable);
    }

    public static @Nullable Vec3 intersection(AABB box, Vec3 start, Vec3 end) {
        // A segment that begins inside the box hits at its start. Otherwise the result is the
        // entry point, or null when the segment misses.
        return box.contains(start) ? start : box.clip(start, end).orElse(null);
    }

    private SolarTorrentRay() {}
}
