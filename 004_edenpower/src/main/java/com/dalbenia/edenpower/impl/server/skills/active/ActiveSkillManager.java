/*
 * Runs server-side active skill casting from request to cooldown. A request passes a fixed chain
 * of checks before any mana is reserved: control states, toggle-style recasts, unlock, level and
 * enable state, cooldown, target and mana. After the checks the skill either fires at once or
 * opens a channel session in ChannelSessions. tick advances that session each tick, and
 * cancelChannel ends it on input, damage, progress changes, clearChannel or server stop. Cooldowns
 * are written to the player's SpellData and mirrored to the client with cooldown payloads, and
 * each entry point that touches casting is wrapped in SpellCastResources.enter/leave.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.impl.core.ServerThreadAccess;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;
import com.dalbenia.edenpower.impl.server.mana.ManaManager;
import com.dalbenia.edenpower.impl.server.skills.UnbrokenChantProtection;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillCastType;
import com.dalbenia.edenpower.impl.spell.ActiveSkillCooldownPolicy;
import com.dalbenia.edenpower.impl.spell.ActiveSkillRegistry;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;
import com.dalbenia.edenpower.impl.spell.ActiveSkillTargeting;
import com.dalbenia.edenpower.impl.spell.CastTargets;
import com.dalbenia.edenpower.impl.spell.ChannelSession;
import com.dalbenia.edenpower.impl.spell.ChannelSessions;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.impl.spell.SpellFacts;
import com.dalbenia.edenpower.impl.spellport.ImportedActiveSkill;
import com.dalbenia.edenpower.impl.spellport.ImportedDamage;
import com.dalbenia.edenpower.impl.spellport.ShadowLurkManager;
import com.dalbenia.edenpower.impl.util.AttributeUpdates;
import com.dalbenia.edenpower.network.SActiveSkillChannelPayload;
import com.dalbenia.edenpower.network.SActiveSkillCooldownPayload;
import com.dalbenia.edenpower.network.SActiveSkillCooldownSnapshotPayload;
import com.dalbenia.edenpower.network.SActiveSkillInstantPosePayload;
import com.dalbenia.edenpower.network.SChantSoundPayload;
import com.dalbenia.edenpower.network.SSpellWheelPayload;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Stateless singleton: all per-player state lives in SpellData, ChannelSessions and the helper
 * managers, so the one instance can be shared.
 */
public final class ActiveSkillManager {
    private static final ActiveSkillManager INSTANCE = new ActiveSkillManager();
    /**
     * The same modifier id is used when applying and when removing the channel slowdown, so
     * removeModifier finds exactly the modifier that applyChannelMoveSpeed set.
     */
    private static final ResourceLocation CHANNEL_MOVE_MODIFIER = AttributeRegistry.CHANNEL_MOVE_MODIFIER;

    private ActiveSkillManager() {
    }

    public static ActiveSkillManager get() {
        return INSTANCE;
    }

    /**
     * Convenience overload for callers without a client-picked target; 0 stands for "no target id"
     * and "no charge id".
     */
    public boolean requestCast(ServerPlayer player, String id) {
        return requestCast(player, id, 0);
    }

    public boolean requestCast(ServerPlayer player, String id, int targetId) {
        return requestCast(player, id, targetId, 0);
    }

    /**
     * Bundles the raw request so the private overload can normalise fields, such as lower-casing
     * the id, without changing the public signature.
     */
    private record CastIntent(String id, int targetId, int chargeId) {}

    /**
     * Cheap argument and player-state checks come first, then the server-thread requirement. If
     * SpellCastResources.enter refuses, the request fails with no side effects. leave sits in
     * finally, so every successful enter is balanced even when the cast throws.
     */
    public boolean requestCast(ServerPlayer player, String id, int targetId, int chargeId) {
        if (player == null || !player.isAlive() || player.isRemoved() || player.isSpectator()
                || id == null || id.isBlank()) {
            return false;
        }
        ServerThreadAccess.require(player);
        if (!SpellCastResources.enter(player)) return false;
        try {
            return requestCast(player, new CastIntent(id, targetId, chargeId));
        } finally {
            SpellCastResources.leave(player);
        }
    }

