/*
 * Implements the shock active skill. It reads per-level tuning from the skill catalog, falling
 * back to fixed constants, raycasts a target, damages it with spell-power-scaled damage and sends
 * an arc visual to nearby players. When chaining is configured and another eligible entity stands
 * near the first target, it hands off to ShockChainTracker. The tracker calls back into
 * nextChainTarget, broadcastArc and finishArc for each later hop. The viewers set and cast id are
 * shared by every hop of one cast, so anyone who saw an earlier arc also receives later arcs and
 * the finish message.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.codex.server.CodexPerkEffects;
import com.dalbenia.edenpower.impl.combat.targeting.ActiveSkillTargetingHelper;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;
import com.dalbenia.edenpower.impl.spell.ActiveSkillTargeting;
import com.dalbenia.edenpower.network.SShockArcPayload;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShockActiveSkill implements ActiveSkill {
    public static final String ID = "shock";

    /**
     * Fallbacks apply when the catalog has no shock skill or no value set for the key; 400 ticks
     * is 20 seconds at 20 ticks per second.
     */
    private static final int FALLBACK_COOLDOWN_TICKS = 400;
    private static final float FALLBACK_MANA_COST = 30.0f;
    private static final float FALLBACK_DAMAGE = 6.0f;
    private static final int FALLBACK_RANGE = 20;
    private static final int FALLBACK_CHAIN_TARGETS = 2;
    private static final float FALLBACK_CHAIN_RADIUS = 8.0f;
    /**
     * Compared squared against player distances, so the effective threshold is 4096.
     */
    private static final double BROADCAST_RADIUS = 64.0;

    @Override
    public @NotNull Set<String> requiredValueKeys() {
        // These keys must match the strings the accessors below pass to valueSet.
        return Set.of("cooldown_seconds", "mana_cost", "damage", "range", "chain_targets", "chain_radius_blocks");
    }

    @Override
    public @NotNull String id() {
        return ID;
    }

    @Override
    public int cooldownTicks(int level) {
        ValueSet values = valueSet("cooldown_seconds");
        if (values == null) {
            return FALLBACK_COOLDOWN_TICKS;
        }
        // Configured seconds become ticks, e.g. 12.5 s gives 250 ticks; negative values clamp to
        // 0.
        return Math.max(0, Math.round(values.getValue(level) * 20.0f));
    }

    @Override
    public float manaCost(int level) {
        ValueSet values = valueSet("mana_cost");
        if (values == null) {
            return FALLBACK_MANA_COST;
        }
        return Math.max(0.0f, values.getValue(level));
    }

    @Override
    public float baseSpellDamage(int level) {
        ValueSet values = valueSet("damage");
        if (values == null) {
            return FALLBACK_DAMAGE;
        }
        return Math.max(0.0f, values.getValue(level));
    }

    @Override
    public ActiveSkillTargeting targeting() {
        return ActiveSkillTargeting.TARGETED;
    }

    @Override
    public int targetRange(int level) {
        ValueSet values = valueSet("range");
        if (values == null) {
            return FALLBACK_RANGE;
        }
        // Rounded first, so a configured 0.4 becomes 0 and falls back to 20 instead of disabling
        // targeting.
        int range = Math.round(values.getValue(level));
        return range > 0 ? range : FALLBACK_RANGE;
    }

    public int chainTargets(int level) {
        ValueSet values = valueSet("chain_targets");
        if (values == null) {
            return FALLBACK_CHAIN_TARGETS;
        }
        // Zero disables chaining entirely, because castOnTarget only starts a chain when this is
        // positive.
        return Math.max(0, Math.round(values.getValue(level)));
    }

    public float chainRadius(int level) {
        ValueSet values = valueSet("chain_radius_blocks");
        if (values == null) {
            return FALLBACK_CHAIN_RADIUS;
        }
        float radius = values.getValue(level);
        // A zero or negative radius falls back to 8 blocks rather than producing an empty search
        // box.
        return radius > 0.0f ? radius : FALLBACK_CHAIN_RADIUS;
    }

    @Override
    public void cast(@NotNull ServerPlayer player, int level) {
        // A miss does nothing here; mana and cooldown are not touched by this method.
        Entity aimed = ActiveSkillTargetingHelper.raycastTarget(player, targetRange(level));
        if (aimed != null) {
            castOnTarget(player, aimed, level);
        }
    }

    @Override
    public void castOnTarget(@NotNull ServerPlayer player, @NotNull Entity target, int level) {
        ServerLevel server = player.serverLevel();
        Vec3 from = InstantCastOrigin.of(player);
        Vec3 first = target.getBoundingBox().getCenter();
        // One random id groups the first arc, all chain hops and the final finish message for the
        // client.
        UUID castId = UUID.randomUUID();
        int remaining = chainTargets(level);
        // Decided before damage is dealt, excluding caster and first target, so the first arc
        // packet can say whether a hop will follow.
        boolean chains = remaining > 0
                && nextChainTarget(server, player, first, chainRadius(level), Set.of(player.getUUID(), target.getUUID())) != null;

        Set<UUID> viewers = new HashSet<>();
        // Hop 0 is the initial arc; this call fills viewers, which the chain reuses.
        broadcastArc(server, from, first, castId, 0, chains, target, viewers);

        float spellDamage = ActiveSkillScaling.spellDamage(
                baseSpellDamage(level),
                AttributeRegistry.safeValue(player, AttributeRegistry.SPELL_POWER));
        SpellDamage.Source source = SpellDamage.source(player, ID);
        if (spellDamage > 0.0f) {
            SpellDamage.hurt(target, source, spellDamage);
        }
        if (chains) {
            // The first arc's length is passed so the tracker can time the first hop from it.
            ShockChainTracker.start(player, target, first, from.distanceTo(first), remaining, chainRadius(level),
                    spellDamage, source, castId, viewers);
        }
    }

    @Nullable
    static LivingEntity nextChainTarget(ServerLevel level, ServerPlayer caster, Vec3 center, double radius, Set<UUID> hit) {
        // The search box is a cube reaching radius along each axis; no spherical check follows,
        // and the closest candidate by center distance wins.
        AABB search = new AABB(center, center).inflate(radius);
        // Skips dead, unpickable, spectating, already-hit, caster, allied and codex-excluded
        // entities.
        List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, search,
                entity -> entity.isAlive()
                        && entity.isPickable()
                        && !entity.isSpectator()
                        && !hit.contains(entity.getUUID())
                        && entity != caster
                        && !caster.isAlliedTo(entity)
                        && !CodexPerkEffects.excludesAutomaticTarget(caster, entity));
        // Picks the candidate whose bounding-box center is nearest; on equal distances min keeps
        // the first encountered.
        return candidates.stream()
                .min(Comparator.comparingDouble(entity -> entity.getBoundingBox().getCenter().distanceToSqr(center)))
                .orElse(null);
    }

    static void broadcastArc(ServerLevel level, Vec3 from, Vec3 to, UUID castId, int hop, boolean chained, Entity target, Set<UUID> viewers) {
        var payload = new SShockArcPayload(from, to, level.random.nextLong(), true, castId, hop, chained, false,
                target.getId(), target.getBbWidth(), target.getBbHeight());
        for (ServerPlayer player : level.players()) {
            // A player receives the arc if already a viewer or within 64 blocks of either
            // endpoint; adding them keeps them receiving later hops even after moving away.
            if (viewers.contains(player.getUUID())
                    || player.position().distanceToSqr(from) < BROADCAST_RADIUS * BROADCAST_RADIUS
                    || player.position().distanceToSqr(to) < BROADCAST_RADIUS * BROADCAST_RADIUS) {
                viewers.add(player.getUUID());
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    /**
     * Sent only to recorded viewers, with no distance check, so everyone who saw an arc of this
     * cast is told it ended.
     */
    static void finishArc(ServerLevel level, UUID castId, int hop, Vec3 to, Set<UUID> viewers) {
        var payload = SShockArcPayload.finish(castId, hop, to);
        for (ServerPlayer player : level.players()) {
            if (viewers.contains(player.getUUID())) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    private ValueSet valueSet(String key) {
        // Looked up on every call; a missing skill yields null, which each accessor turns into its
        // fallback.
        SkillView skill = SkillCatalog.get().getISkill(ID);
        return skill == null ? null : skill.getValueSet(key);
    }
}
