/*
 * Runs each field on the server from cast to collapse. cast stores one Field per caster in a State
 * held through RuntimeScope. Each post server tick drops invalid fields, collapses those whose
 * timeline has expired and otherwise pulls visible targets toward the center. Clients are told
 * START, BURST and STOP through visual payloads. While collapse damage is dealt, the target is
 * recorded in State so that the knockback handler can cancel that hit's knockback.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.combat.targeting.SpellTargets;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.impl.spellport.ImportedDamage;
import com.dalbenia.edenpower.impl.util.ActiveSkillAudio;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "eden_power")
public final class DomainCollapseTracker {

    /**
     * searchBounds is computed once from the clamped radius and matches the vertical band tested
     * in DomainCollapseLogic.contains.
     */
    private record Field(UUID id, ServerPlayer caster, ServerLevel level, Vec3 center, float damage,
                         float radius, float pull, DomainCollapseLogic.Timeline timeline,
                         SpellDamage.Source source, AABB searchBounds) {
    }

    private static final class State {
        /**
         * Keyed by caster UUID, so each caster has at most one live field, and fields are ticked
         * in cast order.
         */
        final Map<UUID, Field> fields = new LinkedHashMap<>();
        // Target currently being hurt by a collapse; its knockback is cancelled.
        LivingEntity collapsingTarget;

        void clear() {
            fields.clear();
            collapsingTarget = null;
        }
    }

    /**
     * The state is created and cleared through RuntimeScope instead of living in a plain static
     * field.
     */
    private static final RuntimeScope.Key<State> STATE = new RuntimeScope.Key<>(State::new, State::clear);

    public static void cast(ServerPlayer caster, Vec3 center, float damage, float radius, float pull) {
        Map<UUID, Field> fields = SpellRuntime.get(caster, STATE).fields;
        // Stopping and removing the old field first means a recast restarts the timer instead of
        // running two fields at once.
        Field old = fields.remove(caster.getUUID());
        if (old != null) send(old, DomainCollapseVisualPayload.STOP);
        ServerLevel level = caster.serverLevel();
        float safe = DomainCollapseLogic.safeRadius(radius);
        AABB search = new AABB(center.x - safe, center.y - 1, center.z - safe, center.x + safe,
                center.y + 2.5, center.z + safe);
        // The random UUID identifies this field to clients. The timeline starts at the current
        // game time of the caster's level.
        Field field = new Field(UUID.randomUUID(), caster, level, center, damage, safe,
                DomainCollapseLogic.safePull(pull), new DomainCollapseLogic.Timeline(level.getGameTime()),
                SpellDamage.source(caster, DomainCollapseActiveSkill.ID), search);
        fields.put(caster.getUUID(), field);
        send(field, DomainCollapseVisualPayload.START);
        level.playSound(null, center.x, center.y, center.z, ActiveSkillAudio.AMETHYST_BLOCK_CHIME.get(),
                SoundSource.PLAYERS, 2, .65F);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        Map<UUID, Field> fields = SpellRuntime.get(event.getServer(), STATE).fields;
        if (fields.isEmpty()) return;
        // Impulses are gathered across all fields before any is applied, so a target inside two
        // fields gets only the stronger pull, once.
        Map<LivingEntity, Vec3> pulls = new LinkedHashMap<>();
        // Iterates over a copy because fields are removed inside the loop.
        for (Field field : List.copyOf(fields.values())) {
            ServerPlayer caster = field.caster;
            // The field is dropped without damage if the caster died, left, changed dimension, is
            // no longer the object the player list holds for that UUID, lost the skill, or if the
            // center chunk is unloaded.
            if (!caster.isAlive() || caster.isRemoved() || caster.isSpectator()
                    || caster.level() != field.level
                    || event.getServer().getPlayerList().getPlayer(caster.getUUID()) != caster
                    || !caster.getData(SpellData.DATA).isActiveSkillUnlocked(DomainCollapseActiveSkill.ID)
                    || !field.level.hasChunkAt(BlockPos.containing(field.center))) {
                send(field, DomainCollapseVisualPayload.STOP);
                // The two-argument remove only deletes the entry if it still maps to this field.
                fields.remove(caster.getUUID(), field);
                continue;
            }
            // On the tick the timeline is claimed, the field deals its damage and ends, with no
            // pull.
            if (field.timeline.claim(field.level.getGameTime())) {
                collapse(field);
                fields.remove(caster.getUUID(), field);
                continue;
            }
            // Age 0 means the field started at this game time, so there is no pull on the cast
            // tick.
            if (field.timeline.age(field.level.getGameTime()) == 0) continue;
            for (LivingEntity target : targets(field)) {
                // Entities riding something are not pulled.
                if (target.isPassenger()) continue;
                Vec3 impulse = DomainCollapseLogic.pullImpulse(field.center, target.position(),
                        target.getDeltaMovement(), field.pull,
                        target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE),
                        target instanceof Player);
                pulls.merge(target, impulse, DomainCollapseLogic::stronger);
            }
        }
        pulls.forEach((target, impulse) -> {
            // Skips effectively zero impulses. hurtMarked makes the server send the new velocity
            // to clients.
            if (target.isAlive() && !target.isRemoved() && impulse.lengthSqr() > 1.0e-12) {
                target.setDeltaMovement(target.getDeltaMovement().add(impulse));
                target.hurtMarked = true;
            }
        });
    }

    private static List<LivingEntity> targets(Field f) {
        Vec3 c = f.center;
        // A target must pass canAffect, must not be invulnerable to this field's damage source,
        // and must have a box that is both in range and in line of sight.
        return SpellTargets.query(f.level, f.searchBounds, t -> canAffect(f.caster, t)
                && !t.isInvulnerableTo(f.source) && visible(f, t));
    }

    public static boolean canAffect(Player caster, LivingEntity target) {
        // Excludes unpickable entities, targets that ImportedDamage refuses, and creative players.
        if (!SpellTargets.pickable(target) || !ImportedDamage.canHit(caster, target)
                || (target instanceof Player player && player.isCreative())) return false;
        // A pet is spared if the caster owns it, or if its loaded owner and the caster are allied
        // in either direction.
        if (target instanceof TamableAnimal pet && pet.getOwnerUUID() != null) {
            if (pet.getOwnerUUID().equals(caster.getUUID())) return false;
            LivingEntity owner = pet.getOwner();
            if (owner != null && (owner.isAlliedTo(caster) || caster.isAlliedTo(owner))) return false;
        }
        return true;
    }

    private static boolean visible(Field f, LivingEntity target) {
        return SpellTargets.anyBox(target, box -> {
            // Passes if any box from SpellTargets.anyBox is inside the field, has loaded chunks
            // along the line to its center, and is reached by a block-collider ray that ignores
            // fluids.
            if (!DomainCollapseLogic.contains(f.center, box, f.radius)) return false;
            Vec3 c = box.getCenter();
            if (!loadedPath(f.level, f.center, c)) return false;
            return f.level.clip(new ClipContext(f.center, c, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, f.caster)).getType() == HitResult.Type.MISS;
        });
    }

    public static boolean loadedPath(ServerLevel level, Vec3 from, Vec3 to) {
        // Samples every half block including both ends, so 24 blocks gives 48 steps and 49 checks.
        // A zero distance still checks one point twice.
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) * 2));
        for (int i = 0; i <= steps; i++) {
            if (!level.hasChunkAt(BlockPos.containing(from.lerp(to, (double) i / steps)))) return false;
        }
        return true;
    }

    private static void collapse(Field field) {
        for (LivingEntity target : targets(field)) {
            // The core bonus uses the horizontal distance to the target box closest to the center.
            float damage = DomainCollapseLogic.damage(field.damage,
                    DomainCollapseLogic.horizontalDistance(field.center, SpellTargets.closestBox(target, field.center).getCenter()));
            if (!Float.isFinite(damage) || damage <= 0) continue;
            State state = SpellRuntime.get(field.caster, STATE);
            LivingEntity previous = state.collapsingTarget;
            // The previous value is restored in finally, so a nested hurt call or an exception
            // cannot leave the wrong target marked.
            try {
                state.collapsingTarget = target;
                SpellDamage.hurt(target, field.source, damage);
            } finally {
                state.collapsingTarget = previous;
            }
        }
        // BURST is sent after all damage and is followed by the break sound.
        send(field, DomainCollapseVisualPayload.BURST);
        Vec3 c = field.center;
        field.level.playSound(null, c.x, c.y, c.z, ActiveSkillAudio.AMETHYST_BLOCK_BREAK.get(),
                SoundSource.PLAYERS, 2, .7F);
    }

    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        // Uses peek, and nothing is cancelled when no state exists or the entity is not the one
        // being hurt right now.
        State state = SpellRuntime.peek(event.getEntity(), STATE);
        if (state != null && event.getEntity() == state.collapsingTarget) event.setCanceled(true);
    }

    private static void send(Field f, int stage) {
        DomainCollapseVisuals.send(f.level, new DomainCollapseVisualPayload(
                f.level.dimension().location(), f.id, stage, f.center, f.radius));
    }

    private DomainCollapseTracker() {
    }
}