    /**
     * Returns true only when the request did something: a cast started or committed, a soul split
     * recall, or ending shadow lurk. Every early false happens before mana is reserved or a
     * cooldown is written.
     */
    private boolean requestCast(ServerPlayer player, CastIntent intent) {
        String id = intent.id();
        int targetId = intent.targetId();
        int chargeId = intent.chargeId();
        if (AerialSlamTracker.isControlled(player)) return false;
        // Ids are compared in lower case from here on, so "Shadow_Lurk" and "shadow_lurk" reach
        // the same registry entry, cooldown and special cases.
        id = id.toLowerCase(Locale.ROOT);
        // Recasting soul_split while it is active recalls instead. This is checked before unlock,
        // cooldown and mana, so a recall is possible even while the skill is on cooldown.
        if ("soul_split".equals(id) && SoulSplitManager.active(player)) {
            return SoulSplitManager.recall(player);
        }
        if (SoulHomecomingEffect.isChanneling(player)) return false;
        // A new cast request while a phasing cast is pending cancels it and consumes the request
        // rather than starting another skill.
        if (PhasingCastManager.isPending(player)) {
            PhasingCastManager.cancel(player);
            return false;
        }
        // Pressing any skill while channeling interrupts the channel; the new skill is not queued.
        if (isChanneling(player)) {
            interruptOnInput(player);
            return false;
        }

        // While lurking, the only accepted request is shadow_lurk itself, which ends the lurk and
        // counts as success; every other skill is refused.
        if (ShadowLurkManager.isLurking(player)) {
            if (id.equals("shadow_lurk")) {
                ShadowLurkManager.end(player.serverLevel(), player);
                return true;
            }
            return false;
        }

        if (!player.getData(SpellData.DATA).isActiveSkillUnlocked(id)) return false;
        ActiveSkill definition = ActiveSkillRegistry.get(id);
        if (definition == null) return false;

        SkillStateService skills = SkillStateService.get();
        int level = skills.getPlayerSkillLevel(player, id);
        // A level of 0 or less means the skill is not learned even if it is unlocked in SpellData.
        if (level <= 0 || !skills.isSkillEnabled(player, id)) return false;

        SpellData data = player.getData(SpellData.DATA);
        // In creative the policy can report no remaining cooldown. When a cooldown is still
        // running, the current values are resent with the flag set to true so the client can react
        // to the refused press.
        int remaining = ActiveSkillCooldownPolicy.forGameMode(
                player.isCreative(), data.getActiveSkillCooldown(id));
        if (remaining > 0) {
            int remainingTotal = data.getActiveSkillCooldownTotal(id);
            PacketDistributor.sendToPlayer(player,
                    new SActiveSkillCooldownPayload(id, remaining, remainingTotal, true));
            return false;
        }
        if (!definition.canCast(player, level)) return false;

        Entity target = null;
        // Targets are resolved only for TARGETED skills or for skills that lock an optional
        // target; for others target stays null and the client's targetId is ignored.
        if (definition.targeting() == ActiveSkillTargeting.TARGETED
                || definition.locksOptionalTarget()) {
            target = resolveTarget(player, definition, level, targetId);
        }
        // Because && binds tighter than ||, a TARGETED skill fails when it has no target at all,
        // or when it is imported and the target is not a LivingEntity that ImportedDamage.canHit
        // allows.
        if (definition.targeting() == ActiveSkillTargeting.TARGETED
                && (target == null || definition instanceof ImportedActiveSkill
                && (!(target instanceof LivingEntity living)
                || !ImportedDamage.canHit(player, living)))) {
            notifyNoValidTarget(player, definition, level);
            return false;
        }
        if (definition instanceof AerialSlamActiveSkill
                && !AerialSlamActiveSkill.eligible(player, target)) {
            player.displayClientMessage(Component.translatable(
                    "skill.eden_power.aerial_slam.invalid_target"), true);
            return false;
        }
        // Aerial slam works on the entity returned by body(target), which replaces the resolved
        // target for everything below, channel state included.
        if (definition instanceof AerialSlamActiveSkill) {
            target = AerialSlamActiveSkill.body(target);
        }

        // Only the initial cost is checked here. "%.0f" rounds for display, so a cost of 12.6 is
        // shown as 13.
        float manaCost = ActiveSkillScaling.manaCost(definition.initialManaCost(level));
        if (manaCost > 0f && !ManaManager.get().has(player, manaCost)) {
            player.displayClientMessage(Component.translatable("gui.eden_power.mana.not_enough",
                            String.format(Locale.ROOT, "%.0f", manaCost))
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }

        // Computed before the phasing branch because PhasingCastManager receives the same
        // haste-scaled cooldown; chargeId is only used on that path.
        int total = effectiveCooldownTicks(player, definition, level);
        if (definition instanceof PhasingActiveSkill phasing) {
            return PhasingCastManager.start(
                    player, phasing, level, manaCost, total, chargeId);
        }
        int baseCastTicks = Math.max(0, definition.castTimeTicks(level));
        // A cast chants only when its type is not INSTANT and its base cast time is positive. An
        // INSTANT skill, or any skill with 0 cast ticks, runs immediately.
        boolean chanting = definition.castType() != ActiveSkillCastType.INSTANT && baseCastTicks > 0;
        // Chanted skills other than CHANNEL_RELEASE store their cooldown in the session and apply
        // it when the channel ends. CHANNEL_RELEASE and instant casts get their cooldown written
        // below at cast time.
        boolean deferChannelCooldown = chanting && definition.castType() != ActiveSkillCastType.CHANNEL_RELEASE;
        // Captured before the cast so the completed fact, reported now or at channel end, carries
        // the generation seen when the cast began.
        int journeyEpoch = SpellFacts.sink().evidenceGeneration(player);
        boolean executionCommitted = false;
        // Charged skills that pay on release reserve 0 mana now; finishPaidRelease charges
        // manaCost(level) when the charge finishes.
        boolean payOnRelease = chanting && definition.paysManaOnRelease()
                && definition.castType() == ActiveSkillCastType.CHARGED;
        try (SpellCastResources resources = SpellCastResources.reserve(
                player, payOnRelease ? 0f : manaCost)) {
            // A null reservation means the mana could not be reserved, so nothing has changed yet
            // and the request fails.
            if (resources == null) return false;
            float paidMana = resources.paid();
            if (chanting) {
                // The session length uses cast-speed-scaled ticks, while the chant/instant
                // decision above uses the unscaled base time.
                startChannel(player, definition, level, target,
                        effectiveCastTicks(player, definition, level),
                        deferChannelCooldown ? total : 0, paidMana, journeyEpoch);
            } else if (!castNow(player, definition, target, level)) {
                resources.reject();
                return false;
            }
            boolean shadow = id.equals("shadow_lurk");
            // shadow_lurk succeeds only if the cast actually put the player into lurk; otherwise
            // the reservation is rejected like a failed cast.
            if (shadow && !ShadowLurkManager.isLurking(player)) {
                resources.reject();
                return false;
            }
            // Commit steps run in a fixed order: effectAccepted, cooldown write,
            // authorityCommitted, commit. The cooldown is therefore recorded before the resources
            // count as committed.
            resources.effectAccepted();
            if (shadow) {
                // The shadow lurk cooldown is handed to ShadowLurkManager instead of SpellData, so
                // no cooldown payload is sent for it below.
                ShadowLurkManager.deferCooldown(player, total);
            } else if (!deferChannelCooldown && total > 0) {
                data.setActiveSkillCooldown(id, total);
            }
            resources.authorityCommitted();
            resources.commit();
            // From here on the effect is considered landed; the catch block uses this flag to
            // decide whether to roll the channel back.
            executionCommitted = true;

            // Failures in sounds or pose packets are only logged, so a cast that already committed
            // still returns true.
            try {
                if (!ChantAudioTiming.usesChant(definition, baseCastTicks)) {
                    ActiveSkillSounds.start(player, id);
                }
                if (definition.castType() == ActiveSkillCastType.INSTANT || baseCastTicks <= 0) {
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                            new SActiveSkillInstantPosePayload(player.getId(), id));
                }
            } catch (RuntimeException failure) {
                Edenpower.LOGGER.error(
                        "施法已提交但起手表现发送失败；玩家={}", player.getUUID(), failure);
            }
            // Non-chanted casts report completion now; chanted ones report it from tickChannel or
            // finishPaidRelease with the same epoch and paid mana.
            if (!chanting) SpellFacts.sink().completed(player, id, paidMana, journeyEpoch);
            // Sustained channels report activation at start; tickChannel skips activated for them
            // on completion so it is not reported twice.
            if (!chanting || definition.sustainedChannel()) SpellFacts.sink().activated(player, id);
            if (!shadow && !deferChannelCooldown && total > 0) {
                try {
                    PacketDistributor.sendToPlayer(player, new SActiveSkillCooldownPayload(id, total, total, false));
                } catch (RuntimeException failure) {
                    Edenpower.LOGGER.error(
                            "施法冷却已提交但同步失败；玩家={}", player.getUUID(), failure);
                }
            }
            return true;
        } catch (RuntimeException failure) {
            if (!executionCommitted) {
                try {
                    clearChannel(player);
                } catch (RuntimeException cleanup) {
                    failure.addSuppressed(cleanup);
                }
                if (total > 0) {
                    data.setActiveSkillCooldown(id, Math.max(total, data.getActiveSkillCooldown(id)));
                }
            }
            Edenpower.LOGGER.error(
                    "施法执行或提交后通知失败；不回滚已有效果：{} / {}",
                    player.getUUID(), id, failure);
            return executionCommitted;
        }
    }

