/*
 * Tracks soul-lantern marks on living entities on the server. Lighting a target slows it,
 * registers it in a per-server runtime index and records its owner, and player damage taken while
 * it is lit builds up on its mark. At the end of each server tick the index is scanned. Targets
 * that time out or whose stored damage meets the detonation test are extinguished and queued for
 * one settlement hit. Marks changed during a tick are saved once at tick end. The join, leave and
 * level-unload handlers keep the index and the saved marks consistent across chunk reloads and
 * dimension changes without settling.
 */
package com.dalbenia.edenpower.impl.server.effects;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.MyriadSwordsTracker;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SixStarGuidingTracker;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.impl.util.AttributeUpdates;
import com.dalbenia.edenpower.impl.util.SoulLanternBurst;
import com.dalbenia.edenpower.impl.util.SoulLanternOrbit;
import com.dalbenia.edenpower.network.SSoulLanternBurstPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SoulLanternTracker {
    /**
     * Slowness fraction per lantern level. applySlowness uses -0.05 × max(1, level) with
     * ADD_MULTIPLIED_BASE, so a level 3 lantern lowers base movement speed by 15%.
     */
    public static final float SETTLE_PER_LEVEL = 0.05f;

    /**
     * Damage type for settlement hits. isSoulLanternDamage tests for it so settlement damage is
     * never counted back into the accumulated damage. settle looks its holder up in the registry
     * and throws if the type is absent.
     */
    private static final ResourceKey<DamageType> SOUL_LANTERN_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("eden_power", "soul_lantern"));

    /** 判断这次伤害是否来自幽灯结算。 */
    public static boolean isSoulLanternDamage(DamageSource source) {
        return source.is(SOUL_LANTERN_DAMAGE);
    }

    /**
     * Per-server mutable state, created and disposed through the RuntimeScope key. The three maps
     * are keyed by entity UUID; pending is a plain list.
     */
    private static final class RuntimeState {
        /** 正在点燃的目标，每 tick 扫描。 */
        final Map<UUID, LivingEntity> litTargets = new HashMap<>();
        /** 本 tick 累伤有变动但还没写入 NBT 的目标。tick 末统一落盘一次。 */
        final Map<UUID, LivingEntity> dirtyMarks = new HashMap<>();
        /** {@code LivingIncomingDamageEvent} 暂存的伤害总量；Pre 到达时丢弃，未到达的在 tick 末计入累伤。 */
        final Map<UUID, Float> inFlight = new HashMap<>();
        /** 熄灭点缓冲，tick 末统一结算。 */
        final List<PendingSettle> pending = new ArrayList<>();

        /**
         * Removes the slowness modifier from every indexed target before emptying the collections.
         * Each removal failure is added as a suppressed exception to one IllegalStateException, so
         * one failing entity does not stop cleanup of the rest. That exception is thrown only
         * after every collection is cleared.
         */
        void clear() {
            RuntimeException failure = null;
            for (LivingEntity target : List.copyOf(litTargets.values())) {
                try {
                    removeSlowness(target);
                } catch (RuntimeException error) {
                    if (failure == null) failure = new IllegalStateException("幽灯减速修饰符清理失败");
                    failure.addSuppressed(error);
                }
            }
            litTargets.clear();
            dirtyMarks.clear();
            inFlight.clear();
            pending.clear();
            if (failure != null) throw failure;
        }
    }

    /**
     * The first function builds a fresh RuntimeState for the scope; the second is the disposal
     * hook that runs clear.
     */
    private static final RuntimeScope.Key<RuntimeState> RUNTIME =
            new RuntimeScope.Key<>(RuntimeState::new, RuntimeState::clear);

    /**
     * Used on paths that add entries. The peek variants below may return null, and every caller
     * returns early in that case.
     */
    private static RuntimeState state(LivingEntity target) {
        return SpellRuntime.get(target, RUNTIME);
    }

    private static RuntimeState peek(MinecraftServer server) {
        return SpellRuntime.peek(server, RUNTIME);
    }

    private static RuntimeState peek(LivingEntity target) {
        return SpellRuntime.peek(target, RUNTIME);
    }

    /** 生物重新加入世界时，补登记跨卸载持续的点燃状态。 */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only server-side living entities are handled. LOWEST priority makes this handler run
        // after other subscribers.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity target)) return;
        SoulLanternMark mark = SoulLanternMark.existing(target);
        // A litUntil of 0 means unlit throughout this class, so an absent or unlit mark needs
        // nothing restored.
        if (mark == null || mark.litUntil() == 0L) return;
        state(target).litTargets.put(target.getUUID(), target);
        // 区块重新加载不是熄灭：恢复减速并重新同步点燃状态。
        applySlowness(target, mark.level());
        SoulLanternMark.syncLit(target, true);
    }

    /** 离开世界时不结算；只有明确 destroy 才熄灭并清内存态。 */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity target)) return;
        // peek is used so that entities leaving a level never create runtime state.
        RuntimeState runtime = peek(target);
        if (runtime != null) {
            // remove(key, value) matches only this exact entity instance, so another object with
            // the same UUID keeps its entries. A pending damage change is saved before the entity
            // goes.
            if (runtime.dirtyMarks.remove(target.getUUID(), target)) SoulLanternMark.save(target);
            runtime.litTargets.remove(target.getUUID(), target);
        }
        Entity.RemovalReason reason = target.getRemovalReason();
        // 只在完全 destroy 时清内存态，避免区块重载/维度传送误结算。
        if (reason != null && reason.shouldDestroy() && runtime != null) {
            extinguish(runtime, target, false);
            // extinguish returns early for an unlit mark without touching the maps, so these
            // removals make sure nothing is left for a destroyed entity.
            runtime.dirtyMarks.remove(target.getUUID());
            runtime.inFlight.remove(target.getUUID());
        }
    }

    /** 世界卸载时保存该世界内未落盘的标记，并释放点燃索引，不结算。 */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level)) return;
        RuntimeState runtime = peek(level.getServer());
        if (runtime == null) return;
        // Iterates over a copy because entries are removed in the loop. Only live targets in the
        // unloading level are saved here; others stay dirty for the tick-end flush.
        for (LivingEntity target : List.copyOf(runtime.dirtyMarks.values())) {
            if (target.level() == level && !target.isRemoved()) {
                SoulLanternMark.save(target);
                runtime.dirtyMarks.remove(target.getUUID(), target);
            }
        }
        // Lit entries in this level leave the index without being extinguished. onEntityJoin
        // registers them again when they load.
        runtime.litTargets.values().removeIf(candidate -> candidate.level() == event.getLevel());
    }

    private SoulLanternTracker() {
    }

    /** 查询指定生物当前是否被幽灯点燃。 */
    public static boolean isLit(LivingEntity target) {
        // A null mark counts as not lit.
        SoulLanternMark mark = SoulLanternMark.existing(target);
        return mark != null && mark.litUntil() != 0L;
    }

    // ======================================================================
    // 玩家伤害吸收：入伤阶段暂存，终伤阶段计入累伤
    // ======================================================================

    /**
     * 暂存玩家对点燃目标造成的入伤数值；若本 tick 未到达终伤阶段，则在 tick 末补记。
     */
    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        final LivingEntity target = event.getEntity();

        if (target.level().isClientSide())
            return;

        // Settlement, myriad-sword and six-star-guiding damage are excluded, so those hits never
        // add to the lantern's stored damage.
        if (isSoulLanternDamage(event.getSource()))
            return;

        if (MyriadSwordsTracker.isMyriadSwordDamage(event.getSource())) {
            return;
        }

        if (SixStarGuidingTracker.isSixStarGuidingDamage(event.getSource())) {
            return;
        }

        if (!isLit(target))
            return;

        // Only damage whose source entity is a player is counted.
        if (!(event.getSource().getEntity() instanceof Player))
            return;

        final float originalAmount = event.getAmount();
        if (originalAmount <= 0.0F) return;
        // merge with Float::sum adds several incoming hits in the same tick; hits of 4 and 6 leave
        // 10 in flight for this target.
        state(target).inFlight.merge(target.getUUID(), originalAmount, Float::sum);
    }


    @SubscribeEvent
    public static void onLivingDamagePre(LivingDamageEvent.Pre event) {
        final LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;
        if (isSoulLanternDamage(event.getSource())) return;
        if (MyriadSwordsTracker.isMyriadSwordDamage(event.getSource())) return;
        if (SixStarGuidingTracker.isSixStarGuidingDamage(event.getSource())) return;
        if (!isLit(target)) return;
        if (!(event.getSource().getEntity() instanceof Player)) return;

        // The final damage replaces the whole in-flight sum for this target. The stored amount is
        // removed before the zero check, so a hit reduced to 0 also cancels its incoming amount.
        final float damage = event.getNewDamage();
        RuntimeState runtime = state(target);
        // 终伤已到达：丢弃入伤阶段的暂存，改记最终伤害。
        runtime.inFlight.remove(target.getUUID());
        if (damage <= 0.0F) return;

        SoulLanternMark mark = SoulLanternMark.of(target);
        // 只记累伤，不改动本次伤害。
        mark.addTakenDamage(damage);
        runtime.dirtyMarks.put(target.getUUID(), target);
    }

    // ======================================================================
    // 每 tick 扫描点灯目标
    // ======================================================================

    private static void tickLanterns(RuntimeState runtime) {
        // Iterator removal lets entries be dropped during the scan. A target leaves the index here
        // when it is removed, unlit or dead, or when it is extinguished.
        Iterator<LivingEntity> it = runtime.litTargets.values().iterator();
        while (it.hasNext()) {
            LivingEntity target = it.next();
            if (target.isRemoved()) {
                it.remove();
                continue;
            }
            SoulLanternMark mark = SoulLanternMark.existing(target);
            if (mark == null || mark.litUntil() == 0L) {
                it.remove();
                continue;
            }
            if (!target.isAlive()) {
                it.remove();
                extinguish(runtime, target, false); // 死亡熄灭，不触发结算
                continue;
            }
            // storedDamage turns the accumulated damage and the level into the settlement amount.
            // Detonation is tested against current health, so it can end the lantern before
            // litUntil is reached.
            float damage = SoulLanternDamage.storedDamage(mark.takenDamage(), mark.level());
            if (mark.litUntil() <= target.level().getGameTime()
                    || SoulLanternDamage.shouldDetonate(damage, target.getHealth())) {
                it.remove();
                extinguish(runtime, target, true);  // 超时或累伤达到引爆条件，熄灭+结算
            } else {
                // Set again every tick while the target stays lit, keeping the modifier in place
                // at the current level.
                applySlowness(target, mark.level());
            }
        }
    }

    // ======================================================================
    // 减速 Modifier 操作
    // ======================================================================

    /** 施加按等级叠加的减速修饰符。 */
    private static void applySlowness(LivingEntity target, int level) {
        AttributeInstance attr = target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr == null) return;
        // Math.max(1, level) treats level 0 or below as level 1, so the modifier is at least
        // -0.05.
        AttributeUpdates.setTransient(attr, SoulLanternEffect.SLOWNESS_MODIFIER,
                -SoulLanternTracker.SETTLE_PER_LEVEL * Math.max(1, level),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    /** 移除减速。 */
    private static void removeSlowness(LivingEntity target) {
        AttributeInstance attr = target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr != null) attr.removeModifier(SoulLanternEffect.SLOWNESS_MODIFIER);
    }

    // ======================================================================
    // 熄灭 + 结算触发
    // ======================================================================

    private static void extinguish(RuntimeState runtime, LivingEntity target, boolean settle) {
        // The early return for an unlit mark means a second extinguish call cannot queue a second
        // settlement.
        SoulLanternMark mark = SoulLanternMark.of(target);
        if (mark.litUntil() == 0L) return;
        removeSlowness(target);

        int lvl = mark.level();
        java.util.UUID ownerUuid = mark.owner();

        // 把暂存的入伤计入累伤，再计算结算伤害。
        Float flushIn = runtime.inFlight.remove(target.getUUID());
        if (flushIn != null) mark.addTakenDamage(flushIn);
        float finalDamage = SoulLanternDamage.storedDamage(mark.takenDamage(), lvl);

        // The dirty entry is dropped because the save below writes the mark anyway.
        runtime.dirtyMarks.remove(target.getUUID());
        mark.extinguish();
        SoulLanternMark.syncLit(target, false);

        // 熄灭瞬间启动重点灯锁定。
        mark.startRelightLock(target.level().getGameTime());
        SoulLanternMark.save(target);

        if (!settle) return;
        // 记录 owner UUID：结算时施法者不在线则使用无来源伤害。
        runtime.pending.add(new PendingSettle(target, lvl, finalDamage, ownerUuid));
    }

    /** 点亮目标并登记到点燃索引。 */
    public static void onLanternLit(LivingEntity target, ServerPlayer owner, int level) {
        SoulLanternMark mark = SoulLanternMark.of(target);
        // Stores the current game time, the level and the owner UUID, so the settlement can later
        // be attributed to the caster.
        mark.light(target.level().getGameTime(), level);
        mark.setOwner(owner.getUUID());
        SoulLanternMark.save(target);
        state(target).litTargets.put(target.getUUID(), target);
        applySlowness(target, level);
        // 同步点燃状态给客户端。
        SoulLanternMark.syncLit(target, true);
    }

    /** 查询目标当前是否处于重点灯锁定中。 */
    public static boolean isRelightLocked(LivingEntity target) {
        return SoulLanternMark.of(target).isRelightLocked(target.level().getGameTime());
    }

    // ======================================================================
    // tick 扫描 & 延迟结算
    // ======================================================================

    /**
     * tick 末统一处理：先计入暂存伤害，再扫描点燃目标、落盘变动的标记，最后处理延迟结算。
     */
    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        // The order matters. In-flight damage is added before the scan so detonation checks see
        // it, and dirty marks are saved before settlements deal damage.
        RuntimeState runtime = peek(event.getServer());
        if (runtime == null) return;
        flushInFlight(runtime);
        tickLanterns(runtime);
        flushDirtyMarks(runtime);
        if (runtime.pending.isEmpty()) {
            return;
        }

        // The batch is copied and pending is cleared first, so anything queued while settling
        // waits for the next tick instead of changing the list being looped.
        List<PendingSettle> batch = new ArrayList<>(runtime.pending);
        runtime.pending.clear();

        for (PendingSettle p : batch) {
            settle(p);
        }
    }

    /** 把未到达终伤阶段的暂存伤害计入仍点燃目标的累伤。 */
    private static void flushInFlight(RuntimeState runtime) {
        if (runtime.inFlight.isEmpty()) return;
        // Only targets still in the lit index and still lit are credited. All other entries are
        // dropped when the map is cleared below.
        for (var e : runtime.inFlight.entrySet()) {
            LivingEntity t = runtime.litTargets.get(e.getKey());
            if (t == null || t.isRemoved()) continue;
            // 不再点燃的目标直接丢弃。
            SoulLanternMark mark = SoulLanternMark.existing(t);
            if (mark == null || mark.litUntil() == 0L) continue;
            mark.addTakenDamage(e.getValue());
            runtime.dirtyMarks.put(e.getKey(), t);
        }
        runtime.inFlight.clear();
    }

    /** 保存本 tick 内累伤有变动的标记。 */
    private static void flushDirtyMarks(RuntimeState runtime) {
        if (runtime.dirtyMarks.isEmpty()) return;
        // Removed entities are skipped rather than saved, and the whole set is cleared either way.
        for (LivingEntity t : List.copyOf(runtime.dirtyMarks.values())) {
            if (!t.isRemoved()) SoulLanternMark.save(t);
        }
        runtime.dirtyMarks.clear();
    }

    /**
     * 熄灭点延迟结算，在 tick 末统一处理。
     */
    private record PendingSettle(LivingEntity target, int level, float amount,
                                 java.util.UUID ownerUuid) {}

    private static void settle(PendingSettle p) {
        LivingEntity target = p.target();
        // Targets that died or were removed before tick end get neither feedback nor damage. The
        // shatter effect still plays when the amount is 0.
        if (target.isRemoved() || !target.isAlive()) return;
        if (!(target.level() instanceof ServerLevel level)) return;

        playShatterFeedback(level, target);
        if (p.amount() <= 0.0F) return;

        Holder<DamageType> damageType = level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(SOUL_LANTERN_DAMAGE);

        DamageSource source = buildSettleSource(level, damageType, p.ownerUuid());
        // The source carries the soul-lantern type, so the damage handlers above ignore this hit.
        DamageStateGuard.hurt(target, source, p.amount());
    }

    private static DamageSource buildSettleSource(ServerLevel level,
                                                  Holder<DamageType> type,
                                                  java.util.UUID ownerUuid) {
        // The owner is looked up among online players by UUID. A null UUID or an offline owner
        // falls back to a damage source with no entity.
        if (ownerUuid != null) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(ownerUuid);
            if (player != null) return new DamageSource(type, player);
        }
        // 施法者已下线或缺失时使用无来源伤害。
        return new DamageSource(type);
    }

    /**
     * 碎裂反馈：彩色爆散，加 SOUL_SAND_BREAK 与 SOUL_ESCAPE 两层音效。
     */
    private static void playShatterFeedback(ServerLevel level, LivingEntity target) {
        // The burst and both sounds are centred on the orbit position with parameter 0, not on the
        // entity's own position.
        Vec3 c = SoulLanternOrbit.position(target, 0f);
        emitColorBurst(level, c);

        level.playSound(null, c.x, c.y, c.z,
                SoundEvents.SOUL_SAND_BREAK, SoundSource.PLAYERS, 1.5f, 1.0f);
        level.playSound(null, c.x, c.y, c.z,
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.0f, 0.9f);
    }

    /** 按黄金角螺旋在中心上方撒出一层粒子雾。 */
    private static void emitShatterMist(ServerLevel level, SimpleParticleType type,
                                        Vec3 c, int count, double radius,
                                        double height, double heightVariation) {
        // All three sizes are halved first. Radius scales by sqrt((i+0.5)/count), spreading points
        // evenly over the disc area. With count 4 and a halved radius of 1, the points sit at
        // about 0.35, 0.61, 0.79 and 0.94.
        radius *= 0.5;
        height *= 0.5;
        heightVariation *= 0.5;
        double step = 2.399963229728653; // 黄金角（弧度）
        // A random start angle rotates the whole spiral on each call.
        double t = level.random.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < count; i++) {
            double r = radius * Math.sqrt((i + 0.5) / count);
            double a = t + i * step;
            double px = c.x + Math.cos(a) * r;
            // Height varies uniformly within plus or minus the halved variation above the lifted
            // centre.
            double py = c.y + height + (level.random.nextDouble() * 2.0 - 1.0) * heightVariation;
            double pz = c.z + Math.sin(a) * r;
            // A count of 1 with zero offsets and zero speed places each particle exactly at its
            // computed point.
            level.sendParticles(type, px, py, pz, 1, 0, 0, 0, 0);
        }
    }

    /**
     * 逐玩家计算可见掩码，并单独发送爆散载荷。
     */
    private static void emitColorBurst(ServerLevel level, Vec3 c) {
        // One seed per burst is shared by every packet and by the visibility computation. A player
        // whose mask equals the full value gets the shared payload object instead of a new one.
        long seed = level.random.nextLong();
        SSoulLanternBurstPayload full =
                new SSoulLanternBurstPayload(c.x, c.y, c.z, seed, 1073741823);
        for (ServerPlayer player : level.players()) {
            BlockPos p = player.blockPosition();
            // Visibility is computed from the centre of the player's block, not from the player's
            // exact position.
            int mask = SoulLanternBurst.visibilityMask(seed, c.x, c.y, c.z,
                    p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
            if (mask == 0) continue;  // 全不可见则不发送
            SSoulLanternBurstPayload pkt = mask == 1073741823 ? full
                    : new SSoulLanternBurstPayload(c.x, c.y, c.z, seed, mask);
            PacketDistributor.sendToPlayer(player, pkt);
        }
    }

    /**
     * 落盘剩余累伤并释放运行态。
     */
    public static void clear(MinecraftServer server) {
        // In-flight damage and dirty marks are saved before runtime.clear removes slowness and
        // empties everything. Queued settlements in pending are discarded, not dealt.
        RuntimeState runtime = peek(server);
        if (runtime == null) return;
        flushInFlight(runtime);
        flushDirtyMarks(runtime);
        runtime.clear();
    }
}
