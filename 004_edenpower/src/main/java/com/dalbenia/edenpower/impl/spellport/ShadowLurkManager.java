/*
 * Runs a server-side skill that makes a player invulnerable, gravity-free and invisible, pins them
 * to a living target for a fixed number of ticks, then sets them down behind the target and grants
 * mana and a timed attack-damage bonus. begin snapshots the player's flags into a Lurk kept in a
 * per-runtime State and mirrors them into a SpellData recovery tag. onServerTick keeps the player
 * on the target and calls end once the end tick passes, and end, cleanup and restore put the flags
 * back and apply the skill cooldown. Because the tag outlives the in-memory map, restore can still
 * recover a player on login, clone or dimension change. Attack bonuses are counted down in the
 * same tick handler.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.server.mana.ManaData;
import com.dalbenia.edenpower.impl.server.mana.ManaManager;
import com.dalbenia.edenpower.impl.server.skills.active.SpellProgression;
import com.dalbenia.edenpower.impl.server.skills.active.SpellUnlockService;
import com.dalbenia.edenpower.impl.spell.ActiveSkillCooldownPolicy;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.impl.util.ActiveSkillAudio;
import com.dalbenia.edenpower.network.SActiveSkillCooldownPayload;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ShadowLurkManager {
    /**
     * Fixed id of the attack-damage modifier. Every add goes through addOrUpdateTransientModifier
     * with this id, so a second bonus replaces the first instead of stacking, and removal needs no
     * handle to the modifier object.
     */
    private static final ResourceLocation ATTACK_MODIFIER = ResourceLocation.fromNamespaceAndPath(
        "eden_power",
        "shadow_lurk_attack"
    );

    /**
     * Both maps are keyed by the identity of the player entity, so a replacement entity for the
     * same player (see onPlayerClone) never finds the old entry. active holds running lurks, and
     * buffs holds attack bonuses still ticking after an exit.
     */
    private static final class State {
        final Map<ServerPlayer, Lurk> active = new IdentityHashMap<>();
        final Map<ServerPlayer, AttackBuff> buffs = new IdentityHashMap<>();
    }

    /**
     * The key supplies State::new as the factory and clearState as its second callback, the same
     * routine onServerStopping calls on a peeked State.
     */
    private static final RuntimeScope.Key<State> STATE = new RuntimeScope.Key<>(
        State::new,
        ShadowLurkManager::clearState
    );

    private static State state(LivingEntity player) {
        return SpellRuntime.get(player, STATE);
    }

    /**
     * Restores every running lurk without client packets and strips the bonus modifier from every
     * buffed player. Each per-player failure is caught so the rest are still processed, and all
     * failures are collected as suppressed exceptions on one IllegalStateException that is thrown
     * only after both maps are emptied.
     */
    private static void clearState(State state) {
        RuntimeException failure = null;
        // Iterates a copy because each step removes its own entry from active.
        for (Lurk lurk : List.copyOf(state.active.values())) {
            try {
                restore(lurk.player, state.active.remove(lurk.player), false);
            } catch (RuntimeException error) {
                if (failure == null) failure = new IllegalStateException("潜伏恢复失败");
                failure.addSuppressed(error);
            }
        }
        for (AttackBuff buff : state.buffs.values()) {
            try {
                AttributeInstance attribute = buff.player.getAttribute(Attributes.ATTACK_DAMAGE);
                if (attribute != null) attribute.removeModifier(ATTACK_MODIFIER);
            } catch (RuntimeException error) {
                if (failure == null) failure = new IllegalStateException("潜伏加成恢复失败");
                failure.addSuppressed(error);
            }
        }
        state.active.clear();
        state.buffs.clear();
        if (failure != null) throw failure;
    }

    /**
     * Post-exit attack bonus. remaining is decremented once per server tick by onServerTick, and
     * the modifier is removed when it reaches zero.
     */
    private static final class AttackBuff {
        final ServerPlayer player;
        int remaining;

        AttackBuff(ServerPlayer player, int ticks) {
            this.player = player;
            this.remaining = ticks;
        }
    }

    /**
     * Per-lurk record. The three flags and the entry position are taken before begin overwrites
     * them, so restore can return the exact prior values. endTick is an absolute game time, and
     * cooldown stays 0 until deferCooldown sets it.
     */
    private static final class Lurk {
        final ServerPlayer player;
        final LivingEntity target;
        final boolean invulnerable;
        final boolean noGravity;
        final boolean invisible;
        final Vec3 entry;
        final ShadowLurkValues values;
        final long endTick;
        Vec3 lastTargetPos;
        int remaining;
        int cooldown;

        /**
         * Must be built before begin sets the flags, or the snapshot would capture the lurk's own
         * true values. With durationTicks 100 at game time 5000, endTick is 5100.
         */
        Lurk(ServerPlayer player, LivingEntity target, ShadowLurkValues values) {
            this.player = player;
            this.target = target;
            this.values = values;
            this.remaining = values.durationTicks();
            this.endTick = player.serverLevel().getGameTime() + remaining;
            this.invulnerable = player.isInvulnerable();
            this.noGravity = player.isNoGravity();
            this.invisible = player.isInvisible();
            this.entry = player.position();
            this.lastTargetPos = target.position();
        }
    }

    /**
     * Only a ServerPlayer can be lurking; any other entity returns false without touching the
     * runtime state.
     */
    public static boolean isLurking(LivingEntity entity) {
        return entity instanceof ServerPlayer
            && state(entity).active.containsKey(entity);
    }

    /**
     * Refuses without side effects when the player is already lurking, is riding, or
     * ImportedDamage.canHit rejects the target. The teleport event lets other handlers cancel or
     * change the destination, and validPosition is checked on the possibly changed target. Returns
     * true once the player has been moved and the client told to switch view.
     */
    public static boolean begin(ServerLevel level, ServerPlayer player, LivingEntity target, ShadowLurkValues values) {
        if (isLurking(player) || player.isPassenger() || !ImportedDamage.canHit(player, target)) return false;
        EntityTeleportEvent event = new EntityTeleportEvent(player, target.getX(), target.getY(), target.getZ());
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled() || !validPosition(level, event.getTarget())) return false;
        Lurk lurk = new Lurk(player, target, values);
        // The lurk is registered and the recovery tag saved before any flag changes, so cleanup
        // can undo them whatever happens next.
        state(player).active.put(player, lurk);
        saveRecovery(lurk);
        player.setInvulnerable(true);
        player.setNoGravity(true);
        player.setInvisible(true);
        // The effect lasts 10 ticks past the lurk. onServerTick re-adds it if it disappears early,
        // and restore removes it on exit.
        player.addEffect(new MobEffectInstance(ModEffects.SHADOW_LURK, lurk.remaining + 10, 0, false, false, false));
        // Only this first move uses the event target; from the next tick, follow pins the player
        // to the target's own position.
        player.connection.teleport(event.getTargetX(), event.getTargetY(), event.getTargetZ(), player.getYRot(), player.getXRot(), RelativeMovement.ROTATION);
        cloud(level, player.position());
        playSound(player);
        ShadowLurkNetwork.sendView(player, true, target.getId(), lurk.remaining);
        if (target instanceof Bat) SpellUnlockService.unlock(player, "summon_bat");
        return true;
    }

    /**
     * Records the cooldown on the running lurk instead of starting it, so restore applies it on
     * exit. It also rewrites the recovery tag so that a restore from the tag gets the cooldown
     * too. Does nothing when the player is not lurking.
     */
    public static void deferCooldown(ServerPlayer player, int totalTicks) {
        Lurk lurk = state(player).active.get(player);
        if (lurk != null) {
            lurk.cooldown = ActiveSkillCooldownPolicy.forGameMode(player.isCreative(), totalTicks);
            saveRecovery(lurk);
        }
    }

    /**
     * The tag is the fallback restore uses when no Lurk is in memory. It holds only the three
     * flags and the pending cooldown, not the entry position.
     */
    private static void saveRecovery(Lurk lurk) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Invulnerable", lurk.invulnerable);
        tag.putBoolean("NoGravity", lurk.noGravity);
        tag.putBoolean("Invisible", lurk.invisible);
        tag.putInt("Cooldown", lurk.cooldown);
        lurk.player.getData(SpellData.DATA).shadowLurkRecovery(tag);
    }

    /**
     * Ends without rewards. The following cleanup only acts if a recovery tag is left, for example
     * when no lurk was in memory, and any bonus from an earlier exit is dropped as well.
     */
    public static void cancelForSkillLock(ServerPlayer player) {
        end(player.serverLevel(), player, false);
        cleanup(player, true);
        removeAttackBuff(player);
    }

    public static void end(ServerLevel level, ServerPlayer player) {
        end(level, player, true);
    }

    /**
     * Pins the player to the target once more, then asks ShadowLurkExitPlacement for a spot behind
     * the player within interaction range, using findLandingSpot as the probe. It falls back to
     * the entry point and passes the choice through a teleport event. Finally it syncs the client,
     * restores the flags and, when reward is true, grants mana, bonus and proficiency.
     */
    private static void end(ServerLevel level, ServerPlayer player, boolean reward) {
        Lurk lurk = state(player).active.get(player);
        if (lurk == null) return;
        // A dead, removed or spectating player gets no landing or reward; the client is notified
        // only if the player is still in the world.
        if (!player.isAlive() || player.isRemoved() || player.isSpectator()) {
            cleanup(player, !player.isRemoved());
            return;
        }
        follow(player, lurk);
        Vec3 base = player.position();
        Vec3 backward = backwardDirection(player);
        double attackRange = player.entityInteractionRange();
        // requested is a distance along the horizontal backward vector, measured from the pinned
        // position.
        Vec3 landing = ShadowLurkExitPlacement.find(attackRange, requested ->
            findLandingSpot(level, player, base.add(backward.scale(requested)), base, attackRange));
        // The entry point is used only when no spot was found and the pinned position itself would
        // collide, and only if the entry point still passes isSafeLanding.
        if (landing == null && !isFree(level, player, base) && isSafeLanding(level, player, lurk.entry)) {
            landing = lurk.entry;
        }
        if (landing != null) {
            EntityTeleportEvent event = new EntityTeleportEvent(player, landing.x, landing.y, landing.z);
            NeoForge.EVENT_BUS.post(event);
            // A cancelled event or an unsafe redirected target leaves the player at the target's
            // position.
            if (!event.isCanceled() && isSafeLanding(level, player, event.getTarget())) {
                cloud(level, base);
                player.absMoveTo(event.getTargetX(), event.getTargetY(), event.getTargetZ(), player.getYRot(), player.getXRot());
            }
        }
        // Sent whether or not the player moved, so the client receives the final server position
        // after absMoveTo.
        player.connection.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot(), RelativeMovement.ROTATION);
        cloud(level, player.position());
        playSound(player);
        cleanup(player, true);
        if (reward) {
            applyExitRewards(player, lurk.values);
            SpellProgression.awardProficiency(player, "shadow_lurk");
        }
    }

    /**
     * Mana is capped at the maximum: with max 100, current 90 and manaRestore 20, the player ends
     * at 100. Any earlier bonus is removed first, and a new one is added only when both
     * attackBonus and buffTicks are positive.
     */
    private static void applyExitRewards(ServerPlayer player, ShadowLurkValues values) {
        ManaManager mana = ManaManager.get();
        player.getData(ManaData.DATA).setMana(Math.min(mana.maxMana(player), mana.mana(player) + values.manaRestore()));
        mana.syncToPlayer(player);
        removeAttackBuff(player);
        AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attribute != null && values.attackBonus() > 0.0F && values.buffTicks() > 0) {
            attribute.addOrUpdateTransientModifier(new AttributeModifier(ATTACK_MODIFIER, values.attackBonus(), AttributeModifier.Operation.ADD_VALUE));
            state(player).buffs.put(player, new AttackBuff(player, values.buffTicks()));
        }
    }

    /**
     * remaining is in ticks and amount is the modifier value read from the attribute; each is 0
     * when absent.
     */
    public record AttackSnapshot(int remaining, double amount) {}

    /**
     * The amount comes from the live modifier rather than from the buff record, so a modifier
     * without a timer still reports its value with remaining 0.
     */
    public static AttackSnapshot snapshotAttackBuff(ServerPlayer player) {
        AttackBuff buff = state(player).buffs.get(player);
        AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeModifier modifier = attribute == null ? null : attribute.getModifier(ATTACK_MODIFIER);
        return new AttackSnapshot(buff == null ? 0 : buff.remaining, modifier == null ? 0.0 : modifier.amount());
    }

    /**
     * Always clears the current bonus first. A snapshot whose remaining or amount is not positive
     * therefore just removes the bonus, and a valid one reinstalls the modifier with a fresh
     * timer.
     */
    public static void restoreAttackBuff(ServerPlayer player, AttackSnapshot snapshot) {
        removeAttackBuff(player);
        AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attribute == null || snapshot.remaining() <= 0 || snapshot.amount() <= 0.0) return;
        attribute.addOrUpdateTransientModifier(new AttributeModifier(ATTACK_MODIFIER, snapshot.amount(), AttributeModifier.Operation.ADD_VALUE));
        state(player).buffs.put(player, new AttackBuff(player, snapshot.remaining()));
    }

    /**
     * Removes the modifier from the player even when no buff entry exists, so a modifier left
     * without a timer is still cleared.
     */
    private static void removeAttackBuff(ServerPlayer player) {
        AttackBuff buff = state(player).buffs.remove(player);
        if (buff != null && buff.player != player) {
            AttributeInstance previous = buff.player.getAttribute(Attributes.ATTACK_DAMAGE);
            if (previous != null) previous.removeModifier(ATTACK_MODIFIER);
        }
        AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attribute != null) attribute.removeModifier(ATTACK_MODIFIER);
    }

    /**
     * Skips all work when both maps are empty. Both loops iterate copies because removeAttackBuff,
     * cleanup and end remove entries during the pass.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        State runtime = SpellRuntime.get(event.getServer(), STATE);
        if (runtime.buffs.isEmpty() && runtime.active.isEmpty()) return;
        for (AttackBuff buff : List.copyOf(runtime.buffs.values())) {
            // Short-circuit order means the counter is only decremented for a live, present,
            // non-spectating player. A buff with remaining 1 drops to 0 and is removed on that
            // tick.
            if (!buff.player.isAlive() || buff.player.isRemoved() || buff.player.isSpectator()
                || --buff.remaining <= 0) removeAttackBuff(buff.player);
        }
        for (Lurk lurk : List.copyOf(runtime.active.values())) {
            ServerPlayer player = lurk.player;
            // A target in another level aborts the lurk without landing or reward.
            if (player.isRemoved() || !player.isAlive() || player.isSpectator() || player.serverLevel() != lurk.target.level()) {
                cleanup(player, !player.isRemoved());
                continue;
            }
            follow(player, lurk);
            // Reasserted every tick, so a change made elsewhere lasts at most until the next tick.
            player.setInvisible(true);
            // remaining is derived from the game clock, not decremented. With endTick 5100 at game
            // time 5040 it is 60, and it never goes below 0.
            lurk.remaining = (int) Math.max(0L, lurk.endTick - player.serverLevel().getGameTime());
            if (lurk.remaining <= 0) end(player.serverLevel(), player);
            else if (!player.hasEffect(ModEffects.SHADOW_LURK)) {
                player.addEffect(new MobEffectInstance(ModEffects.SHADOW_LURK, lurk.remaining + 10, 0, false, false, false));
            }
        }
    }

    /**
     * Keeps the last known target position when the target has died, been removed or left the
     * level, so the player stays where the target was last seen. Velocity and fall distance are
     * zeroed on each call, so the pinned player builds up neither.
     */
    private static void follow(ServerPlayer player, Lurk lurk) {
        if (lurk.target.isAlive() && !lurk.target.isRemoved() && lurk.target.level() == player.level())
            lurk.lastTargetPos = lurk.target.position();
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        Vec3 p = lurk.lastTargetPos;
        player.absMoveTo(p.x, p.y, p.z, player.getYRot(), player.getXRot());
        // Updates the chunk source's tracking for the new position, then realigns the connection's
        // recorded position with the forced one.
        player.serverLevel().getChunkSource().move(player);
        player.connection.resetPosition();
    }

    /**
     * Works with or without an in-memory lurk, because restore falls back to the recovery tag and
     * returns early when neither exists.
     */
    public static void cleanup(ServerPlayer player, boolean notify) {
        restore(player, state(player).active.remove(player), notify);
    }

    /**
     * Lurk fields take priority over the tag; the tag is read in either case but used only when
     * lurk is null. Invisibility stays on if the player has the invisibility potion effect. With
     * notify, the client gets the view reset and, for a positive cooldown, a cooldown payload
     * carrying that cooldown.
     */
    private static void restore(ServerPlayer player, Lurk lurk, boolean notify) {
        SpellData spells = player.getData(SpellData.DATA);
        if (lurk == null && !spells.hasShadowLurkRecovery()) return;
        CompoundTag saved = spells.shadowLurkRecovery();
        player.setInvulnerable(lurk == null
            ? saved.getBoolean("Invulnerable")
            : lurk.invulnerable);
        player.setNoGravity(lurk == null
            ? saved.getBoolean("NoGravity")
            : lurk.noGravity);
        player.setInvisible((lurk == null
            ? saved.getBoolean("Invisible")
            : lurk.invisible) || player.hasEffect(MobEffects.INVISIBILITY));
        player.removeEffect(ModEffects.SHADOW_LURK);
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        int total = ActiveSkillCooldownPolicy.forGameMode(player.isCreative(),
            lurk == null ? saved.getInt("Cooldown") : lurk.cooldown);
        spells.clearShadowLurkRecovery();
        if (total > 0) spells.setActiveSkillCooldown("shadow_lurk", total);
        if (notify) {
            ShadowLurkNetwork.sendView(player, false);
            if (total > 0) PacketDistributor.sendToPlayer(player, new SActiveSkillCooldownPayload("shadow_lurk", total, total, false));
        }
    }

    /**
     * Restores without sending packets and drops any attack bonus.
     */
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cleanup(player, false);
            removeAttackBuff(player);
        }
    }

    /**
     * Clears anything left from a previous session using the recovery tag, with client
     * notification, and drops any attack bonus.
     */
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cleanup(player, true);
            removeAttackBuff(player);
        }
    }

    /**
     * Ends the lurk with no landing or reward; the attack bonus is kept.
     */
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cleanup(player, true);
    }

    // 玩家实体被替换时清除旧实体的潜伏状态，新实体只继承冷却并移除潜伏效果。
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // The old entity's lurk and tag are read before cleanup(old) removes them, and creative
        // mode on either entity counts for the cooldown policy. The new entity only has the effect
        // removed, its recovery tag cleared and the cooldown set, while bonuses are dropped from
        // both entities.
        if (!(event.getEntity() instanceof ServerPlayer player)
            || !(event.getOriginal() instanceof ServerPlayer old)) return;
        Lurk lurk = state(old).active.get(old);
        SpellData oldSpells = old.getData(SpellData.DATA);
        boolean recovering = lurk != null || oldSpells.hasShadowLurkRecovery();
        int cooldown = ActiveSkillCooldownPolicy.forGameMode(player.isCreative() || old.isCreative(),
            lurk == null ? oldSpells.shadowLurkRecovery().getInt("Cooldown") : lurk.cooldown);
        cleanup(old, false);
        removeAttackBuff(old);
        removeAttackBuff(player);
        if (recovering) {
            player.removeEffect(ModEffects.SHADOW_LURK);
            player.getData(SpellData.DATA).clearShadowLurkRecovery();
            if (cooldown > 0) player.getData(SpellData.DATA).setActiveSkillCooldown("shadow_lurk", cooldown);
            ShadowLurkNetwork.sendView(player, false);
        }
    }

    /**
     * peek can return null, in which case nothing is cleared. clearState may throw the failures it
     * collected.
     */
    public static void onServerStopping(ServerStoppingEvent event) {
        State state = SpellRuntime.peek(event.getServer(), STATE);
        if (state != null) clearState(state);
    }

    /**
     * 24 portal particles centred 0.9 above the given position.
     */
    private static void cloud(ServerLevel level, Vec3 p) {
        level.sendParticles(ParticleTypes.PORTAL, p.x, p.y + 0.9, p.z, 24, 0.35, 0.7, 0.35, 0.2);
    }

    private static void playSound(ServerPlayer player) {
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
            ActiveSkillAudio.ENDERMAN_TELEPORT.get(), SoundSource.PLAYERS, 2.0F, 1.3F);
    }

    /**
     * Horizontal unit vector opposite the look direction: a look of (0.6, -0.8, 0) gives h 0.6 and
     * a result of (-1, 0, 0). When the player looks almost straight up or down, h falls under
     * 0.0001 and the yaw alone is used.
     */
    private static Vec3 backwardDirection(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        double h = Math.sqrt(look.x * look.x + look.z * look.z);
        return (h < 0.0001 ? Vec3.directionFromRotation(0.0F, player.getYRot())
            : new Vec3(look.x / h, 0.0, look.z / h)).scale(-1.0);
    }


    /**
     * Returns ideal if it is safe. Otherwise it scans 13 heights from 2 above to 4 below in 0.5
     * steps, over a plus-shaped set of five columns. It keeps the safe point with the lowest
     * score, which is the horizontal offset plus 0.75 per block of height. Ties go to the first
     * point found, so higher points win. Returns null when no point is safe.
     */
    private static Vec3 findLandingSpot(ServerLevel level, ServerPlayer player, Vec3 ideal, Vec3 base, double attackRange) {
        if (isSafeLanding(level, player, ideal)) return ideal;
        Vec3 best = null;
        double score = Double.MAX_VALUE;
        for (double dy = 2.0; dy >= -4.0; dy -= 0.5) {
            for (double dx = -0.5; dx <= 0.5; dx += 0.5) {
                for (double dz = -0.5; dz <= 0.5; dz += 0.5) {
                    double horizontal = Math.sqrt(dx * dx + dz * dz);
                    // Drops the four diagonal offsets, whose distance of about 0.707 exceeds 0.5.
                    if (horizontal > 0.5) continue;
                    Vec3 p = ideal.add(dx, dy, dz);
                    // Candidates outside the attack range, measured horizontally from the pinned
                    // position, are skipped.
                    if (!ShadowLurkExitPlacement.withinRange(p.x - base.x, p.z - base.z, attackRange)) continue;
                    // Example: dx 0.5 with dy -1 scores 0.5 + 0.75 = 1.25, so it loses to dx 0
                    // with dy 1.5 at 1.125.
                    double candidateScore = horizontal + Math.abs(dy) * 0.75;
                    if (candidateScore < score && isSafeLanding(level, player, p)) {
                        best = p;
                        score = candidateScore;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Requires finite coordinates, feet more than one block above the build floor, two blocks of
     * headroom below the build ceiling, a loaded chunk and a spot inside the world border.
     */
    private static boolean validPosition(ServerLevel level, Vec3 p) {
        return Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z)
            && p.y > level.getMinBuildHeight() + 1 && p.y + 2.0 < level.getMaxBuildHeight()
            && level.hasChunkAt(BlockPos.containing(p))
            && level.getWorldBorder().isWithinBounds(BlockPos.containing(p));
    }

    /**
     * Tests the player's current bounding box, shifted so its position sits at p.
     */
    private static boolean isFree(ServerLevel level, ServerPlayer player, Vec3 p) {
        return level.noCollision(player, player.getBoundingBox().move(p.subtract(player.position())));
    }

    /**
     * A safe landing also needs a solid collision shape just beneath the feet and no hazard block
     * at the feet, at head height or underfoot.
     */
    private static boolean isSafeLanding(ServerLevel level, ServerPlayer player, Vec3 p) {
        if (!validPosition(level, p) || !isFree(level, player, p)) return false;
        BlockPos below = BlockPos.containing(p.x, p.y - 0.05, p.z);
        return !level.getBlockState(below).getCollisionShape(level, below).isEmpty()
            && !hazard(level.getBlockState(BlockPos.containing(p.x, p.y + 0.1, p.z)))
            && !hazard(level.getBlockState(BlockPos.containing(p.x, p.y + 1.0, p.z)))
            && !hazard(level.getBlockState(below));
    }

    /**
     * Blocks that burn, hurt or trap a player standing in or on them.
     */
    private static boolean hazard(BlockState state) {
        return state.is(Blocks.LAVA) || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
            || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CACTUS) || state.is(Blocks.POWDER_SNOW)
            || state.is(Blocks.SWEET_BERRY_BUSH);
    }

    private ShadowLurkManager() {}
}