    public Entity resolveTarget(ServerPlayer player, ActiveSkill definition, int level,
                                int clientTargetId) {
        return CastTargets.initial(player, definition, level, clientTargetId);
    }

    /**
     * Shows a generic red action-bar message; the skill and level are not used in the text.
     */
    private void notifyNoValidTarget(ServerPlayer player, ActiveSkill definition, int level) {
        player.displayClientMessage(Component.translatable(
                        "gui.eden_power.active_skill.no_target")
                .withStyle(ChatFormatting.RED), true);
    }

    /**
     * Returns 0 for a missing definition or a non-positive base. Negative haste is clamped to 0
     * before scaling, and the creative policy is applied to the scaled result.
     */
    public int effectiveCooldownTicks(ServerPlayer player, ActiveSkill definition, int level) {
        if (definition == null) return 0;
        int base = Math.max(0, definition.cooldownTicks(level));
        if (base <= 0) return 0;
        double haste = Math.max(0D, AttributeRegistry.safeValue(player, AttributeRegistry.SKILL_HASTE));
        return ActiveSkillCooldownPolicy.forGameMode(player != null && player.isCreative(),
                ActiveSkillScaling.cooldownTicks(base, haste));
    }

    /**
     * Sustained channels keep their base duration unchanged; only other chants are shortened or
     * lengthened by cast speed.
     */
    public int effectiveCastTicks(ServerPlayer player, ActiveSkill definition, int level) {
        if (definition == null) return 0;
        int base = Math.max(0, definition.castTimeTicks(level));
        if (base <= 0) return 0;
        if (definition.sustainedChannel()) return base;
        double castSpeed = Math.max(0D, AttributeRegistry.safeValue(player, AttributeRegistry.CAST_SPEED));
        return ActiveSkillScaling.castTimeTicks(base, castSpeed);
    }

    public boolean isChanneling(ServerPlayer player) {
        return ChannelSessions.find(player) != null;
    }

    /**
     * Lets an observer who starts watching a caster mid-chant hear and see the channel. Nothing is
     * sent to the caster themselves, across levels, or after the session's dimension no longer
     * matches. Example: total 40 with 15 elapsed sends remaining 25.
     */
    public void syncChannelToObserver(ServerPlayer observer, ServerPlayer caster) {
        ChannelSession state = ChannelSessions.find(caster);
        if (state == null || !caster.isAlive() || caster.isRemoved()
                || caster.isSpectator() || observer == caster
                || observer.level() != caster.level()
                || !state.dimension.equals(caster.level().dimension())) return;
        int remaining = state.totalTicks - state.elapsedTicks();
        if (remaining <= 0) return;
        PacketDistributor.sendToPlayer(observer, new SChantSoundPayload(caster.getId(), 0,
                new SActiveSkillChannelPayload(state.skillId, remaining, state.totalTicks,
                        0, state.elapsedTicks(), false)));
    }

    /**
     * Null-safe: a missing player, session or registry entry all count as not sustaining.
     */
    public boolean isSustaining(ServerPlayer player) {
        ChannelSession state = player == null ? null : ChannelSessions.find(player);
        ActiveSkill definition = state == null ? null : ActiveSkillRegistry.get(state.skillId);
        return definition != null && definition.sustainedChannel();
    }

    private boolean castNow(ServerPlayer player, ActiveSkill definition,
                            @Nullable Entity target, int level) {
        return definition.tryCast(player, target, level);
    }

    /**
     * totalTicks is raised to at least 1 so a session is always created with a positive length.
     * The session records the target's id and UUID, the dimension, the deferred cooldown, the paid
     * mana, the epoch and the start game time.
     */
    private void startChannel(ServerPlayer player, ActiveSkill definition, int level,
                              @Nullable Entity target, int totalTicks, int deferredCooldown,
                              float paidMana, int journeyEpoch) {
        int total = Math.max(1, totalTicks);
        ChannelSession state = new ChannelSession(
                definition.id().toLowerCase(Locale.ROOT), level, total,
                target == null ? 0 : target.getId(),
                target == null ? null : target.getUUID(),
                player.level().dimension(), deferredCooldown, paidMana, journeyEpoch,
                player.level().getGameTime());
        // The registered callback lets ChannelSessions end this exact session through
        // cancelChannel, so the removal, cancel hook and client sync run the same way from there.
        ChannelSessions.start(player, state, () -> cancelChannel(player, state));
        applyChannelMoveSpeed(player);
        // If the skill's start hook throws, the session is cancelled and the error rethrown, so
        // requestCast's catch applies the cooldown and treats the cast as not committed.
        try {
            definition.onChannelStart(player, target, level, total);
        } catch (RuntimeException failure) {
            try {
                cancelChannel(player, state);
            } catch (RuntimeException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
        // The start hook may already have ended or replaced the session; in that case no chant
        // packets are sent for a session that no longer exists.
        if (ChannelSessions.find(player) != state) return;
        try {
            PacketDistributor.sendToPlayer(player, new SActiveSkillChannelPayload(
                    state.skillId, total, total, state.targetEntityId, 0, false));
            ActiveSkillSounds.startChant(player, definition, total);
        } catch (RuntimeException failure) {
            Edenpower.LOGGER.error("吟唱起手表现同步失败；玩家={}", player.getUUID(), failure);
        }
    }

    /**
     * Runs once per server tick per player. It ends the session on death, spectator mode, a
     * dimension change, loss of a locked target or a lost unlock. It completes the session once
     * elapsedTicks reaches totalTicks.
     */
    private void tickChannel(ServerPlayer player) {
        ChannelSession state = ChannelSessions.find(player);
        if (state == null) return;
        if (!player.isAlive() || player.isSpectator()
                || !state.dimension.equals(player.level().dimension())) {
            cancelChannel(player, state);
            return;
        }

        ActiveSkill definition = ActiveSkillRegistry.get(state.skillId);
        // Aerial slam channels are cancelled as soon as the player is under water.
        if (definition instanceof AerialSlamActiveSkill && player.isUnderWater()) {
            cancelChannel(player, state);
            return;
        }
        // When advance returns false, nothing else happens this tick: no tick hook, no completion
        // check and no move-speed refresh.
        if (!state.advance(player.level().getGameTime(), definition != null
                && (definition.sustainedChannel() || definition instanceof AerialSlamActiveSkill))) return;

        // Sustained channels must stay unlocked and enabled for their whole duration; losing
        // either cancels the session.
        if (definition == null || (definition.sustainedChannel()
                && !(player.getData(SpellData.DATA).isActiveSkillUnlocked(state.skillId)
                && SkillStateService.get().isSkillEnabled(player, state.skillId)))) {
            cancelChannel(player, state);
            return;
        }
        // Reapplied every tick, so a change in channelMoveSpeedPercent during the channel is
        // reflected in the modifier.
        applyChannelMoveSpeed(player);

        Entity target = resolveChannelTarget(player, state);
        // A session that started with a target is cancelled once that target can no longer be
        // resolved; untargeted sessions (id 0) keep running.
        if (state.targetEntityId != 0 && target == null) {
            cancelChannel(player, state);
            player.displayClientMessage(Component.translatable("gui.eden_power.active_skill.channel_target_lost")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        if (definition != null) {
            try {
                definition.onChannelTick(player, target, state.level, state.elapsedTicks(), state.totalTicks);
            } catch (RuntimeException failure) {
                // A throwing tick hook ends the session and applies the deferred cooldown. The
                // effect is not run again, and the error is logged rather than rethrown.
                try {
                    cancelChannel(player, state);
                } catch (RuntimeException cleanup) {
                    failure.addSuppressed(cleanup);
                }
                finishChannelCooldown(player, state);
                Edenpower.LOGGER.error("吟唱推进异常，终止会话而不重复执行：{}", player.getUUID(), failure);
                return;
            }
        }

        // The tick hook may have ended the session; only the same session object may continue to
        // completion.
        if (ChannelSessions.find(player) != state) return;
        if (state.elapsedTicks() < state.totalTicks) return;
        // remove succeeds only if this session is still registered, so a concurrent cancel and
        // completion cannot both finish it.
        if (!ChannelSessions.remove(player, state)) return;
        clearChannelMoveSpeed(player);
        try {
            ActiveSkillSounds.stopChant(player, state.skillId, state.totalTicks, state.totalTicks, false);
            PacketDistributor.sendToPlayer(player, new SActiveSkillChannelPayload(
                    state.skillId, 0, state.totalTicks, 0, state.totalTicks, false));
        } catch (RuntimeException failure) {
            Edenpower.LOGGER.error("吟唱结束表现同步失败；玩家={}", player.getUUID(), failure);
        }
        if (definition == null) return;
        // Types other than CHANNEL and CHANNEL_RELEASE, such as charged chants, fire the real cast
        // only after the chant ends, so the target is checked again with the same rule as
        // requestCast.
        if ((definition.castType() != ActiveSkillCastType.CHANNEL
                && definition.castType() != ActiveSkillCastType.CHANNEL_RELEASE)) {
            if (definition.targeting() == ActiveSkillTargeting.TARGETED
                    && (target == null || definition instanceof ImportedActiveSkill
                    && (!(target instanceof LivingEntity living)
                    || !ImportedDamage.canHit(player, living)))) {
                // A target lost at release only runs the cancel hook; no cooldown is written on
                // this path.
                definition.onChannelCancel(player, state.level);
                player.displayClientMessage(Component.translatable(
                        "gui.eden_power.active_skill.channel_target_lost")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            if (definition.paysManaOnRelease()) {
                finishPaidRelease(player, definition, target, state);
                return;
            }
            boolean completed;
            try {
                completed = castNow(player, definition, target, state.level);
            } catch (RuntimeException failure) {
                finishChannelCooldown(player, state);
                try {
                    definition.onChannelCancel(player, state.level);
                } catch (RuntimeException cleanup) {
                    failure.addSuppressed(cleanup);
                }
                Edenpower.LOGGER.error("蓄力施法回调异常，不重复效果：{}", player.getUUID(), failure);
                return;
            }
            // A cast that declines at release runs the cancel hook and leaves the deferred
            // cooldown unapplied.
            if (!completed) {
                definition.onChannelCancel(player, state.level);
                return;
            }
            finishChannelCooldown(player, state);
            SpellFacts.sink().completed(player, state.skillId, state.paidMana, state.journeyEpoch);
            SpellFacts.sink().activated(player, state.skillId);
            return;
        }

        boolean completed;
        try {
            // CHANNEL and CHANNEL_RELEASE finish through tryFinishChannel. CHANNEL_RELEASE
            // sessions carry a deferred cooldown of 0, so finishChannelCooldown writes nothing for
            // them.
            completed = definition.tryFinishChannel(player, target, state.level);
        } catch (RuntimeException failure) {
            finishChannelCooldown(player, state);
            try {
                definition.onChannelCancel(player, state.level);
            } catch (RuntimeException cleanup) {
                failure.addSuppressed(cleanup);
            }
            Edenpower.LOGGER.error("吟唱完成回调异常，不重复效果：{}", player.getUUID(), failure);
            return;
        }
        if (completed) {
            finishChannelCooldown(player, state);
            SpellFacts.sink().completed(player, state.skillId, state.paidMana, state.journeyEpoch);
            if (!definition.sustainedChannel()) SpellFacts.sink().activated(player, state.skillId);
        } else {
            // The finally block applies the cooldown to failed sustained channels even if the
            // cancel hook throws.
            try {
                definition.onChannelCancel(player, state.level);
            } finally {
                if (definition.sustainedChannel()) finishChannelCooldown(player, state);
            }
        }
    }

    /**
     * Charges the release-time cost via manaCost rather than initialManaCost. It keeps
     * requestCast's commit order, with the session's cooldown written between effectAccepted and
     * authorityCommitted.
     */
    private void finishPaidRelease(ServerPlayer player, ActiveSkill definition,
                                   @Nullable Entity target, ChannelSession state) {
        float cost = ActiveSkillScaling.manaCost(definition.manaCost(state.level));
        try (SpellCastResources resources = SpellCastResources.reserve(player, cost)) {
            // Not enough mana at release ends the charge through the cancel hook and shows the
            // same mana message as requestCast.
            if (resources == null) {
                definition.onChannelCancel(player, state.level);
                player.displayClientMessage(Component.translatable(
                        "gui.eden_power.mana.not_enough",
                        String.format(Locale.ROOT, "%.0f", cost)).withStyle(ChatFormatting.RED), true);
                return;
            }
            if (!castNow(player, definition, target, state.level)) {
                resources.reject();
                definition.onChannelCancel(player, state.level);
                return;
            }
            resources.effectAccepted();
            finishChannelCooldown(player, state);
            resources.authorityCommitted();
            resources.commit();
            SpellFacts.sink().completed(player, state.skillId, resources.paid(), state.journeyEpoch);
            SpellFacts.sink().activated(player, state.skillId);
        } catch (RuntimeException failure) {
            // On an exception the cooldown is applied and the cancel hook runs; the cast is not
            // retried.
            finishChannelCooldown(player, state);
            try {
                definition.onChannelCancel(player, state.level);
            } catch (RuntimeException cleanup) {
                failure.addSuppressed(cleanup);
            }
            Edenpower.LOGGER.error("蓄力交互异常，保留费用且不重复执行：{}", player.getUUID(), failure);
        }
    }

    /**
     * deferredCooldown is 0 for non-deferred sessions, so this writes nothing for them. The
     * creative policy is applied again at this point, so a game-mode change during the chant
     * affects the result.
     */
    private void finishChannelCooldown(ServerPlayer player, ChannelSession state) {
        int total = ActiveSkillCooldownPolicy.forGameMode(player.isCreative(), state.deferredCooldown);
        if (total > 0) {
            player.getData(SpellData.DATA).setActiveSkillCooldown(state.skillId, total);
            try {
                PacketDistributor.sendToPlayer(player,
                        new SActiveSkillCooldownPayload(state.skillId, total, total, false));
            } catch (RuntimeException failure) {
                Edenpower.LOGGER.error("吟唱冷却已提交但同步失败；玩家={}", player.getUUID(), failure);
            }
        }
    }

    /**
     * Only one thing is interrupted per call, in this priority: a pending phasing cast, then
     * shadow lurk, then a channel. The interruption message is shown only for channels.
     */
    public void interruptOnInput(ServerPlayer player) {
        if (player == null || !player.isAlive() || player.isRemoved()) return;
        if (PhasingCastManager.isPending(player)) {
            PhasingCastManager.cancel(player);
            return;
        }
        if (ShadowLurkManager.isLurking(player)) {
            ShadowLurkManager.end(player.serverLevel(), player);
            return;
        }
        ChannelSession state = ChannelSessions.find(player);
        if (state == null) return;
        cancelChannel(player, state);
        player.displayClientMessage(Component.translatable(
                "gui.eden_power.active_skill.channel_interrupted",
                skillName(state.skillId)).withStyle(ChatFormatting.RED), true);
    }

    @Nullable
    private Entity resolveChannelTarget(ServerPlayer player, ChannelSession state) {
        return CastTargets.locked(player, state);
    }

    /**
     * remove returns false if this session was already removed, which makes repeated calls
     * harmless. The cancel hook runs before the client is told, and sustained channels get their
     * cooldown in finally even when the hook throws.
     */
    private void cancelChannel(ServerPlayer player, ChannelSession state) {
        if (!ChannelSessions.remove(player, state)) return;
        clearChannelMoveSpeed(player);
        ActiveSkill definition = ActiveSkillRegistry.get(state.skillId);
        RuntimeException cleanupFailure = null;
        if (definition != null) {
            try {
                definition.onChannelCancel(player, state.level);
            } catch (RuntimeException failure) {
                cleanupFailure = failure;
            } finally {
                if (definition.sustainedChannel()) {
                    finishChannelCooldown(player, state);
                }
            }
        }
        if (cleanupFailure != null) {
            Edenpower.LOGGER.error("吟唱已移除但效果清理失败：{}", player.getUUID(), cleanupFailure);
        }
        // The stop packet marks the session as interrupted and reports how far it got, for example
        // 15 of 40 ticks.
        try {
            ActiveSkillSounds.stopChant(
                    player, state.skillId, state.totalTicks, state.elapsedTicks(), true);
            PacketDistributor.sendToPlayer(player, new SActiveSkillChannelPayload(
                    state.skillId, 0, state.totalTicks, 0, state.elapsedTicks(), true));
        } catch (RuntimeException failure) {
            Edenpower.LOGGER.error("吟唱已取消但同步失败；玩家={}", player.getUUID(), failure);
        }
    }

    /**
     * Only cast types flagged interruptedByDamage are affected; UnbrokenChantProtection may still
     * shield the chant based on its total and elapsed ticks.
     */
    public void interruptOnDamage(ServerPlayer player) {
        if (player == null) return;
        ChannelSession state = ChannelSessions.find(player);
        if (state == null) return;
        ActiveSkill definition = ActiveSkillRegistry.get(state.skillId);
        if (definition == null || !definition.castType().interruptedByDamage()) return;
        if (UnbrokenChantProtection.protects(player, state.totalTicks, state.elapsedTicks())) {
            return;
        }
        cancelChannel(player, state);
        player.displayClientMessage(Component.translatable(
                "gui.eden_power.active_skill.channel_interrupted",
                skillName(state.skillId)).withStyle(ChatFormatting.RED), true);
    }

    /**
     * The identity set merges online players with bodies ChannelSessions still holds, so each
     * player is cleaned once. Cleanup continues past errors, and all failures are thrown together
     * at the end as one exception with suppressed causes.
     */
    public void stopServer(MinecraftServer server) {
        RuntimeException failure = null;
        Set<ServerPlayer> players = Collections.newSetFromMap(
                new IdentityHashMap<>());
        players.addAll(server.getPlayerList().getPlayers());
        players.addAll(ChannelSessions.bodies(server));
        for (ServerPlayer player : players) {
            try {
                clearChannel(player);
            } catch (RuntimeException error) {
                if (failure == null) failure = new IllegalStateException("停服施法收尾失败");
                failure.addSuppressed(error);
            }
        }
        try {
            ChannelSessions.stop(server);
        } catch (RuntimeException error) {
            if (failure == null) failure = new IllegalStateException("停服施法收尾失败");
            failure.addSuppressed(error);
        }
        if (failure != null) throw failure;
    }

    /**
     * Also cancels phasing. When no session exists it still removes the move modifier, so a
     * leftover channel slowdown cannot persist.
     */
    public void clearChannel(ServerPlayer player) {
        if (player == null) return;
        PhasingCastManager.cancel(player);
        ChannelSession state = ChannelSessions.find(player);
        if (state != null) {
            cancelChannel(player, state);
        } else {
            clearChannelMoveSpeed(player);
        }
    }

    /**
     * With ADD_MULTIPLIED_TOTAL the amount is percent/100 - 1. A 70 percent setting gives -0.3, so
     * speed is multiplied by 0.7, and 100 gives 0, which leaves speed unchanged.
     */
    private void applyChannelMoveSpeed(ServerPlayer player) {
        AttributeInstance instance = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (instance == null) return;
        double percent = AttributeRegistry.channelMoveSpeedPercent(player);
        AttributeUpdates.setTransient(instance, CHANNEL_MOVE_MODIFIER,
                (percent / 100D) - 1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    private void clearChannelMoveSpeed(ServerPlayer player) {
        AttributeInstance instance = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (instance != null) instance.removeModifier(CHANNEL_MOVE_MODIFIER);
    }

    /**
     * Falls back to the raw id as literal text when the catalog has no entry.
     */
    private Component skillName(String id) {
        SkillView skill = SkillCatalog.get().getISkill(id);
        return skill == null ? Component.literal(id) : Component.translatable(skill.getDisplayName());
    }

    /**
     * Channel and phasing ticking are skipped when enter refuses, but cooldowns count down every
     * tick regardless. Each cooldown that reaches its end sends a zero payload so the client
     * clears it.
     */
    public void tick(ServerPlayer player) {
        if (SpellCastResources.enter(player)) {
            try {
                tickChannel(player);
                PhasingCastManager.tick(player);
            } finally {
                SpellCastResources.leave(player);
            }
        }
        SpellData data = player.getData(SpellData.DATA);
        List<String> finished = data.tickActiveSkillCooldowns();
        for (String id : finished) {
            PacketDistributor.sendToPlayer(player, new SActiveSkillCooldownPayload(id, 0, 0, false));
        }
    }

    private void pushCooldowns(ServerPlayer player, SpellData data) {
        PacketDistributor.sendToPlayer(player,
                new SActiveSkillCooldownSnapshotPayload(data.getActiveSkillCooldownSnapshot()));
    }

    /**
     * Full resync of unlocks, proficiency, every cooldown and the spell wheel.
     */
    public void syncToPlayer(ServerPlayer player) {
        SpellUnlockService.syncUnlocks(player);
        SpellProgression.syncProficiency(player);
        pushCooldowns(player, player.getData(SpellData.DATA));
        SSpellWheelPayload.send(player, 0);
    }

    /**
     * Called when a skill's progress changes. It cancels the helper state owned by that particular
     * skill, and ends the current channel only if that channel belongs to the same skill.
     */
    public void cancelForProgressChange(ServerPlayer player, String id) {
        if ("shifting_shadows".equals(id)) PhasingCastManager.cancel(player);
        if ("soul_split".equals(id)) SoulSplitManager.cancel(player);
        if ("phantom_scythe".equals(id)) PhantomScytheManager.cancel(player);
        ChannelSession state = ChannelSessions.find(player);
        if (state != null && state.skillId.equals(id)) cancelChannel(player, state);
        if (id.equals("shadow_lurk")) ShadowLurkManager.cancelForSkillLock(player);
    }
}
